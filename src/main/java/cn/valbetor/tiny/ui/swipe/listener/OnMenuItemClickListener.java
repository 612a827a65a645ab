/*
 * Callback for a tapped swipe button; BaseDataAdapter.onMenuItemClick has this same signature.
 */
package cn.valbetor.tiny.ui.swipe.listener;

import cn.valbetor.tiny.ui.swipe.menu.SwipeMenu;

/**
 * 侧滑菜单按钮点击：position 为适配器中的行，index 为按钮序号。
 */
public interface OnMenuItemClickListener {
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
