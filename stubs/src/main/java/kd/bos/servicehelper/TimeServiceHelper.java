// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper;

import java.util.Date;

/** Server time. */
public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}

	public static String getDateTimeFormatString() {
		return "yyyy-MM-dd HH:mm:ss";
	}
}
