// Stand-in for the host platform, written from the callers: removes rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Engine;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return Engine.delete(entityName, filters);
	}

	public static void delete(DynamicObjectType type, Object[] pks) {
		Engine.deleteByIds(type.getName(), pks);
	}
}
