// Stand-in for the host platform, written from the callers.
package kd.bos.util;

/** String tests. */
public class StringUtils {

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
