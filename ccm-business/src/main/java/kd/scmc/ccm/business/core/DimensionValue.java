/*
 * Maps each role of a dimension to a value and converts between that map and the hyphen-joined
 * text stored on archives and journals. Basedata objects are stored as primary keys.
 */
package kd.scmc.ccm.business.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度值：维度下每个角色的取值（基础资料ID）。文本形式为各角色取值按角色顺序用“-”连接，
 * 与信用档案 ccm_archive.dimensionvalue 相同，空值记为 0，例如 "100001-0-200003"。
 */
public class DimensionValue {

	private Dimension dimension;
	private Map<Role, Object> valueMap = new HashMap<>();

	public DimensionValue(Dimension dimension) {
		this.dimension = dimension;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public Map<Role, Object> getValueMap() {
		return valueMap;
	}

	public Object getValue(Role role) {
		return valueMap.get(role);
	}

	/**
	 * 设置角色取值；基础资料对象取其主键
	 */
	public void putValue(Role role, Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		valueMap.put(role, value);
	}

	/**
	 * @return 各角色取值按角色顺序用“-”连接的文本
	 */
	public String getValue() {
		StringBuilder text = new StringBuilder();
		for (Role role : dimension.getRoles()) {
			if (text.length() > 0) {
				text.append('-');
			}
			Object value = valueMap.get(role);
			// Roles follow the dimension's order, so the same map always gives the same text; a
			// missing value prints as "0".
			text.append(value == null ? "0" : String.valueOf(value));
		}
		return text.toString();
	}

	/**
	 * 由“-”连接的文本解析回各角色取值，数字部分解析为 Long
	 */
	public void setValue(String value) {
		valueMap.clear();
		List<Role> roles = dimension.getRoles();
		// The -1 limit keeps trailing empty parts. For example, "100001-0-200003" gives 100001L,
		// 0L and 200003L, so a "0" comes back as 0L rather than as no value.
		String[] parts = value == null ? new String[0] : value.split("-", -1);
		// Extra parts past the role count are ignored, and roles with no part are left out of the
		// map.
		for (int i = 0; i < roles.size() && i < parts.length; i++) {
			String part = parts[i].trim();
			// Parts that are not all digits, including empty ones, are kept as trimmed strings.
			valueMap.put(roles.get(i), part.matches("\\d+") ? Long.valueOf(part) : part);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DimensionValue)) {
			return false;
		}
		DimensionValue other = (DimensionValue) obj;
		// Two values are equal when their dimension ids and text forms match, so 0L and a missing
		// value are equal; hashCode uses the same text.
		return Objects.equals(dimension, other.dimension) && getValue().equals(other.getValue());
	}

	@Override
	public int hashCode() {
		return getValue().hashCode();
	}
}
