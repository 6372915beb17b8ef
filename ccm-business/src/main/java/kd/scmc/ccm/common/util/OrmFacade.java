/*
 * Passes reads and saves straight to the platform's business data, query and save services.
 * Callers get one instance as the access point for loading by primary key, by filter or as flat
 * query rows, and for saving.
 */
package kd.scmc.ccm.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ORM 读写门面：信用管理读写实体数据的统一入口
 */
public class OrmFacade {

	/**
	 * 按主键读取单个对象（带缓存），不存在时为 null
	 */
	public DynamicObject loadSingleFromCache(Object pk, String entityKey) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entityKey);
	}

	/**
	 * 按主键批量读取（带缓存），主键 → 对象
	 */
	public Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityKey) {
		return BusinessDataServiceHelper.loadFromCache(pks, entityKey);
	}

	/**
	 * Same as the overload above, but takes an already resolved entity type instead of its key.
	 */
	public Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType entityType) {
		return BusinessDataServiceHelper.loadFromCache(pks, entityType);
	}

	/**
	 * 按条件批量读取完整对象（带缓存），主键 → 对象
	 */
	public Map<Object, DynamicObject> loadFromCache(MainEntityType entityType, QFilter[] filters) {
		// Only ids are loaded for the filters first; the full objects are then fetched through the
		// cache by those keys. The cost is two calls, but cached objects are reused.
		DynamicObject[] rows = BusinessDataServiceHelper.load(entityType.getName(), "id", filters);
		Object[] pks = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			pks[i] = rows[i].getPkValue();
		}
		return BusinessDataServiceHelper.loadFromCache(pks, entityType);
	}

	/**
	 * 按主键批量读取完整对象
	 */
	public DynamicObject[] load(Object[] pks, MainEntityType entityType) {
		return BusinessDataServiceHelper.load(pks, entityType);
	}

	/**
	 * 按条件读取对象，selectors 为要读取的字段
	 */
	public DynamicObject[] load(String entityKey, String selectors, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entityKey, selectors, filters);
	}

	/**
	 * 按条件查询平铺数据
	 */
	public DynamicObjectCollection query(String entityKey, String selectors, QFilter[] filters) {
		// Unlike load, this returns flat rows of the selected fields rather than entity objects.
		return QueryServiceHelper.query(entityKey, selectors, filters);
	}

	/**
	 * 保存对象
	 */
	public Object[] save(Collection<DynamicObject> objects) {
		// The collection is copied into an array because the save service takes an array.
		return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
	}
}
