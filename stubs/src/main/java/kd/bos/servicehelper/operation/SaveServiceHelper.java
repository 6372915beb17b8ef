// Stand-in for the host platform, written from the callers: stores objects (insert or update);
// an object or entry row without an id gets one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Engine;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		return Engine.save(dataEntities);
	}
}
