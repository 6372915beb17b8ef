/*
 * Answers which field of a registered document holds a given credit element. Organization and
 * currency have dedicated fields; every other element is looked up by its key among the role-type
 * mappings. EntityConfigReader fills it through the setters and through the live map and list
 * returned by the getters.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Field;

/**
 * 单据注册配置：一种单据的组织字段、币别字段、各角色类型映射的字段和取数字段（selectors），读自 ccm_entityconfig。
 */
public class EntityConfig {

	private String entityKey;
	private Field orgField;
	private Field currencyField;
	/** 角色类型 → 字段 */
	private Map<String, Field> creditRolesKeyMap = new LinkedHashMap<>();
	/**
	 * Filled by EntityConfigReader through getSelectors, which skips blank entries.
	 */
	private List<String> selectors = new ArrayList<>();

	/**
	 * @return 信用要素映射的字段：组织、币别或角色类型的字段，没有映射时为 null
	 */
	public Field getField(CreditElement element) {
		if (CreditElement.ELEMENT_ORG.equals(element)) {
			return orgField;
		}
		if (CreditElement.ELEMENT_CURRENCY.equals(element)) {
			return currencyField;
		}
		// Elements other than org and currency are matched by their key, so that key must equal
		// the role type used when the config was read.
		return creditRolesKeyMap.get(element.getKey());
	}

	/**
	 * @return 角色类型映射的字段，没有映射时为 null
	 */
	public Field getRoleField(String roleType) {
		return creditRolesKeyMap.get(roleType);
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public Field getOrgField() {
		return orgField;
	}

	public void setOrgField(Field orgField) {
		this.orgField = orgField;
	}

	public Field getCurrencyField() {
		return currencyField;
	}

	public void setCurrencyField(Field currencyField) {
		this.currencyField = currencyField;
	}

	public Map<String, Field> getCreditRolesKeyMap() {
		return creditRolesKeyMap;
	}

	/**
	 * @return 取数字段标识
	 */
	public List<String> getSelectors() {
		return selectors;
	}
}
