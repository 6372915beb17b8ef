// Stand-in for the host platform, written from the callers.
package kd.bos.context;

import java.util.UUID;

/** The current request; one per process in the stand-in. */
public class RequestContext {

	private static final RequestContext current = new RequestContext();

	private final String traceId = UUID.randomUUID().toString().replace("-", "");

	public static RequestContext get() {
		return current;
	}

	public String getTraceId() {
		return traceId;
	}
}
