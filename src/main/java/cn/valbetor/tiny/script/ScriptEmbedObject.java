package cn.valbetor.tiny.script;

import cn.valbetor.tiny.Tiny;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

/**
 * Base of the plug-in classes that ScriptExecutor exposes to scripts as constructors. v8 and tiny
 * are set by reflection before init runs, so both stay public.
 */
public abstract class ScriptEmbedObject {

	public V8 v8;
	public Tiny tiny;

	/** Name of the script-side constructor. */
	public abstract String getClassName();

	/** Runs for every script-side "new", with the new object as self. */
	public abstract String init(V8Object self, String... args);

	/** Called when the page's Tiny is destroyed, before onDestory. */
	public void unRegister() {
	}

	public void onDestory() {
	}
}
