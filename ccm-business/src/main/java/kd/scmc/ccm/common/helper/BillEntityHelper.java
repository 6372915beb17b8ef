/*
 * Builds the names of the numbered role fields and their type fields by appending the indexes 0 to
 * 8 to a prefix. Each call returns a new mutable list in index order.
 */
package kd.scmc.ccm.common.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 信用档案类单据分录的角色字段：role0…role8 及其基础资料类型字段 roletype0…roletype8
 */
public class BillEntityHelper {

	/** 角色字段个数 */
	private static final int ROLE_COUNT = 9;

	/**
	 * 全部角色字段：role0…role8
	 */
	public static List<String> getAllRoleFields() {
		return fields("role");
	}

	/**
	 * 全部角色类型字段：roletype0…roletype8
	 */
	public static List<String> getAllRoleTypeFields() {
		return fields("roletype");
	}

	private static List<String> fields(String prefix) {
		List<String> keys = new ArrayList<>(ROLE_COUNT);
		for (int i = 0; i < ROLE_COUNT; i++) {
			keys.add(prefix + i);
		}
		return keys;
	}
}
