// Stand-in for the host platform, written from the callers: flat queries. A row's properties are
// the selector names or aliases ("a.b as x", "'' as x", "1 as x"); selecting entry fields gives
// one row per entry row.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Engine;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Engine.query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return Engine.query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Engine.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return Engine.queryDataSet(entityName, selectFields, filters, orderBys);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
		return Engine.queryPrimaryKeys(entityName, filters, orderBys, limit);
	}
}
