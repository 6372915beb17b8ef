/*
 * Reads one parameter of the ccm application from the system parameter table by app and key.
 * Boolean text is turned into a Boolean before it is returned.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 信用管理（应用 ccm）系统参数读取
 */
public class SysParamHelper {

	private static final String APP = "ccm";

	/**
	 * 读取信用管理的系统参数，如 "iswritelog"（是否写信控日志）、"loglevel"（日志级别）。
	 * 参数值 "true"/"false" 返回 Boolean，其余返回文本；未设置时为 null。
	 */
	public static Object getCCMSysParam(String key) {
		QFilter filter = new QFilter("app", "=", APP).and(new QFilter("key", "=", key));
		DynamicObject param = QueryServiceHelper.queryOne("bos_sysparam", "value", new QFilter[] { filter });
		if (param == null) {
			return null;
		}
		String value = param.getString("value");
		// Case is ignored here, so "TRUE" also yields Boolean.TRUE; any other value is returned as
		// the string itself.
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.valueOf(value);
		}
		return value;
	}
}
