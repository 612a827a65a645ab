/*
 * Single failure callback carrying a string result, shared by download and install-check
 * listeners.
 */
package cn.valbetor.tiny.upgrade;

public interface OnStatusListener {
  /**
   * @desc 下载失败
   */
  void onFail(String result);
}
