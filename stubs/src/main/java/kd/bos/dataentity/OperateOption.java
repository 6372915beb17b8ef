// Stand-in for the host platform, written from the callers.
package kd.bos.dataentity;

/** Options of an operation call; the stand-in reads none. */
public class OperateOption {

	public static OperateOption create() {
		return new OperateOption();
	}
}
