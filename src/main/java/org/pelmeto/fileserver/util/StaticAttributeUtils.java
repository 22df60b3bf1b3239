/*
 * Reads a field by its fully qualified "package.Class.field" name through reflection and returns
 * it as a string; main reads field a as a demo.
 */
package org.pelmeto.fileserver.util;

import java.lang.reflect.Field;

/**
 * 静态自定义类 获取值的工具类
 */
public class StaticAttributeUtils {

	public static int a = 1;


	public static String value(String target) throws ClassNotFoundException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException{
		// Splits at the last dot, so "a.b.C.f" gives class a.b.C and field f; input with no dot
		// throws StringIndexOutOfBoundsException.
		int dot = target.lastIndexOf(".");
		String clazzTarget = target.substring(0, dot);
		String fieldName = target.substring(dot+1,target.length());
		Class<?> clazz = Class.forName(clazzTarget);
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		// For a static field the object argument is ignored, so passing the Class works;
		// setAccessible lets private fields be read too.
		Object value = field.get(clazz);
		return String.valueOf(value);
	}

	public static void main(String[] args) {
		try {

			System.out.println(StaticAttributeUtils.value("org.pelmeto.fileserver.util.StaticAttributeUtils.a"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
