// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** The current user. */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
