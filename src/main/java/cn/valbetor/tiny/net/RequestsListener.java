/*
 * Callback that receives the collected RequestData results in a single call.
 */
package cn.valbetor.tiny.net;

import java.util.List;

public interface RequestsListener {
    void onComplete(List<RequestData> responseData);
}
