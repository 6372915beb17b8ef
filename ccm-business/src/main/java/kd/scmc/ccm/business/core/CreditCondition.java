/*
 * Holds a bill strategy's filter condition with its entity key, and resolves once the bill fields
 * that each condition row reads.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 单据策略的过滤条件：单据实体标识和条件（无条件时为 null）。
 */
public class CreditCondition {

	private final String entityKey;
	private final CRCondition condition;
	/** 条件各行读取的字段，首次取用时解析一次 */
	private List<Field> fields;

	public CreditCondition(String entityKey, CRCondition condition) {
		this.entityKey = entityKey;
		this.condition = condition;
	}

	public CRCondition getCondition() {
		return condition;
	}

	/**
	 * @return 条件各行读取的字段（含所在分录），与条件行一一对应；无条件时为空
	 */
	public List<Field> getFields() {
		// Lazily built and then cached; later calls return the same list.
		List<Field> result = fields;
		if (result == null) {
			result = new ArrayList<>();
			if (condition != null && condition.getFilterCondition() != null) {
				for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
					// Kept in the same order as the filter rows, because BillConditionFilter pairs
					// row i with field i by index.
					result.add(MetadataUtils.getField(entityKey, row.getFieldName()));
				}
			}
			fields = result;
		}
		return result;
	}
}
