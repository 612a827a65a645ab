/*
 * Process-wide request client: getInstance returns a lazily created singleton whose processor is
 * the shared RequestManager3, and sendPacket and sendPackets hand requests straight to that
 * processor. It also holds a keystore map set by the caller and a list of event listeners that the
 * notify methods call in turn. Context comes from the application singleton rather than from
 * constructor arguments.
 */
package cn.valbetor.tiny.net;

import android.content.Context;

import cn.valbetor.tiny.BaseTinyApplication;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 网络请求客户端
 * {@link NetClientConfig}
 * {@link RequestsListener}
 *
 */
public class NetClient {

    private final static String TAG = "NetClient";

    /**
     * Vector synchronizes add and remove; a listener added twice is kept twice and notified twice.
     */
    private Vector<NetListener> listeners = new Vector<NetListener>();
    private RequestManager3 processor;

    @Deprecated
    public String host = null;

    @Deprecated
    public int port = 80;

    public String protocol = "http";

    private boolean started = false;

    private Map<String, KeyStoreModul> keystoreResourceId = null;

    /**
     * Both arguments are ignored, and a new RequestManager3 is created instead of the shared one,
     * so packets sent through this client use their own processor.
     */
    public NetClient(Context context, NetClientConfig config) {
        processor = new RequestManager3();
    }

    public NetClient(){
        processor = RequestManager3.getInstance();
    }

    public Context getContext() {
        return BaseTinyApplication.getInstance().getApplicationContext();
    }

    public void setKeystore(Map<String, KeyStoreModul> keystoreResourceId) {
        this.keystoreResourceId = keystoreResourceId;
    }

    public Map<String, KeyStoreModul> getKeystore() {
        return this.keystoreResourceId;
    }

    @Deprecated
    public final static NetClient getInstance(Context ctx,NetClientConfig config) {
        return NetClientHolder.instance;
    }

    //lazy loader
    public final static NetClient getInstance() {
        return NetClientHolder.instance;
    }

    private static class NetClientHolder {
        private final static NetClient instance = new NetClient();
    }

    @Deprecated
    public NetClientConfig getNetClientConfig(){
        return NetClientConfig.getInstance();
    }

    /**
     * 单独发送请求的方法
     * @param reqPkg
     */
    public void sendPacket(Request reqPkg){
        // A null request is dropped silently.
        if(reqPkg!=null){
            processor.execute(reqPkg);
        }
    }

    /**
     * 请求队列的发送方法
     * @param requests
     * @param responseListener
     */
    public void sendPackets(List<Request> requests,RequestsListener responseListener){
        processor.executeAll(requests,responseListener);
    }

    @Deprecated
    public void start() {
        if (!this.started) {
            this.started = true;
        }
    }
    @Deprecated
    public void stop() {
    }

    @Deprecated
    public void addListener(NetListener listener) {
        listeners.add(listener);
    }

    @Deprecated
    public void removeListener(NetListener listener) {
        listeners.remove(listener);
    }

    @Deprecated
    public void notifyListeners(int event) {
        // Listeners run on the caller's thread in the order they were added.
        for (NetListener l : listeners) {
            l.onEvent(event);
        }
    }

    @Deprecated
    public void notifyListeners(int event, Object arg) {
        for (NetListener l : listeners) {
            l.onEvent(event,arg);
        }
    }
}
