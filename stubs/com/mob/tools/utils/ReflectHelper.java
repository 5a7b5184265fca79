/* Stand-in for the maker's com.mob.tools.utils.ReflectHelper (outside code, not fetched): classes by alias, made by reflection. */
package com.mob.tools.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ReflectHelper {
	private static final HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	public static synchronized String importClass(String name, String className) throws Throwable {
		classes.put(name, Class.forName(className));
		return name;
	}

	/** A new instance of the imported class, by the first public constructor that takes the arguments. */
	public static Object newInstance(String name, Object... args) throws Throwable {
		Class<?> clazz;
		synchronized (ReflectHelper.class) {
			clazz = classes.get(name);
		}
		if (clazz == null) {
			throw new ClassNotFoundException(name);
		}
		for (Constructor<?> c : clazz.getConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			boolean match = types.length == args.length;
			for (int i = 0; match && i < types.length; i++) {
				match = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (match) {
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(name + ".<init>");
	}
}
