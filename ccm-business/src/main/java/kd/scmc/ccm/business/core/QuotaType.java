/*
 * Wraps a quota type code; the factories choose loaders and checkers by this string.
 */
package kd.scmc.ccm.business.core;

/**
 * 额度类型：amount、days、qty、overdueamt、privilegeamt、privilegeday。
 */
public class QuotaType {

	private final String quotaType;

	public QuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public String getQuotaType() {
		return quotaType;
	}

	@Override
	public String toString() {
		return quotaType;
	}
}
