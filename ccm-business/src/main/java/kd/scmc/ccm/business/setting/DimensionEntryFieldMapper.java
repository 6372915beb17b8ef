/*
 * Loads the dimension once in the constructor and derives every answer from its role list. The
 * list order fixes which role each role0, role1 field stands for. When the dimension is missing,
 * all methods work on an empty list: no field keys, no types, and null base data keys.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * 维度分录字段映射：档案类单据分录按维度角色顺序用 role0、role1… 存角色取值，
 * 本类给出这些字段标识、对应的角色类型和角色的基础资料实体标识。
 */
public class DimensionEntryFieldMapper {

	private final List<Role> roles;

	/**
	 * @param dimensionId 维度ID
	 */
	public DimensionEntryFieldMapper(Object dimensionId) {
		Dimension dimension = new DimensionReader().getDimension(dimensionId);
		this.roles = dimension == null ? new ArrayList<>() : dimension.getRoles();
	}

	/**
	 * @return 每个角色一个的分录字段标识："role0"、"role1"…
	 */
	public List<String> getRoleFieldKeys() {
		List<String> keys = new ArrayList<>(roles.size());
		for (int i = 0; i < roles.size(); i++) {
			keys.add("role" + i);
		}
		return keys;
	}

	/**
	 * @return 按角色顺序的角色类型
	 */
	public List<String> getFieldTypeKeys() {
		List<String> keys = new ArrayList<>(roles.size());
		for (Role role : roles) {
			keys.add(role.getRoleType());
		}
		return keys;
	}

	/**
	 * @return 角色类型对应的基础资料实体标识，维度没有该角色时为 null
	 */
	public String getBaseDataKey(String roleType) {
		for (Role role : roles) {
			// The first role with this type wins, and a null argument never matches.
			if (role.getRoleType().equals(roleType)) {
				return role.getBasedataEntityKey();
			}
		}
		return null;
	}
}
