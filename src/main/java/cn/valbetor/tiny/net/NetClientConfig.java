package cn.valbetor.tiny.net;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.util.PerfSettings;

/**
 * 网络组件配置
 * 主要包括https方式的访问，证书的添加等。
 */
public class NetClientConfig {

    /**
     * Holds no state of its own. Every getter and setter goes through PerfSettings statics, so a
     * new instance and getInstance() read and write the same values.
     */
    public NetClientConfig() {

    }

    public final static NetClientConfig getInstance() {
        return NetClientConfigHolder.instance;
    }

    private static class NetClientConfigHolder {
        private final static NetClientConfig instance = new NetClientConfig();
    }

    /**
     * http连接超时时间
     *
     * @return 连接超时时间
     * @see PerfSettings#setConnectionTimeout(long)
     */
    public long getConnectionTimeout() {
        return PerfSettings.getConnectionTimeout();
    }

    /**
     * http连接超时时间
     *
     * @param connectionTimeout 连接超时时间
     * @see PerfSettings#setConnectionTimeout(long)
     */
    public NetClientConfig setConnectionTimeout(long connectionTimeout) {
        // Setters return this so calls can be chained.
        PerfSettings.setConnectionTimeout(connectionTimeout);
        return this;
    }

    /**
     * socket读取超时时间
     *
     * @return 超时时间
     * @see PerfSettings#setReadTimeout(long)
     */
    public long getReadTimeout() {
        return PerfSettings.getReadTimeout();
    }

    /**
     * socket读取超时时间
     *
     * @param readTimeout 超时时间
     * @see PerfSettings#setReadTimeout(long)
     */
    public NetClientConfig setReadTimeout(long readTimeout) {
        PerfSettings.setReadTimeout(readTimeout);
        return this;
    }

    /**
     * 是否开启文件缓存功能
     *
     * @see PerfSettings#setFileCache(boolean)
     */
    public boolean isFileCache() {
        return PerfSettings.isFileCache();
    }

    /**
     * 是否开启文件缓存功能
     *
     * @param fileCache
     * @see PerfSettings#setFileCache(boolean)
     */
    public NetClientConfig setFileCache(boolean fileCache) {
        PerfSettings.setFileCache(fileCache);
        return this;
    }

    /**
     * 是否开启内存缓存功能
     *
     * @see PerfSettings#setMemoryCache(boolean)
     */
    public boolean isMemoryCache() {
        return PerfSettings.isMemoryCache();
    }

    /**
     * 是否开启内存缓存功能
     *
     * @param memoryCache
     * @see PerfSettings#setMemoryCache(boolean)
     */
    public NetClientConfig setMemoryCache(boolean memoryCache) {
        PerfSettings.setMemoryCache(memoryCache);
        return this;
    }

    /**
     * 是否开启gzip网络压缩
     *
     * @return 是否开启gzip网络压缩
     * @see PerfSettings#setGzip(boolean)
     */
    public boolean isGzip() {
        return PerfSettings.isGzip();
    }

    /**
     * 设置gzip压缩开关
     *
     * @param gzip
     * @see PerfSettings#setGzip(boolean)
     */
    public NetClientConfig setGzip(boolean gzip) {
        PerfSettings.setGzip(gzip);
        return this;
    }

    /**
     * 获取dpi
     *
     * @see PerfSettings#setDensityDpi(int)
     */
    public int getDensityDpi() {
        return PerfSettings.getDensityDpi();
    }


    /**
     * 设置dpi
     *
     * @param densityDpi
     * @see PerfSettings#setDensityDpi(int)
     */
    public NetClientConfig setDensityDpi(int densityDpi) {
        PerfSettings.setDensityDpi(densityDpi);
        return this;
    }

    /**
     * 获取资源dpi
     *
     * @see PerfSettings#setResDensityDpi(int)
     */
    public int getResDensityDpi() {
        return PerfSettings.getResDensityDpi();
    }

    /**
     * 设置资源dpi
     *
     * @param resDensityDpi
     * @see PerfSettings#setResDensityDpi(int)
     */
    public NetClientConfig setResDensityDpi(int resDensityDpi) {
        PerfSettings.setResDensityDpi(resDensityDpi);
        return this;
    }

    /**
     * stuff字段
     *
     * @see PerfSettings#setResStuff(String)
     */
    public String getResStuff() {
        return PerfSettings.getResStuff();
    }

    /**
     * stuff字段
     *
     * @param resStuff
     * @see PerfSettings#setResStuff(String)
     */
    public NetClientConfig setResStuff(String resStuff) {
        PerfSettings.setResStuff(resStuff);
        return this;
    }

    /**
     * 是否验证https证书
     *
     * @see PerfSettings#setHttpsVerifyCertificate(boolean)
     */
    public boolean isHttpsVerifyCertificate() {
        return PerfSettings.isHttpsVerifyCertificate();
    }

    /**
     * 是否验证https证书
     *
     * @param httpsVerifyCertificate
     * @see PerfSettings#setHttpsVerifyCertificate(boolean)
     */
    public NetClientConfig setHttpsVerifyCertificate(boolean httpsVerifyCertificate) {
        PerfSettings.setHttpsVerifyCertificate(httpsVerifyCertificate);
        return this;
    }

    /**
     * 添加https证书
     *
     * @param cert 证书id
     */
    public NetClientConfig addCertificate(int cert) {
        // The certificate id is handed to the application instance and not kept here, so there is
        // no getter for it.
        BaseTinyApplication.getInstance().addCertificate(cert);
        return this;
    }

    /**
     * 是否可以加载webview的js
     *
     * @see PerfSettings#setWebViewcceptJS(boolean)
     */
    public boolean isWebViewAcceptJS() {
        return PerfSettings.isWebViewAcceptJS();
    }

    /**
     * 是否可以加载webview的js
     *
     * @param accept
     * @see PerfSettings#setWebViewcceptJS(boolean)
     */
    public NetClientConfig setWebViewAcceptJS(boolean accept) {
        // Forwards to PerfSettings.setWebViewcceptJS, whose name is spelled differently from this
        // method's.
        PerfSettings.setWebViewcceptJS(accept);
        return this;
    }


}
