/*
 * Embeds an AMap 2D map in a Tiny page widget. The constructor posts map creation to the handler,
 * and init then applies the stored zoom, registers this object for map, camera, info-window and
 * marker events, turns on the my-location layer if asked, and builds the reverse geocoder. Scripts
 * set "data" to an array of custom, window or polygon items. addMarkers fills the marker template
 * per item, renders it on the handler, adds it later as a bitmap marker and centres the camera.
 * markerGeneration drops delayed additions that a newer data set or a clear has made stale. Map or
 * marker taps start a reverse geocode whose answer reaches the page as a "click" or "markerClick"
 * event.
 */
package com.valbetor.tpamapplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.WidgetElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.embed.Widget;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MapWidget extends Widget implements AMap.OnMapClickListener
        , AMap.OnMapLongClickListener
        , AMap.OnCameraChangeListener
        , AMap.InfoWindowAdapter
        , AMap.OnInfoWindowClickListener
        , AMap.OnMarkerClickListener, LocationSource,
        AMapLocationListener {
    /**
     * Stays null until the posted runnable in the constructor has run.
     */
    private MapView mapView;
    private AMap aMap;
    private Context context;
    private V8 v8;
    /**
     * Replaced by initParams with the points parsed from a "data" string parameter.
     */
    private List<LatLng> points = new ArrayList<LatLng>();
    private static final String TAG = Widget.class.getName();
    /**
     * Running sums while addMarkers walks the items, then divided into the mean that the camera is
     * moved to.
     */
    private float avgLat, avgLon;
    /**
     * Template text from the "marker" parameter. addMarkers calls contains on it for custom and
     * window items, so it must be set before such data arrives.
     */
    private String markerTML = null;
    private String zoom;
    private GeocodeSearch geocoderSearch;
    private String addressName;
    /**
     * Set by the tap handler and read and cleared in onRegeocodeSearched to choose the event name.
     */
    private boolean clickMap = false;//地图被点击
    private boolean clickMarker = false;//marker标记被点击
    /**
     * Marker whose id is reported with the geocode result. A map tap sets it to null.
     */
    private Marker lastClick;
    /**
     * Incremented by addMarkers and clearMarkers. Each delayed marker or polygon addition captured
     * the value at its start and does nothing if it has changed since.
     */
    private volatile int markerGeneration;
    /**
     * Set by activate and cleared by deactivate. It receives the fixes that draw the my-location
     * dot.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClient mapLocationClient;
    private AMapLocationClientOption mapLocationClientOption;

    public MapWidget(final Context context, final TmlElement element) {
        super(context, element);
        this.context = context;

        v8 = ((TmlDocument) element.getOwnerDocument()).getV8();

        ((WidgetElement) element).initParam();

        // The map view is built later on the handler, so mapView and aMap stay null until this
        // runs. A "zoom" set through setParam before then is kept and applied by init.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A "data" string is a list of points, for example "30.5,120.1;31,121", which
                // gives two LatLng entries.
                HashMap params = ((WidgetElement) element).params;
                if (params.containsKey("data")) {
                    String temp = params.get("data").toString();
                    initParams(temp);

                }
                if (params.containsKey("zoom")) {
                    zoom = params.get("zoom").toString();
                }

                mapView = new MapView(context);
                mapView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // MapView needs onCreate before getMap and onResume before it draws. Both run at
                // once here with an empty Bundle.
                mapView.onCreate(new Bundle());
                mapView.onResume();
                // Runs before addView, so listeners and zoom are in place before the map is shown.
                init();

                addView(mapView);
            }
        });


    }

    /**
     * Each ';'-separated entry must be "lat,lon". An entry without a comma, including an empty
     * input string, throws ArrayIndexOutOfBoundsException, and a non-numeric value throws
     * NumberFormatException.
     */
    public void initParams(String temp) {
        points = new ArrayList<LatLng>();
        String[] split = temp.split(";");
        for (String point : split) {
            String[] latlon = point.split(",");
            String lat = latlon[0].trim();
            String lon = latlon[1].trim();
            LatLng latlng = convertToLatLng(lat, lon);
            points.add(latlng);
        }
    }

    @Override
    public void setParam(String key, Object value) {
        // The base class records the parameter first, then the keys handled here take effect.
        super.setParam(key, value);

        if ("data".equals(key)) {
            // The value must be a V8Array of item objects, otherwise the cast throws.
            addMarkers((V8Array) value);
        } else if ("marker".equals(key)) {
            // Only later "data" calls use the new template, and markers already on the map keep
            // theirs.
            markerTML = value.toString();
        } else if ("zoom".equals(key)) {
            // The value must be an integer string. Before the map exists it is kept for init.
            if (aMap != null) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(Integer.parseInt(value.toString())));
            } else {
                zoom = value.toString();
            }
        }
    }

    private void init() {
        // The guard keeps a second init from registering listeners again or reapplying the zoom.
        if (aMap == null) {
            aMap = mapView.getMap();

            // zoom must be an integer string such as "15".
            if (!TextUtils.isEmpty(zoom)) {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(Integer.parseInt(zoom)));
            }
            setUpMap();
            // With showLocation="true", the map calls activate and deactivate on this object to
            // drive the location dot.
            String showLocation = element.getAttribute("showLocation");
            if ("true".equals(showLocation)) {
                aMap.setLocationSource(this);
                aMap.setMyLocationEnabled(true);
                aMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
        // The geocoder is rebuilt on every init call, even when aMap already exists.
        // The search SDK refuses to work until the app reports that its privacy notice (which
        // names AMap) was shown and agreed to.
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
        try {
            // If construction throws, geocoderSearch keeps its previous value, which is null on
            // the first call.
            geocoderSearch = new GeocodeSearch(context);
            geocoderSearch.setOnGeocodeSearchListener(new MyGeocodeSearchListener());
        } catch (AMapException e) {
            TinyLog.e(TAG, "GeocodeSearch: " + e.getErrorMessage());
        }
    }

    private Bitmap convertViewToBitmap(View renderable) {
        // The old cache is dropped first so that the bitmap reflects the latest measure and
        // layout.
        renderable.destroyDrawingCache();
        renderable.buildDrawingCache();
        return renderable.getDrawingCache();
    }

    /**
     * 设置主要地图对象
     */
    private void setUpMap() {
        aMap.setOnMapClickListener(this);// 对amap添加单击地图事件监听器
        aMap.setOnMapLongClickListener(this);// 对amap添加长按地图事件监听器
        aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
        aMap.setInfoWindowAdapter(this);// 设置自定义infoWindow适配器
        aMap.setOnInfoWindowClickListener(this);// inInfoWindow监听
        aMap.setOnMarkerClickListener(this);// 绑定marker被点击事件
    }

    @Override
    public void onMapClick(com.amap.api.maps2d.model.LatLng point) {
        TinyLog.d(TAG, "tapped, point=" + point);
        // Clearing lastClick keeps a marker id from an earlier tap out of this map-tap event.
        lastClick = null;
        clickMap = true;
        getAddress(MapWidget.convertToLatLonPoint(point));
    }

    @Override
    public void onMapLongClick(com.amap.api.maps2d.model.LatLng point) {
        TinyLog.d(TAG, "long pressed, point=" + point);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        TinyLog.d(TAG, "onCameraChangeFinish:" + cameraPosition.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * 监听自定义infowindow窗口的infocontents事件回调
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * 监听自定义infowindow窗口的infowindow事件回调
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * 监听点击infowindow窗口事件回调
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        TinyLog.d(TAG, "你点击了infoWindow窗口" + marker.getTitle());
    }

    /**
     * 监听点击marker事件回调
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        TinyLog.d(TAG, "你点击的是" + marker.getTitle() + " " + marker.getPosition());
        lastClick = marker;
        clickMarker = true;
        getAddress(MapWidget.convertToLatLonPoint(marker.getPosition()));
        // Returning false lets the map still run its default marker handling after this.
        return false;
    }

    /**
     * 响应逆地理编码
     */
    public void getAddress(LatLonPoint latLonPoint) {
        // Searches within 200 metres of the point in AMap coordinates.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        // Asynchronous, so the answer arrives in MyGeocodeSearchListener.onRegeocodeSearched.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    public class MyGeocodeSearchListener implements GeocodeSearch.OnGeocodeSearchListener {

        /**
         * 逆地理编码查询回调
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // Builds the event payload: id for marker taps, plus latitude, longitude and address
            // on success.
            V8 v8 = ((TmlDocument) element.getOwnerDocument()).getV8();
            V8Object obj = new V8Object(v8);
            if (lastClick != null) {
                // A map tap clears lastClick, so only a marker tap reports an id.
                obj.add("id", "" + lastClick.getObject());
            }
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    // The coordinates come from the query point, so they are exactly what was
                    // tapped, sent as strings.
                    obj.add("latitude", "" + result.getRegeocodeQuery().getPoint().getLatitude());
                    obj.add("longitude", "" + result.getRegeocodeQuery().getPoint().getLongitude());
                    addressName = result.getRegeocodeAddress().getFormatAddress() + "";
                    TinyLog.d(TAG, addressName);
                    obj.add("address", addressName);
                } else {
                    TinyLog.d(TAG, "没数据");
                    obj.add("address", "没数据");
                }
            } else {
                TinyLog.d(TAG, rCode + "");
                // On failure, address holds the numeric result code instead of text.
                obj.add("address", rCode);
            }
            // Each flag fires its event once and is then cleared, so one result produces the event
            // for the tap that asked for it.
            if (clickMarker) {
                element.onEmbedEvent("markerClick", new Object[]{obj});
                clickMarker = false;
            }
            if (clickMap) {
                element.onEmbedEvent("click", new Object[]{obj});
                clickMap = false;
            }
        }

        /**
         * 地理编码查询回调
         */
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                // Only the first geocode match is used. The camera animates to it at zoom level
                // 15.
                if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress address = result.getGeocodeAddressList().get(0);
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToLatLng(address.getLatLonPoint()), 15));
                    addressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:" + address.getFormatAddress();
                    TinyLog.d(TAG, addressName);
                } else {
                    TinyLog.d(TAG, "没数据");
                }
            } else {
                TinyLog.d(TAG, rCode + "");
            }
        }
    }

    /**
     * 把LatLonPoint对象转化为LatLon对象
     */
    public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    /**
     * 把LatLng对象转化为LatLonPoint对象
     */
    public static LatLonPoint convertToLatLonPoint(com.amap.api.maps2d.model.LatLng latlon) {
        return new LatLonPoint(latlon.latitude, latlon.longitude);
    }

    /**
     * Both strings must parse as doubles, otherwise NumberFormatException is thrown.
     */
    public static LatLng convertToLatLng(String lat, String lon) {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    public static LatLonPoint convertToLatLonPoint(String lat, String lon) {
        return new LatLonPoint(Double.parseDouble(lat), Double.parseDouble(lon));
    }


    @Override
    public void addMarkers(final V8Array array) {
        // Removes every marker and polygon already on the map before the new set is added.
        if (aMap != null) {
            aMap.clear();//清除所有数据
        }
        // Captured by every runnable posted below, so a later addMarkers or clearMarkers makes
        // them stale.
        final int generation = ++markerGeneration;
        avgLat = 0F;
        avgLon = 0F;
        for (int i = 0; i < array.length(); i++) {
            // Each item starts from the unfilled template.
            String temp = markerTML;
            V8Object vo = array.getObject(i);
            final String id = vo.getString("id");
            final String type = vo.getString("type");

            if ("custom".equals(type)) {
                String lat = vo.getString("latitude");
                String lon = vo.getString("longitude");
                // Latitude and longitude are summed as floats for the camera centre.
                avgLat = avgLat + Float.parseFloat(lat);
                avgLon = avgLon + Float.parseFloat(lon);

                V8Object data = vo.getObject("data");
                final LatLng latlng = convertToLatLng(lat, lon);
                // Keys are sorted longest first so that "#idx" is replaced before "#id". Otherwise
                // "#id" would match inside "#idx" and leave a stray "x" after the value.
                String[] allids = data.getKeys();

                if (allids.length > 1) {
                    Arrays.sort(allids, new StringLengthComparator());
                }
                for (int j = 0; j < allids.length; j++) {
                    TinyLog.d(TAG, "allid:" + allids[j] + ",value:" + data.get(allids[j]));
                    // Only keys whose "#key" placeholder appears in the template are replaced.
                    if (temp.contains("#" + allids[j])) {
                        temp = replaceTemplate(temp, allids[j], data.get(allids[j]));
                    }
                }

                data.release();
                final TmlElement result = element.getTemplateUI(temp, 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Box renderable = result.getRenderable();
                        // UNSPECIFIED specs let the template take its natural size, which becomes
                        // the bitmap size.
                        renderable.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        renderable.layout(0, 0, renderable.getMeasuredWidth(),
                                renderable.getMeasuredHeight());
                        renderable.buildDrawingCache();

                        // The bitmap is taken 100 ms after layout, so markers appear after
                        // addMarkers has returned and the camera has moved. A clear or new data
                        // during that delay stops them from being added.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (generation != markerGeneration) {
                                    return;
                                }
                                final Bitmap bitmap = convertViewToBitmap(renderable);
                                final Marker marker = aMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory
                                        .fromBitmap(bitmap)));
                                // The item id is stored on the marker so that onRegeocodeSearched
                                // can report it for a marker tap.
                                marker.setObject(id);
                            }
                        }, 100);


                    }
                });
            } else if ("window".equals(type)) {
                String lat = vo.getString("latitude");
                String lon = vo.getString("longitude");
                avgLat = avgLat + Float.parseFloat(lat);
                avgLon = avgLon + Float.parseFloat(lon);

                V8Object data = vo.getObject("data");
                // Window items also carry a title and detail, which become the marker's
                // info-window title and snippet.
                V8Object windowObj = vo.getObject("window");
                String title = windowObj.getString("title");
                final String detail = windowObj.getString("detail");
                windowObj.release();

                final LatLng latlng = convertToLatLng(lat, lon);
                String[] allids = data.getKeys();
                if (allids.length > 1) {
                    Arrays.sort(allids, new StringLengthComparator());
                }
                for (int j = 0; j < allids.length; j++) {
                    TinyLog.d(TAG, "allid:" + allids[j] + ",value:" + data.get(allids[j]));
                    if (temp.contains("#" + allids[j])) {
                        temp = replaceTemplate(temp, allids[j], data.get(allids[j]));
                    }
                }
                data.release();
                final TmlElement result = element.getTemplateUI(temp, 0);
                final String finalTitle = title;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Box renderable = result.getRenderable();
                        renderable.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        renderable.layout(0, 0, renderable.getMeasuredWidth(),
                                renderable.getMeasuredHeight());
                        renderable.buildDrawingCache();


                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (generation != markerGeneration) {
                                    return;
                                }
                                final Bitmap bitmap = convertViewToBitmap(renderable);
                                final Marker marker = aMap.addMarker(new MarkerOptions().snippet(detail).title(finalTitle).position(latlng).icon(BitmapDescriptorFactory
                                        .fromBitmap(bitmap)));
                                marker.setObject(id);
                            }
                        }, 100);
                    }
                });
            }else if ("polygon".equals(type)) {
                // color is a hex RGB string. With "#FF0000", the '#' is stripped, fill becomes
                // "#55FF0000" and stroke "#AAFF0000", giving alpha 0x55 and 0xAA.
                String color = vo.getString("color");
                List<LatLng> la = new ArrayList<>();
                V8Array array1 = vo.getArray("points");
                for (int j=0;j<array1.length();j++){
                    V8Object object = array1.getObject(j);
                    String lat = object.getString("latitude");
                    String lon = object.getString("longitude");
                    object.release();
                    la.add(convertToLatLng(lat, lon));
                    // Only the first vertex counts toward the camera centre, yet the polygon still
                    // counts as one item in the division.
                    if (j==0) {
                        avgLat = avgLat + Float.parseFloat(lat);
                        avgLon = avgLon + Float.parseFloat(lon);
                    }
                }
                array1.release();

                String fkey = "#55";
                String skey = "#AA";
                color = color.replaceAll("#","");
                boolean fill = vo.getBoolean("fill");
                int tcolor=0;
                // Without fill, the fill colour stays 0, which is fully transparent.
                if (fill){
                    tcolor=Color.parseColor(fkey+color);
                }
                final PolygonOptions polygon = new PolygonOptions().addAll(la).fillColor(tcolor)
                        .strokeColor(Color.parseColor(skey+color)).strokeWidth(TinyContext.ratio);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The polygon is skipped if newer data or a clear has come in since this
                        // call.
                        if (generation == markerGeneration) {
                            aMap.addPolygon(polygon);
                        }
                    }
                });
            }
            // Each item handle is released after use, which frees V8 native memory.
            vo.release();
        }
        // Centres the camera on the mean of the collected coordinates. For example, markers at
        // latitudes 30 and 32 give 31. The division counts every item in the array. An empty
        // array leaves the camera where it is.
        if (array.length() > 0) {
            avgLat = avgLat / (float) array.length();
            avgLon = avgLon / (float) array.length();
            final CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(new LatLng(avgLat, avgLon));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMap.moveCamera(cameraUpdate);
                }
            });
        }
    }

    @Override
    public void openWindow(String s, Object o, Object o2, Object o3) {

    }

    @Override
    public void clearMarkers() {
        // Bumping the generation makes pending delayed markers and polygons skip themselves, even
        // before the map exists.
        markerGeneration++;
        if (aMap != null) {
            aMap.clear();//清除所有数据
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // Only one client is built, and activate calls made while it exists just replace the
        // listener.
        if (mapLocationClient == null) {
            //初始化定位
            AMapLocationClient.updatePrivacyShow(context, true, true);
            AMapLocationClient.updatePrivacyAgree(context, true);
            try {
                mapLocationClient = new AMapLocationClient(context);
            } catch (Exception e) {
                TinyLog.e(TAG, "AMapLocationClient: " + e);
                return;
            }
            //初始化定位参数
            mapLocationClientOption = new AMapLocationClientOption();
            //设置定位回调监听
            mapLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mapLocationClient.setLocationOption(mapLocationClientOption);
            // The client runs with its default continuous updates. Each fix goes to
            // onLocationChanged below.
            mapLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        // The client is stopped and destroyed, so a later activate builds a new one.
        if (mapLocationClient != null) {
            mapLocationClient.stopLocation();
            mapLocationClient.onDestroy();
        }
        mapLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes arriving after deactivate are ignored, and failed fixes are only logged.
        if (mListener != null && aMapLocation != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
            } else {
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                TinyLog.e("AmapErr", errText);
            }
        }
    }

    /**
     * 替换模版里的字符串
     */
    private String replaceTemplate(String temp, Object allid, Object value) {
        // Double values drop a trailing ".0", so 12.0 becomes "12". Here allid is also used as a
        // regular expression by replaceAll.
        String s = value.toString();
        if (value instanceof Double) {
            if (s.endsWith(".0")) {
                s = s.replace(".0", "");
            }
            temp = temp.replaceAll("#" + allid, s);

        } else if (value instanceof V8Array || value instanceof V8Object) {
            // A placeholder followed by '.' or '[' is read up to the next double quote as a path.
            // For #user.name", sss is "#user.name" and d is ".name".
            String ss = allid.toString();
            int indexOf = temp.indexOf("#" + ss) + ss.length() + 1;
            char c = temp.charAt(indexOf);
            if (c == '.' || c == '[') {
                while (c != '"') {
                    c = temp.charAt(++indexOf);
                }
            }
            String sss = temp.substring(temp.indexOf("#" + ss), indexOf);
            String d = sss.replaceAll("#" + allid, "");

            V8 v8 = ((TmlDocument) element.getOwnerDocument()).getV8();
            // The value is bound to the global "foo" so that "foo" + path, here foo.name, can be
            // evaluated in V8.
            v8.add("foo", (V8Object) value);

            try {
                String executeStringScript = ((TmlDocument) element.getOwnerDocument())
                        .getV8().executeStringScript("foo" + d);
                temp = temp.replace(sss, executeStringScript);
                // Recurses until no "#key" remains, so each path after the same key is evaluated
                // in turn.
                if (temp.indexOf("#" + ss) > -1) {
                    temp = replaceTemplate(temp, allid, value);
                }
            } catch (Exception e) {
                // If the script fails, the warning is logged and the template is returned as it
                // stood before the failing placeholder.
                String message = e.getMessage();
                TinyLog.w(TAG, message);
            }
        } else {
            // All other values replace every literal "#key" with their text.
            temp = temp.replace("#" + allid, s);
        }
        return temp;
    }


    class StringLengthComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            if (o1 != null && o2 != null) {
                // Sorts longer strings first. A null on either side counts as equal.
                return o2.toString().length() - o1.toString().length();
            } else {
                return 0;
            }

        }

    }
}
