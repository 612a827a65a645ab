/*
 * Callback pair with no arguments: success() reports success, error() reports failure.
 */
package cn.valbetor.tiny.util;

public interface KeyCallBack {
    void success();
    void error();
}
