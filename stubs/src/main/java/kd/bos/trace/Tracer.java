// Stand-in for the host platform, written from the callers.
package kd.bos.trace;

/** Creates trace spans. */
public class Tracer {

	public static TraceSpan create(String type, String name) {
		return new TraceSpan();
	}
}
