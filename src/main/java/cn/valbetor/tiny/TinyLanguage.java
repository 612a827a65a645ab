/*
 * Global language settings: supported languages and the default, both null until set.
 */
package cn.valbetor.tiny;

public class TinyLanguage {
	public static String[] MatchedLanguage=null;//配置TiNY框架支持的语言
	public static String DefLanguage=null;//配置TiNY框架默认语言
}
