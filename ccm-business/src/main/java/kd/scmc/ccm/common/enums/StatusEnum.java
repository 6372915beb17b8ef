/*
 * Maps the audited data state to its stored code text, which getValue returns for use in queries
 * and comparisons.
 */
package kd.scmc.ccm.common.enums;

/**
 * 数据状态
 */
public enum StatusEnum {
	/** 已审核 */
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
