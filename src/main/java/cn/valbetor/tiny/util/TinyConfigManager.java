/*
 * Loads a JSON object from an app asset (tinyBuilder.json by default) on first request and caches
 * it. setConfigPath clears the cache, so the next getTinyConfig reads the new asset. A missing
 * asset or invalid JSON returns null and isn't cached, so every later call tries again.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TinyConfigManager {

	public static final TinyConfigManager getInstance() {
		return TinyConfigManager.Holder.instance;
	}

	private String mConfigPath;
	private JSONObject tinyConfigObj;
	private Context mContext;

	private static class Holder {
		private static final TinyConfigManager instance = new TinyConfigManager();
	}

	private TinyConfigManager() {
		mConfigPath = "tinyBuilder.json";
		mContext = BaseTinyApplication.getInstance().getApplicationContext();
	}

	public String getConfigPath() {
		return mConfigPath;
	}

	public void setConfigPath(String mConfigPath) {
		this.mConfigPath = mConfigPath;
		this.tinyConfigObj = null;
	}

	/**
	 * Reads the asset in 1024-byte chunks and decodes it with the platform default charset. It
	 * returns null on any IOException, and the stream is closed in every case.
	 */
	private String getJsonString() {
		String json;
		InputStream is = null;
		try {
			is = mContext.getAssets().open(mConfigPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int max;
			while ((max = is.read(buff)) != -1) {
				out.write(buff, 0, max);
			}
			json = out.toString();
		} catch (IOException e) {
			json = null;
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	public JSONObject getTinyConfig() {
		if(tinyConfigObj != null){
			return tinyConfigObj;
		}
		JSONObject result = null;
		String json = getJsonString();
		// Null or empty content skips parsing, and the method returns null.
		if (!TextUtils.isEmpty(json)) {
			try {
				result = new JSONObject(json);
				tinyConfigObj = result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
