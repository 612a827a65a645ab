/*
 * Drives a Switch renderable from two attributes: "value" changes state only when it differs from
 * the stored value, and "valuex" stores the same attribute but moves the switch through focus or
 * blur. Other names are stored unchanged.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.Switch;

public class SwitchElement extends TmlElement {
    @Override
    public void setAttribute(final String name, final String value) {
        if (name.toLowerCase().equals("value")) {
            // Repeating the current value neither stores nor posts anything; setting "1" twice
            // posts only once.
            if (!value.equals(getAttribute(name))) {
                super.setAttribute(name, value);
                ((TmlDocument) ownerDocument).getContext().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (renderable != null) {
                            Switch chk = (Switch) renderable;
                            // Only "1" selects the first state; any other value selects the
                            // second.
                            if (value.equals("1")) {
                                chk.setState(2);
                            } else {
                                chk.setState(3);
                            }
                            chk.finishTransition();
                        }
                    }
                });
            }
        } else if (name.toLowerCase().equals("valuex")) {
            // Stored under "value" without the change check, so a later "value" with the same
            // string is skipped.
            super.setAttribute("value", value);
            ((TmlDocument) ownerDocument).getContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (renderable != null) {
                        Switch chk = (Switch) renderable;
                        if (value.equals("1")) {
                            chk.focus();
                        } else {
                            chk.blur();
                        }

                        chk.finishTransition();
                    }
                }
            });
        } else {
            super.setAttribute(name, value);
        }
    }
}
