// Stand-in for the host platform, written from the callers.
package kd.bos.trace;

/** A trace span; the stand-in records nothing. */
public class TraceSpan implements AutoCloseable {

	@Override
	public void close() {
	}
}
