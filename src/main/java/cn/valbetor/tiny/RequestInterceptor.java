package cn.valbetor.tiny;

import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.tml.dom.Element;

/**
 * Sees each page request before it is sent; returns true when it handled it (nothing is sent).
 */
public interface RequestInterceptor {
    boolean onNavigate(Element element, Request request);
}
