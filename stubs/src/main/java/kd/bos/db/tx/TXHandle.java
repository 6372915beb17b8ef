// Stand-in for the host platform, written from the callers.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction handle. When it closes, the commit listeners added while it was the current
 * transaction are told whether it was marked for rollback.
 */
public class TXHandle implements AutoCloseable {

	final List<CommitListener> listeners = new ArrayList<>();
	private boolean rollback;
	private boolean closed;

	TXHandle() {
	}

	public void markRollback() {
		rollback = true;
	}

	public void commit() {
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		TX.pop(this);
		for (CommitListener listener : listeners) {
			listener.onEnded(rollback);
		}
	}
}
