// Stand-in for the host platform, written from the callers.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transactions of the current thread. The stand-in keeps the handles and their listeners; the
 * rows are written at once (there is no undo).
 */
public class TX {

	private static final ThreadLocal<Deque<TXHandle>> handles = ThreadLocal.withInitial(ArrayDeque::new);

	/** Starts a transaction of its own, current until its handle closes. */
	public static TXHandle requiresNew() {
		TXHandle handle = new TXHandle();
		handles.get().push(handle);
		return handle;
	}

	public static TXHandle requiresNew(String name) {
		return requiresNew();
	}

	/** Adds the listener to the current transaction; outside any it is told at once. */
	public static void addCommitListener(CommitListener listener) {
		TXHandle top = handles.get().peek();
		if (top == null) {
			listener.onEnded(false);
		} else {
			top.listeners.add(listener);
		}
	}

	static void pop(TXHandle handle) {
		handles.get().remove(handle);
	}
}
