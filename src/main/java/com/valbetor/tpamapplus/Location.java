/*
 * Lets scripts get the device location. start keeps the script's success and error functions and
 * asks for both location permissions. Once permission is granted, its callback builds a new AMap
 * client set up for one high-accuracy fix with address lookup. mLocationListener turns the result
 * into a V8 array and calls success through the script executor of the document captured in init,
 * or calls error on a nonzero error code. stop destroys the client. onLocationUpdate and
 * onProviderStatus handle the TinyLocationListener path and report raw coordinates or provider
 * status codes to the same functions.
 */
package com.valbetor.tpamapplus;

import android.Manifest;

import cn.valbetor.tiny.TinyLocationListener;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.script.ScriptEmbedObject;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;

import java.util.List;

public class Location extends ScriptEmbedObject implements TinyLocationListener {
    private static final String TAG = "Location";
    private TmlDocument document;
    private V8Function success;
    private V8Function error;
    private V8Function status;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Static, so a "timeout" passed to start replaces this value for every instance.
     */
    public static long TIME_DURATION = 20000;//获取定位默认设置时间
    /**
     * Provider status code that onProviderStatus treats as a timeout and reports to error at most
     * once per start.
     */
    public static final int GPS_TIME_OUT = 101;
    /**
     * Set when the timeout error has been sent and reset by start, so each start can report one
     * timeout.
     */
    private boolean timeouted = false;//坐标获取是否超时

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public String init(V8Object object, String... methods) {
        // Every callback below runs through this document's script executor, so init must run
        // before start or any result arrives.
        document = tiny.getTinyContext().getCurDocument();
        return null;
    }

    public void start(V8Object para) {
        // Cleared first so a status 101 arriving after this start reports again.
        timeouted = false;
        // success is read without a check, while error and timeout are optional. An error function
        // from an earlier call stays in place when this call gives none.
        success = (V8Function) para.getObject("success");
        if (para.contains("error")) {
            error = (V8Function) para.getObject("error");
        }
        if (para.contains("timeout")) {
            // The value's text must parse as an int, such as "15000". Otherwise
            // NumberFormatException leaves start before any permission is requested.
            TIME_DURATION = Integer.parseInt(para.get("timeout").toString());
        }
        // error is also handed to the permission request, together with the coarse and fine
        // location permissions.
        tiny.getTinyContext().requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                // Nothing is located until permission is granted and this runs. Each run builds a
                // new client.
                // This SDK version refuses to work until the app reports that its privacy notice
                // (which names AMap) was shown and agreed to.
                AMapLocationClient.updatePrivacyShow(tiny.getContext(), true, true);
                AMapLocationClient.updatePrivacyAgree(tiny.getContext(), true);
                // A repeated start destroys the previous client first, so only the newest client
                // keeps delivering results to the shared listener.
                if (mLocationClient != null) {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                }
                try {
                    mLocationClient = new AMapLocationClient(tiny.getContext());
                } catch (Exception e) {
                    TinyLog.e(TAG, "AMapLocationClient: " + e);
                    // If the client cannot be built, error is called with no arguments and no
                    // location is started.
                    if (error != null) document.getScriptExecutor().call(error, null);
                    return;
                }
                mLocationClient.setLocationListener(mLocationListener);

                mLocationOption = new AMapLocationClientOption();
//设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                mLocationOption.setNeedAddress(true);
                // One-shot mode asks for a single fix instead of continuous updates.
                mLocationOption.setOnceLocation(true);
                mLocationOption.setWifiScan(true);
                // Mock locations are rejected.
                mLocationOption.setMockEnable(false);
                mLocationOption.setInterval(2000);

                mLocationClient.setLocationOption(mLocationOption);

                // The result is delivered to mLocationListener.
                mLocationClient.startLocation();
                TinyLog.i(TAG, "startLocation");
            }
        }, error, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Needs the client built in start's permission callback. Until that callback runs,
     * mLocationClient is null and this does nothing.
     */
    public void stop(V8Object para) {
        TinyLog.i(TAG, "stopLocation");
        // Calling stop again, or calling it before start's callback, is harmless.
        if (mLocationClient == null) return;
        mLocationClient.stopLocation();//停止定位
        mLocationClient.onDestroy();    //销毁定位客户端
        // Nulled so that the next start does not stop and destroy a client that is already gone.
        mLocationClient = null;
    }

    /**
     * 声明mLocationListener对象
     * 定位结果回调
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // A null result is ignored, so neither success nor error is called.
            if (amapLocation != null) {
                // Error code 0 means success.
                if (amapLocation.getErrorCode() == 0) {
                    if (success != null) {
                        // success receives [latitude, longitude, address, {country, province,
                        // city, district, street, streetNum, cityCode, adCode}].
                        V8Array ver = new V8Array(v8);
                        ver.push(amapLocation.getLatitude());
                        ver.push(amapLocation.getLongitude());
                        ver.push(amapLocation.getAddress());
                        V8Object v8Object = new V8Object(v8);
                        v8Object.add("country", amapLocation.getCountry());
                        v8Object.add("province", amapLocation.getProvince());
                        v8Object.add("city", amapLocation.getCity());
                        v8Object.add("district", amapLocation.getDistrict());
                        v8Object.add("street", amapLocation.getStreet());
                        v8Object.add("streetNum", amapLocation.getStreetNum());
                        v8Object.add("cityCode", amapLocation.getCityCode());
                        v8Object.add("adCode", amapLocation.getAdCode());
                        ver.push(v8Object);
                        // The V8 handles must be released to free native memory. The object is
                        // released once pushed, and the array after the call returns.
                        v8Object.release();
                        document.getScriptExecutor().call(success, ver);
                        ver.release();
                    }
                } else {
                    // The code and info are only logged, and error gets no arguments.
                    TinyLog.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    if (error != null) {
                        document.getScriptExecutor().call(error, null);
                    }
                }
            }
        }
    };

    @Override
    public void onLocationUpdate(android.location.Location location) {
        TinyLog.i(TAG, "onLocationUpdate " + location);
        if (success != null) {
            // This path sends only three items, with an empty address and no object of address
            // parts.
            V8Array ver = new V8Array(v8);
            ver.push(location.getLatitude());
            ver.push(location.getLongitude());
            ver.push("");
            document.getScriptExecutor().call(success, ver);
        }
    }

    @Override
    public void onProviderStatus(int status) {
        TinyLog.i(TAG, "onProviderStatus " + status);
        // The status function gets the raw code. Code 100 calls error every time, and 101 calls it
        // only once per start.
        if (this.status != null) {
            V8Array ver = new V8Array(v8);
            ver.push(status);
            document.getScriptExecutor().call(this.status, ver);
        }
        if ((status == 100)) {
            if (error != null) {
                document.getScriptExecutor().call(error, null);
            }
        }
        if (status == GPS_TIME_OUT) {//超时处理
            if (error != null && !timeouted) {//没有超时在执行error函数
                timeouted = true;//已经超时设置超时变量
                document.getScriptExecutor().call(error, null);
            }
        }
    }
}
