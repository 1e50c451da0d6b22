/*
 * Converts between date strings ("yyyy-MM-dd" or "MM/dd") and epoch times in the device's default
 * time zone. Every method assigns a new formatter to the one shared static field and then uses it.
 */
package com.bradetra.anjia.util;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {
	private static SimpleDateFormat sf = null;
	/*
	 * 得到当前时间的字符串并格式化
	 */
	public static String getCurrentDate() {
		Date curDate = new Date(System.currentTimeMillis());
		sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(curDate);
	}
	/*
	 * 由时间戳得到时间的字符串并格式化(返回：年月日)
	 */
	public static String getDateToString(long time) {
		// The argument is in seconds and is scaled to milliseconds, so 86400 becomes 86400000, one
		// day after the epoch.
		Date curDate = new Date(time*1000);
		sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(curDate);
	}
	/*
	 * 由时间戳得到时间的字符串并格式化(返回：月日)
	 */
	public static String getDateToString2(long time) {
		Date curDate = new Date(time*1000);
		sf = new SimpleDateFormat("MM/dd");
		return sf.format(curDate);
	}
	/*
	 * 由字符串得到时间戳
	 */
	public static long getStringToDate(String endDate) {
		sf = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(0);
		try {
			curDate = new Date(sf.parse(endDate).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns milliseconds, unlike the seconds the other methods take; after a parse failure
		// it returns 0.
		return curDate.getTime();
	}
}
