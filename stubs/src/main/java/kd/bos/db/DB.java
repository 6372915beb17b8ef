// Stand-in for the host platform, written from the callers: runs SQL on the stand-in's H2
// database, where entity tables have columns F + field name in capitals.
package kd.bos.db;

import kd.bos.standin.Engine;

public class DB {

	/**
	 * The route is ignored and true always returned; the platform runs the SQL on the routed
	 * database.
	 */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Engine.execute(sql, params);
		return true;
	}
}
