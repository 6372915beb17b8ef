// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Coding rules, read from bos_coderule rows (entity, prefix, length, serial = last number given). */
public class CodeRuleServiceHelper {

	/**
	 * The next number of the entity's rule: prefix + (serial + 1) padded with zeros to length;
	 * the rule keeps the new serial. Null when the entity has no rule.
	 */
	public static String getNumber(String entityKey, DynamicObject dataEntity, String orgId) {
		// Unlike the platform's coding rules, this stub ignores dataEntity and orgId.
		DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "entity,prefix,length,serial",
				new QFilter[] { new QFilter("entity", "=", entityKey) });
		if (rules.length == 0) {
			return null;
		}
		DynamicObject rule = rules[0];
		long serial = rule.getLong("serial") + 1;
		rule.set("serial", serial);
		SaveServiceHelper.save(new DynamicObject[] { rule });
		String digits = String.valueOf(serial);
		StringBuilder number = new StringBuilder(rule.getString("prefix"));
		for (int i = digits.length(); i < rule.getInt("length"); i++) {
			number.append('0');
		}
		return number.append(digits).toString();
	}
}
