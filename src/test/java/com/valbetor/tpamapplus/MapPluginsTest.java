package com.valbetor.tpamapplus;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.valbetor.plus.PlusTestSupport;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;

import static cn.valbetor.plus.PlusTestSupport.eval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import cn.valbetor.tiny.TestWaits;

/** The AMap plug-ins from a page: the map widget with markers from script, and Location. */
@RunWith(RobolectricTestRunner.class)
public class MapPluginsTest {
    private PlusTestSupport app;

    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    /**
     * AMap's SDKs call their servers, also from threads that outlive the test; from here on every
     * call to another host goes to a closed local port.
     */
    @Before
    public void setUp() throws Exception {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(local ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        app = new PlusTestSupport().open("map.tml");
        // The location SDK's engine thread fails on this host (its GNSS part is absent); the
        // app's crash handler would end the JVM, so such failures are collected instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        for (Throwable e : uncaught) {
            StackTraceElement[] trace = e.getStackTrace();
            assertTrue(e.toString(), trace.length > 0 && trace[0].getClassName().startsWith("com.amap."));
        }
    }

    private static MapView find(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page's map, found once it is on screen and given a size, since the markers counted are those on screen. */
    private MapView laidOutMap() {
        final MapView[] mapView = new MapView[1];
        TestWaits.waitFor(() -> (mapView[0] = find(app.controller.get().getWindow().getDecorView())) != null);
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        mapView[0].measure(exactly300, exactly300);
        mapView[0].layout(0, 0, 300, 300);
        return mapView[0];
    }

    @Test
    public void markersFromScriptReachTheMap() {
        final MapView mapView = laidOutMap();
        eval("map.setParam('marker', '<template><box><label>#name</label></box></template>');"
                + "map.addMarkers([{id: 'm1', type: 'custom', latitude: '39.9', longitude: '116.4', data: {name: 'Home'}},"
                + " {id: 'm2', type: 'window', latitude: '39.91', longitude: '116.41', data: {name: 'Work'},"
                + "  window: {title: 'Work', detail: 'Office'}}])");
        TestWaits.waitFor(() -> mapView.getMap().getMapScreenMarkers().size() == 2);
        List<Marker> markers = mapView.getMap().getMapScreenMarkers();
        assertEquals("Work", markers.get(0).getTitle() != null ? markers.get(0).getTitle() : markers.get(1).getTitle());
        assertEquals(39.905, mapView.getMap().getCameraPosition().target.latitude, 0.001);
        // a tap on a marker reaches the page even when reverse geocoding fails (no AMap servers)
        eval("map.addEventListener('markerClick', function(e) { tapped = e.id + ':' + e.address; })");
        ((MapWidget) mapView.getParent()).onMarkerClick(markers.get(0));
        TestWaits.waitFor(() -> !"undefined".equals(eval("typeof tapped")));
        assertTrue(String.valueOf(eval("tapped")).matches("m[12]:\\d+"));
        eval("map.clearMarkers()");
        assertEquals(0, mapView.getMap().getMapScreenMarkers().size());
    }

    /** A map tap after a marker tap reports no marker; markers cleared before they are drawn stay off. */
    @Test
    public void mapTapsAndClearsLeaveNoStaleMarkers() {
        final MapView mapView = laidOutMap();
        eval("map.setParam('marker', '<template><box><label>#name</label></box></template>');"
                + "map.addEventListener('markerClick', function(e) { marker = e.id; });"
                + "map.addEventListener('click', function(e) { tapped = '' + e.id; });"
                + "map.addMarkers([{id: 'm1', type: 'custom', latitude: '39.9', longitude: '116.4', data: {name: 'Home'}}])");
        TestWaits.waitFor(() -> mapView.getMap().getMapScreenMarkers().size() == 1);
        MapWidget widget = (MapWidget) mapView.getParent();
        widget.onMarkerClick(mapView.getMap().getMapScreenMarkers().get(0));
        TestWaits.waitFor(() -> !"undefined".equals(eval("typeof marker")));
        widget.onMapClick(new com.amap.api.maps2d.model.LatLng(39.95, 116.45));
        TestWaits.waitFor(() -> !"undefined".equals(eval("typeof tapped")));
        assertEquals("undefined", eval("tapped"));
        eval("map.addMarkers([{id: 'm2', type: 'custom', latitude: '39.9', longitude: '116.4', data: {name: 'Work'}}]);"
                + "map.clearMarkers(); map.addMarkers([])");
        TestWaits.idle(500);
        assertEquals(0, mapView.getMap().getMapScreenMarkers().size());
        assertEquals(39.9, mapView.getMap().getCameraPosition().target.latitude, 0.001);
    }

    /** A marker box sized in percent inside nested templates takes its content's height. */
    @Test
    public void percentHighMarkerBoxInNestedTemplatesKeepsItsContent() {
        final MapView mapView = laidOutMap();
        eval("map.setParam('marker', '<template><template><div id=\"mk\" class=\"mk\"><label class=\"ml\" value=\"#name\"></label></div></template></template>');"
                + "map.addMarkers([{id: 'm1', type: 'custom', latitude: '39.9', longitude: '116.4', data: {name: 'Home'}}])");
        TestWaits.waitFor(() -> mapView.getMap().getMapScreenMarkers().size() == 1);
        Box box = ((TmlElement) PlusTestSupport.document().getElementById("mk")).getRenderable();
        assertTrue(box.getHeight() > 0);
    }

    /** Location asks for the permissions; granted, it reaches the AMap location client. */
    @Test
    public void locationStartTakesThePermissionPathToTheSdk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        eval("var loc = new Location(); loc.success = function(lat, lon) { located = lat + ',' + lon; };"
                + "loc.error = function() { located = 'error'; }; loc.start();");
        TestWaits.idle(500);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.amap.api.location.APSService", service.getComponent().getClassName());
        assertEquals("undefined", eval("typeof located"));
        eval("loc.stop()");
    }

    /** stop before any start has nothing to stop. */
    @Test
    public void locationStopBeforeStartDoesNothing() {
        eval("var early = new Location(); early.stop(); stopped = 'yes';");
        assertEquals("yes", eval("typeof stopped != 'undefined' ? stopped : 'no'"));
    }
}
