// Stand-in for the host platform, written from the callers.
package kd.bos.exception;

/** Business error shown to the user. */
public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
