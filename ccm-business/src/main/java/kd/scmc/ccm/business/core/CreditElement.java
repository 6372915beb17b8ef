/*
 * Identifies a credit element by its key alone, with fixed instances for organisation and currency
 * and one per role type.
 */
package kd.scmc.ccm.business.core;

import java.util.Objects;

/**
 * 信用要素：单据配置中映射到单据字段的要素。组织、币别各一个，维度的每种角色类型各一个（要素标识即角色类型）。
 */
public class CreditElement {

	public static final CreditElement ELEMENT_ORG = new CreditElement("$ORG");
	public static final CreditElement ELEMENT_CURRENCY = new CreditElement("$CURRENCY");

	private final String key;

	public CreditElement(String key) {
		this.key = key;
	}

	/**
	 * @return 要素标识；角色要素为角色类型，如 "CUSTOMER"
	 */
	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the key, so a Role's freshly created element equals any other
		// element with the same key.
		return obj instanceof CreditElement && Objects.equals(key, ((CreditElement) obj).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
