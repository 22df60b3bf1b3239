package org.pelmeto.fileserver.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * java8时间工具类
 */
public class LocalDateTimeUtils {

	/**
	 * 按格式输出当前时间
	 *
	 * @param pattern 如 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatNow(String pattern) {
		// Uses the JVM default time zone. The pattern is parsed again on every call.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}
}
