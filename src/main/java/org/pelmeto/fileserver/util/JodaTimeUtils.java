/*
 * Formats the time elapsed from a parsed start time to now as days, hours, minutes and seconds;
 * main shows it on a fixed start.
 */
package org.pelmeto.fileserver.util;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeUtils {

	/**
	 * 时间差
	 *
	 * @param start 2019-03-27 10:23:30
	 * @param pattern yyyy-MM-dd HH:mm:ss
	 * @return 从start到现在的天、小时、分钟、秒
	 */
	public static String duration(String start,String pattern){
		DateTime now = new DateTime();
		DateTimeFormatter formatter  = DateTimeFormat.forPattern(pattern);
		DateTime startTime = DateTime.parse(start, formatter);
		// dayTime has no years, months or weeks, so a 40-day span shows as 40天; milliseconds are
		// dropped, and a start in the future gives negative parts.
		Period period = new Period(startTime, now, PeriodType.dayTime());
		int days = period.getDays();
		int hours = period.getHours();
		int minutes = period.getMinutes();
		int seconds = period.getSeconds();
		return days+"天 "+hours+"小时 "+minutes+"分钟 "+seconds+"秒";
	}


	public static void main(String[] args) {
		try {
			String firstStartTime="2019-03-27 12:12:12";
			String re = duration(firstStartTime,"yyyy-MM-dd HH:mm:ss");
			System.out.println(re);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
