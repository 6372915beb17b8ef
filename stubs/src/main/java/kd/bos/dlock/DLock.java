// Stand-in for the host platform, written from the callers.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/** A named lock; the stand-in keeps an in-process table of held keys. */
public class DLock {

	private static final Map<String, DLock> held = new HashMap<>();

	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** True when the key was free or is already held by this lock. */
	public boolean tryLock() {
		synchronized (held) {
			DLock owner = held.get(key);
			if (owner != null && owner != this) {
				return false;
			}
			held.put(key, this);
			return true;
		}
	}

	public void unlock() {
		synchronized (held) {
			held.remove(key, this);
		}
	}

	/** Frees the keys whoever holds them. */
	public static void forceUnlock(String... keys) {
		synchronized (held) {
			for (String key : keys) {
				held.remove(key);
			}
		}
	}
}
