/*
 * Computes day boundaries with a default-zone Calendar and whole calendar-day differences with
 * java.time in the system zone.
 */
package kd.scmc.ccm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * @return 当天 00:00:00.000
	 */
	public static Date getStartOfDay(Date date) {
		// Calendar.getInstance uses the default zone, so the boundary is midnight in that zone;
		// the input Date is left unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * @return 当天 23:59:59.999
	 */
	public static Date getEndOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * 两个日期之间相差的整天数（按日历日，不看时分秒），end 在 begin 之前时为负。例如三天前到今天为 3。
	 */
	public static int getDiffDays(Date begin, Date end) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate from = begin.toInstant().atZone(zone).toLocalDate();
		LocalDate to = end.toInstant().atZone(zone).toLocalDate();
		// DAYS.between counts calendar dates: 23:00 one day to 01:00 the next gives 1, while 00:00
		// to 23:59 of the same day gives 0.
		return (int) ChronoUnit.DAYS.between(from, to);
	}
}
