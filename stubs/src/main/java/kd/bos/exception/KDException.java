// Stand-in for the host platform, written from the callers.
package kd.bos.exception;

/** Runtime error of the platform. */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(String message, Throwable cause) {
		super(message, cause);
	}
}
