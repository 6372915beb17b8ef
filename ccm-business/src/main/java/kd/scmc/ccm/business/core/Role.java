/*
 * Represents a role in a dimension. Identity is the role type code, so roles work as map keys in
 * DimensionValue, and each role maps to a credit element with the same key.
 */
package kd.scmc.ccm.business.core;

import java.util.Objects;

/**
 * 信控维度中的角色。角色编码即角色类型（"CUSTOMER"、"CUSUNICODE"、"MATERIAL"…），相等性只看角色类型，可作 Map 的键。
 */
public class Role {

	private final String roleType;
	private String roleName;
	private String basedataEntityKey;
	private boolean isControled;

	/**
	 * The constructor argument becomes the role type, which is the only field that takes part in
	 * equality.
	 */
	public Role(String number) {
		this.roleType = number;
	}

	public String getRoleType() {
		return roleType;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * @return 角色取值的基础资料实体标识，如 "bd_customer"
	 */
	public String getBasedataEntityKey() {
		return basedataEntityKey;
	}

	public void setBasedataEntityKey(String basedataEntityKey) {
		this.basedataEntityKey = basedataEntityKey;
	}

	public void setIsControled(boolean isControled) {
		this.isControled = isControled;
	}

	/**
	 * @return 单据配置为该角色映射字段时所用的信用要素
	 */
	public CreditElement getElement() {
		// A new element is created on each call, but it equals CreditElement instances with the
		// same key, so it can serve as a map key.
		return new CreditElement(roleType);
	}

	@Override
	public boolean equals(Object obj) {
		// The name, basedata entity and control flag are ignored, so two roles that differ only in
		// those count as the same key.
		return obj instanceof Role && Objects.equals(roleType, ((Role) obj).roleType);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(roleType);
	}

	@Override
	public String toString() {
		return roleType;
	}
}
