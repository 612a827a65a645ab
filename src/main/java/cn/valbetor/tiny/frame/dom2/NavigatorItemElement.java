/*
 * Guards navigator switches: a request is dropped within the click interval of the last attempt or
 * when it targets the last index, which starts at 0. The timestamp updates even when the switch
 * fails.
 */
package cn.valbetor.tiny.frame.dom2;

import cn.valbetor.tiny.TinyConfig;

public class NavigatorItemElement extends FrameElement {

    private long lastSwitchTime = 0;
    private int lastIndex = 0;

    public boolean tryNavigate(int n) {

        long clickInterval = TinyConfig.clickInterval;
        boolean switched;
        long now = System.currentTimeMillis();
        // Ignore repeated switches within the click interval or to the current index.
        if (now - lastSwitchTime <= clickInterval && now - lastSwitchTime >= 0 || lastIndex == n) {
            switched = false;
        } else {
            switched = getFrameContext().getNavigator().switchNavigator(this, n);
            if (switched) {
                lastIndex = n;
            }
            lastSwitchTime = System.currentTimeMillis();
        }
        return switched;
    }

}
