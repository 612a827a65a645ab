/*
 * Script-facing file helpers that delegate straight to FileUtil and add no checks of their own;
 * deleteDir makes the same FileUtil.deleteFile call as deleteFile.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.util.FileUtil;

import java.io.File;

public class FileManager {
	public boolean deleteFile(String sPath) {
		return FileUtil.deleteFile(sPath);
	}

	public boolean fileExists(String sPath) {
		return FileUtil.fileExists(sPath);
	}

   /**
     * 删除文件夹以及目录下的文件
     *
     * @param pPath 被删除目录的文件路径
     */
    public void deleteDir(String pPath) {
        FileUtil.deleteFile(pPath);
    }

   public void deleteDirWithFile(File dir) {
       FileUtil.deleteDirWithFile(dir);
   }

}
