/*
 * Posts "value", "maxLength" and "disable" changes to the owning document's context handler, which
 * applies them to a TextArea renderable if one exists when the post runs.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.TextArea;

public class TextAreaElement extends TmlElement {
    @Override
    public void setAttribute(final String name, final String value) {
        super.setAttribute(name, value);
        // The posted task captures this call's value, so it applies the same string even if the
        // attribute changes again before it runs.
        if (name.toLowerCase().equals("value")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                TextArea a = (TextArea) renderable;
                                a.setText(value);
                            }
                        }
                    });
        }
        // Matched case-sensitively, unlike the other two names; the number is parsed only when the
        // post runs.
        if (name.equals("maxLength")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                TextArea a = (TextArea) renderable;
                                a.setMaxLength(Integer.parseInt(value));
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
                                TextArea a = (TextArea) renderable;
                                // Only the exact string "false" makes it editable; any other value
                                // locks the text area.
                                a.setEditable(value.equals("false") ? true
                                        : false);
                            }
                        }
                    });
        }
    }
}
