package cn.valbetor.tiny.ui.view.scroll;

/**
 * 标记接口：实现它的父容器自己处理滚动手势，其中的 GroupBox 不再拦截触摸事件。
 */
public interface ScrollInterceptor {
}
