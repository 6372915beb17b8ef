// Stand-in for the host platform, written from the callers.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Thread pools; the stand-in runs each task at once on the calling thread. */
public class ThreadPools {

	private static final Log log = LogFactory.getLog(ThreadPools.class);

	public static void executeOnce(String name, Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			log.error("task " + name + " failed: {}", e.toString(), e);
		}
	}
}
