/*
 * Maps the usable state to its stored code text, which getValue returns for use in queries and
 * comparisons.
 */
package kd.scmc.ccm.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
	/** 可用 */
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
