/*
 * Checks by reflection that a script class is a top-level, non-interface class and finds its
 * no-argument constructor, throwing IllegalArgumentException when either check fails.
 */
package cn.valbetor.tiny.util.support;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

/**
 * ClassUtils
 */
public final class ScriptClassUtils {

	/**
	 * 检测初始化脚本的类
	 * 
	 * @param aClass
	 * @throws IllegalArgumentException
	 *             成员类、匿名类、局部类或接口是非法的
	 */
	public static <T> void checkScriptClass(Class<T> aClass) {
		// Static nested classes count as member classes too, so only top-level classes pass.
		if (aClass.isMemberClass() || aClass.isAnonymousClass() || aClass.isLocalClass() || aClass.isInterface()) {
			throw new IllegalArgumentException("Script declarations must be Class.");
		}
	}

	/**
	 * 查找默认构造器
	 * 
	 * @param aClass
	 * @throws IllegalArgumentException
	 *             类中没有无参构造器
	 */
	public static <T> Constructor<?> findNoArgConstructor(
			Class<T> aClass) {
		Constructor<?> constructor = null;
		// Declared constructors include non-public ones, so a private no-argument constructor is
		// also returned.
		Constructor<?>[] constructors = aClass.getDeclaredConstructors();
		for (Constructor<?> aConstructor : constructors) {
			Type[] paramTypes = aConstructor.getGenericParameterTypes();
			if (paramTypes.length == 0) {
				constructor = aConstructor;
				break;
			}
		}
		if (null == constructor) {
			throw new IllegalArgumentException("Script class must have constructor.");
		} else {
			return constructor;
		}
	}
}
