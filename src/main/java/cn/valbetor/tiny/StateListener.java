package cn.valbetor.tiny;

//监听回调
public interface StateListener {
    //loadTmlSuccess(); 应用tml加载成功
    //loadJSSuccess(); 应用js加载成功
    //loadFail(); 应用js加载失败
    void loadTmlSuccess();

    /**
     * StateListenerAdapter gives each callback an empty default.
     */
    void loadJSSuccess();

    void loadFail();
}
