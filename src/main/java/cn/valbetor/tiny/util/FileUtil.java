/*
 * Writes byte arrays to files, and checks for or removes files and directory trees. The existence
 * and delete helpers that take a string first pass it through parsePath, so a URI-style string is
 * reduced to a file path before a File is built, while deleteDir uses its string as given. A tree
 * is removed depth first: each directory is emptied before it is deleted.
 */
package cn.valbetor.tiny.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class FileUtil {

    /**
     * Builds the File from the string as given, without the URI handling the delete and exists
     * helpers apply.
     */
    public static  File save2File(byte[] bfile, String path) {
        File file = new File(path);
        return save2File(bfile,  file);
    }

    /**
     * Write errors are printed and null is returned, so a non-null result means the bytes were
     * written.
     */
    public static  File save2File(byte[] bfile, File file) {
        BufferedOutputStream bos=null;
        FileOutputStream fos=null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bfile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The buffered stream is closed first so its buffered bytes reach the file stream
            // before that stream is closed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }
        return file;
    }

    /**
     * Removes a file, or a directory tree with its contents. The result is true when nothing is
     * left at the path.
     */
    public static boolean deleteFile(String file){
        File f = new File(parsePath(file));
        if (f.isFile())
            return f.delete();
        deleteDirWithFile(f);
        // A path that never existed also gives true, because the recursion returns at once and
        // nothing is found afterwards.
        return !f.exists();
    }

    public static boolean fileExists(String path){
        File f = new File(parsePath(path));
        return f.exists();
    }

    private static String parsePath(String path){
        URI uri = null;
        try {
            uri = new URI(path);
            if(uri.getAuthority()!=null){
                path = uri.getAuthority()+uri.getPath();
            }else {
                path =  uri.getPath();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return path ;
    }

    /**
     * 删除文件夹以及目录下的文件
     *
     * @param filePath
     */
    public static void deleteDir(String filePath) {
        deleteDirWithFile(new File(filePath));
    }

    /**
     * 删除文件夹以及目录下的文件
     *
     * @param file
     */
    public static void deleteDirWithFile(  File file  ) {
        if (file == null || !file.exists() || !file.isDirectory())
            return;
        File[] children = file.listFiles();
        // listFiles gives null when the listing fails, and then the directory is left in place.
        if (children == null)
            return;
        for (File a : children) {
            if (a.isFile()) {
                a.delete(); // 删除所有文件
            } else if (a.isDirectory()) // 如果是文件夹递归调用
                deleteDirWithFile(a);
        }
        // File.delete removes only an empty directory, so this depends on the loop having emptied
        // it; the results of the deletes are ignored.
        file.delete(); // 删除所有文件夹
    }

}
