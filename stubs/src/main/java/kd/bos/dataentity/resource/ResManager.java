// Stand-in for the host platform, written from the callers.
package kd.bos.dataentity.resource;

/** Resource texts; the stand-in returns the text it is given. */
public class ResManager {

	/**
	 * The resource id, project and args are ignored; the platform looks the text up by resource
	 * id.
	 */
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}
