/*
 * Reads and writes the "resourceVersion" entry of resourceVersion.properties in the directory
 * returned by ResUtils.getInternalDir. Reading uses that file first. When the file is absent it
 * falls back to the same-named asset bundled with the app, and it returns "1.0.0" when reading
 * fails. Saving creates the file if needed, reloads its entries, overwrites the version and stores
 * them all back, reporting "success" or "failure" as a string.
 */
package cn.valbetor.tiny.util.support;

import android.content.Context;

import cn.valbetor.tiny.util.ResUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 资源version
 */
public final class ResourceVersionUtils {

	public static String getResourceVersion(Context context){
		String version = "1.0.0";
		Properties prop = new Properties();
		File dir = ResUtils.getInternalDir(context);
		File file = new File(dir, "resourceVersion.properties");
		if (file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
				// A file without the key yields null here, not "1.0.0"; only an exception reaches
				// the default.
				return prop.getProperty("resourceVersion");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				InputStream in = context.getAssets().open("resourceVersion.properties");
				prop.load(in);
				String v = prop.getProperty("resourceVersion");
				in.close();
				return v;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	
	public static Object saveResourceVersion(Context context, Object vs){
		final String resourceVersion = vs.toString();	
		Properties prop = new Properties();
		File dir = ResUtils.getInternalDir(context);
		File file = new File(dir, "resourceVersion.properties");
		// newFile is true when the file already existed or was just created; a false result from
		// createNewFile falls through to "failure".
		boolean newFile;
		if (!file.exists()) {
			try {
				newFile = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return "failure";
			}
		} else {
			newFile = true;
		}
		if (newFile) {
			try {
				final FileInputStream in = new FileInputStream(file);
				// Loading first keeps any other entries in the file when it is rewritten with the
				// new version.
				prop.load(in);
				in.close();
				
				prop.setProperty("resourceVersion", resourceVersion);
				final FileOutputStream output = new FileOutputStream(file);
				prop.store(output, "Comment");
				output.close();
				return "success";
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return "failure";
	}
}
