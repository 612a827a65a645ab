/*
 * Gives scripts three logging calls that stringify any message, null included, and pass it to
 * different TinyLog methods.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.log.TinyLog;

public class Console {

	public void print(Object msg) {

		TinyLog.ii("Console", msg + "");
	}
	
	public void log(Object msg) {

		TinyLog.d("Console", msg + "");
	}
	
	public void logToSD(Object msg) {

		TinyLog.logToSD("Console", msg + "");
	}
}
