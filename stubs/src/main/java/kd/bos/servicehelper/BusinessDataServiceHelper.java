// Stand-in for the host platform, written from the callers: loads whole objects (all fields,
// entries, references loaded on demand); the selectors are not needed and the "cache" forms
// just load.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Engine;

public class BusinessDataServiceHelper {

	/**
	 * selectProperties is ignored here and every field is loaded, whereas the platform loads only
	 * the listed fields.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return Engine.load(entityName, filters, null);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return Engine.loadByIds(type.getName(), pks);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Engine.loadById(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return Engine.loadById(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		DynamicObject[] objs = Engine.load(entityName, filters, null);
		return objs.length == 0 ? null : objs[0];
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingleFromCache(entityName, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return toMap(Engine.loadByIds(entityName, pks));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return toMap(Engine.loadByIds(type.getName(), pks));
	}

	private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}
