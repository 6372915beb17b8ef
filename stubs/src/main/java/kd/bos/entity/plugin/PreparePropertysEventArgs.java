// Stand-in for the host platform, written from the callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Fields a plug-in asks to be loaded; the stand-in loads whole bills anyway. */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
