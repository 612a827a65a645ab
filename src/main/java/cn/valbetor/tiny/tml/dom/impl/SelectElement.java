/*
 * Applies "value" and "disable" attribute changes to a Select renderable by posting them to the
 * owning document's context handler.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.Select;

public class SelectElement extends TmlElement {

    @Override
    public void setAttribute(final String name, final String value) {
        super.setAttribute(name, value);

        if (name.toLowerCase().equals("value")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // The renderable and the canExecuteTextChange attribute are read when
                            // the post runs, so setting that flag just after value can still
                            // trigger the change callback.
                            Select select = (Select) renderable;
                            if (select != null) {
                                select.invalidate();
                                if (getAttribute("canExecuteTextChange") != null &&
                                        getAttribute("canExecuteTextChange").equals("true")) {
                                    // Fires the text-change hook with 0 for both numeric
                                    // arguments, and only when canExecuteTextChange is exactly
                                    // "true".
                                    onTextChange(value, 0, 0);
                                }
                            }
                        }
                    });
        }
        if (name.toLowerCase().equals("disable")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Select select = (Select) renderable;
                                // Only the exact value "true" disables; any other value, including
                                // "TRUE", restores clicks and focus.
                                if (value.equals("true")) {
                                    select.setClickable(false);
                                    select.setFocusable(false);
                                } else {
                                    select.setClickable(true);
                                    select.setFocusable(true);
                                }
                            }
                        }
                    });
        }
    }
}
