// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.servicehelper.QueryServiceHelper;

/** The current user: the bos_user row with the smallest id (0 when there is none). */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		// Unlike the platform's logged-in user, this is the smallest bos_user id.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_user", null, "id asc", 1);
		return ids.isEmpty() ? 0L : ((Number) ids.get(0)).longValue();
	}
}
