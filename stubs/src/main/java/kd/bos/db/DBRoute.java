// Stand-in for the host platform, written from the callers: names a database; the stand-in has
// one H2 database only.
package kd.bos.db;

public class DBRoute {

	public static DBRoute of(String routeKey) {
		return new DBRoute();
	}
}
