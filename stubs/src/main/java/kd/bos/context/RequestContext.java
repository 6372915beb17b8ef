// Stand-in for the host platform, written from the callers.
package kd.bos.context;

import java.util.List;
import java.util.UUID;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current request: user and trace id. One per process in the stand-in; the user is the one
 * set, else the bos_user row with the smallest id (0 when there is none).
 */
public class RequestContext {

	private static final RequestContext current = new RequestContext();

	private final String traceId = UUID.randomUUID().toString().replace("-", "");
	private long currUserId;

	public static RequestContext get() {
		return current;
	}

	public String getTraceId() {
		return traceId;
	}

	public long getCurrUserId() {
		if (currUserId == 0) {
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_user", null, "id asc", 1);
			return ids.isEmpty() ? 0L : ((Number) ids.get(0)).longValue();
		}
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
