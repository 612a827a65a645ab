/*
 * Download callbacks for byte progress and a completion result, plus the inherited failure
 * callback.
 */
package cn.valbetor.tiny.upgrade;

/**
 * @desc 下载监听类
 *
 */
public interface OnProgressListener extends OnStatusListener {
  void onProgress(long progress, long total);

  void onComplete(String result);
}
