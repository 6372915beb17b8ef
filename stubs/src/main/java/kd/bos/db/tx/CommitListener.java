// Stand-in for the host platform, written from the callers.
package kd.bos.db.tx;

/** Told when a transaction ends. */
public interface CommitListener {

	void onEnded(boolean rollbacked);
}
