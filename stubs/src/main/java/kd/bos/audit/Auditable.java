// Stand-in for the host platform, written from the callers.
package kd.bos.audit;

/** A timed section; closing it ends the section. */
public interface Auditable extends AutoCloseable {

	@Override
	void close();
}
