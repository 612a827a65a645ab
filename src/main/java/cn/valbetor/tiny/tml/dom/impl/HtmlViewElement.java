/*
 * Bridges attributes and script calls to an HtmlView renderable: "url" loads a resource,
 * "supportzoom" and "viewport" set web options, loadData pushes markup directly or through a cache
 * file, and goBack walks the view's history. Each entry point does nothing while no renderable is
 * attached.
 */
package cn.valbetor.tiny.tml.dom.impl;

import cn.valbetor.tiny.ui.HtmlView;

import java.io.FileWriter;
import java.io.IOException;

public class HtmlViewElement extends TmlElement {
    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
        // Attributes set before rendering are only stored by the superclass; this method does not
        // replay them later.
        if (renderable == null) {
            return;
        }
        // Names compare case-insensitively but values exactly, so "True" leaves the zoom and
        // viewport options untouched.
        if (name.toLowerCase().equals("url")) {
            ((HtmlView) renderable).loadResource(value);
        } else if (name.toLowerCase().equals("supportzoom") && value.equals("true")) {
            ((HtmlView) renderable).setWebOption("supportzoom", value.equals("true"));
        } else if (name.toLowerCase().equals("viewport") && value.equals("true")) {
            ((HtmlView) renderable).setWebOption("viewport", value.equals("true"));
        }
    }

    /**
     * 向HtmlView加载数据，第二个参数为"local"时先写入缓存文件再加载.
     */
    public void loadData(Object... args) {
        if (renderable == null) {
            return;
        }

        // One argument sets the content directly; two arguments with "local" second write the
        // content to cache.html in the external cache directory and load it by file URL,
        // overwriting the previous file each call. Any other argument count or second value is
        // ignored.
        switch (args.length) {
            case 1:
                ((HtmlView) renderable).setData(args[0].toString());
                break;
            case 2:
                if (args[1].toString().equals("local")) {
                    FileWriter fw = null;
                    try {
                        String path = getContext().context.getExternalCacheDir().getPath();
                        fw = new FileWriter(path + "/cache.html");
                        fw.flush();
                        fw.write(args[0].toString());
                        ((HtmlView) renderable).loadResource("file://" + path + "/cache.html");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fw != null) {
                            try {
                                fw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 执行webView的返回操作.
     */
    public boolean goBack() {
        // Returns true only when the view had history to go back through and the step was taken.
        if (renderable != null && renderable instanceof HtmlView) {
            HtmlView hv = ((HtmlView) renderable);
            if (hv.canGoBack()) {
                hv.goBack();
                return true;
            }
        }
        return false;
    }

}
