/*
 * Maps attributes and script calls onto an Input renderable. Most attribute changes are posted to
 * the owning TmlDocument's context handler, so they run later on that handler's thread and check
 * the renderable only then; "tip" and "canExecuteTextChange" apply at once and only if a
 * renderable already exists. The superclass stores each attribute first, so values stay readable
 * with no renderable attached. The owner document must be a TmlDocument, since every posting path
 * casts it.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.ui.Input;

public class InputElement extends TmlElement {

    /**
     * 选择文本
     */
    public void setSelection(final int start, final int end) {
        ((TmlDocument) ownerDocument).getContext().getHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the post runs, not when setSelection is called, so a
                        // renderable attached in between still receives the selection.
                        if (renderable != null) {
                            Input et = (Input) renderable;
                            et.selectText(start, end);
                        }
                    }
                });

    }

    @Override
    public void setAttribute(final String name, final String value) {
        super.setAttribute(name, value);
        // Names are lowered before comparison, so "Value" and "VALUE" also update the text; the
        // value itself passes unchanged.
        if (name.toLowerCase().equals("value")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Input et = (Input) renderable;
                                et.setText(value);
                            }
                        }
                    });
        }
        // "maxlength" is matched case-insensitively here. A value that does not parse as an int
        // is ignored.
        if (name.toLowerCase().equals("maxlength")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Input et = (Input) renderable;
                                try {
                                    et.setMaxLength(Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    TinyLog.i("zp", "invalid maxlength: " + value);
                                }
                            }
                        }
                    });
        }
        // The type is lowercased before reaching the input, so "Password" and "password" behave
        // alike.
        if (name.toLowerCase().equals("type")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Input et = (Input) renderable;
                                et.setType(value.toLowerCase());
                            }
                        }
                    });
        }

        // Unlike most names here, textShow matches case-sensitively.
        if (name.equals("textShow")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Input et = (Input) renderable;
                                et.setTextShow(value);
                            }
                        }
                    });
        }

        // Only the exact string "false" makes the input editable; "true", an empty string or any
        // other value locks it.
        if (name.toLowerCase().equals("disable")) {
            ((TmlDocument) ownerDocument).getContext().getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (renderable != null) {
                                Input et = (Input) renderable;
                                et.setEditable(value
                                        .equals("false") ? true
                                        : false);

                                TinyLog.i("zp", "" + value.equals("false"));
                            }
                        }
                    });

        }
        // Applied synchronously and only if the renderable exists now; set before rendering, the
        // tip is merely stored.
        if ("tip".equals(name) && renderable != null) {
            ((Input) renderable).setTip(value);
        }

        // Only the exact value "true" enables it; null or any other value disables.
        if ("canExecuteTextChange".equals(name) && renderable != null) {
            ((Input) renderable).setCanExecuteTextChange(value != null && value.equals("true"));
        }

    }

    /**
     * 插入字符串.
     */
    public void insertText(final String text) {
        // Called directly rather than posted, so it runs on the caller's thread and does nothing
        // without a renderable.
        if (renderable != null) {
            ((Input) renderable).insertText(text);
        }
    }
    /**
     * 清空输入框.
     */
    public void clearInput() {
        if (getRenderable() != null) {
            ((Input) getRenderable()).clearText();
        }
    }
}
