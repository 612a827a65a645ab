/*
 * Joins the download progress callbacks with the permission library's rationale callback for a
 * list of permission names.
 */
package cn.valbetor.tiny.upgrade;

import com.yanzhenjie.permission.Rationale;

import java.util.List;

public interface PermissionRationaleListener extends OnProgressListener,Rationale<List<String>> {


}
