/*
 * Callback that receives a SwipeMenu to fill through addMenuItem.
 */
package cn.valbetor.tiny.ui.swipe.listener;

import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;

/**
 * 为列表的每一行填充侧滑菜单的按钮。
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
