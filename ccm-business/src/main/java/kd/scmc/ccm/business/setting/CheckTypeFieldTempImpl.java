/*
 * Static, read-only table built once at class load; getFieldKey looks up one code and getFieldKeys
 * lists every mapped field.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 校验方案编码 -> 信用档案变更单分录的额度字段
 */
public class CheckTypeFieldTempImpl implements FieldMapper {

	/**
	 * A linked map so getFieldKeys lists fields in insertion order: amount, days, quantity,
	 * overdue amount.
	 */
	private static final Map<String, String> FIELDS = new LinkedHashMap<>(8);

	static {
		// 金额
		FIELDS.put("KZFW001", "quota_amount");
		// 超期天数
		FIELDS.put("KZFW002", "quota_days");
		// 数量
		FIELDS.put("KZFW003", "quota_qty");
		// 超期金额
		FIELDS.put("KZFW006", "quota_overdueamt");
	}

	/**
	 * 校验方案编码对应的额度字段；未知编码返回null
	 */
	public String getFieldKey(String checkTypeNumber) {
		return FIELDS.get(checkTypeNumber);
	}

	@Override
	public List<String> getFieldKeys() {
		return new ArrayList<>(FIELDS.values());
	}
}
