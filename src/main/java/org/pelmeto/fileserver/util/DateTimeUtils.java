/*
 * Formats the current local time through LocalDateTimeUtils.formatNow in two fixed patterns, one
 * with milliseconds and one date-only.
 */
package org.pelmeto.fileserver.util;

/**
 * 时间字符串工具类
 */
public class DateTimeUtils {

	/**
	 * 当前时间，精确到毫秒，按字符串排序即按时间排序
	 */
	public static String getLocalDateTimeString() {
		return LocalDateTimeUtils.formatNow("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * 当前日期，用作文件目录前缀
	 */
	public static String getLocalDateString() {
		return LocalDateTimeUtils.formatNow("yyyyMMdd");
	}
}
