// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Organisation functions, read from bos_org rows. */
public class OrgUnitServiceHelper {

	/** Function "10" (accounting) holds when the org's isaccounting is true; no other is known. */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		// Only "10" is checked here; the platform checks any function.
		if (orgId == null || !"10".equals(orgFunction)) {
			return false;
		}
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "isaccounting", new QFilter[] { new QFilter("id", "=", orgId) });
		return org != null && org.getBoolean("isaccounting");
	}
}
