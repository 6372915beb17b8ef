// Stand-in for the host platform, written from the callers.
package kd.bos.logging;

/** Logger; "{}" in a message is replaced by the next argument. */
public interface Log {

	void info(String message, Object... args);

	void error(String message, Object... args);
}
