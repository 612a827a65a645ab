/*
 * Maps type ids to class names and builds UI components from them by reflection. The map is the
 * caller's widgetList when that is non-empty, otherwise it is read from a properties file in a raw
 * resource unless the id is -1. create and createWidget look up the name, load the class and call
 * its (Context, TmlElement) constructor, returning null when the id is unknown or any step fails.
 */
package cn.valbetor.tiny.ui.embed;

import android.content.Context;
import android.text.TextUtils;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class EmbedManager{

	public static final String TAG = "EmbedManager";

	private Context context;

	/**
	 * Id to fully qualified class name; when the caller's map is adopted, a later init call writes
	 * its entries into that same map.
	 */
	private Map<String, String> embedList = new HashMap<String, String>();

	public EmbedManager(Context context, int embedListId, Map<String,String> widgetList){
		this.context = context;
		if(widgetList != null && !widgetList.isEmpty()) {
			this.embedList = widgetList;
		} else {
			// -1 means no resource, so the map stays empty and both factory methods return null
			// for every id.
			if (embedListId != -1){
				init(embedListId);
			}
		}
	}

	public void init(int embedListId){
		InputStream is = null;
		try {
			Properties props = new Properties();
			is = this.context.getResources().openRawResource(embedListId);
			props.load(is);
			Set<Object> set = props.keySet();
			Iterator<Object> iterator = set.iterator();
			while(iterator.hasNext()){
				Object key = iterator.next();
				Object value = props.get(key);
				this.embedList.put(key.toString(), value.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is != null) try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Embed create(String embedId, TmlElement element){
		try {
			TinyLog.i(TAG, "embedId:" + embedId);
			String embedClassName = embedList.get(embedId);
			// Unknown ids and empty class names skip the reflection and fall through to return
			// null.
			if(!TextUtils.isEmpty(embedClassName)){
				Class<?> c = getClass().getClassLoader().loadClass(embedClassName);
				Constructor<?> con = c.getConstructor(Context.class, TmlElement.class);
				// The class must have a public (Context, TmlElement) constructor and be an Embed;
				// otherwise the exception is printed and null is returned.
				Embed embed = (Embed)con.newInstance(context,element);
				return embed;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Widget createWidget(String type, TmlElement element){
		try {
			TinyLog.i(TAG, "type:" + type);
			String embedClassName = embedList.get(type);
			if(!TextUtils.isEmpty(embedClassName)){
				Class<?> c = getClass().getClassLoader().loadClass(embedClassName);
				Constructor<?> con = c.getConstructor(Context.class, TmlElement.class);
				Widget widget = (Widget)con.newInstance(context,element);
				return widget;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
