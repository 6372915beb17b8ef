// Stand-in for the host platform, written from the callers: new ids from one sequence.
package kd.bos.servicehelper;

import kd.bos.standin.Engine;

public class DBServiceHelper {

	public static long[] genLongIds(String tableName, int count) {
		return Engine.genLongIds(count);
	}
}
