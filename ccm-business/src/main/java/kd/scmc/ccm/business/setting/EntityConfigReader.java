/*
 * Reads ccm_entityconfig objects by entity key through OrmFacade and turns them into EntityConfig
 * objects. Each field name is resolved against the entity's metadata with MetadataUtils. Blank
 * names give null fields, and role rows with a blank role type or an unresolved field are dropped.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.common.util.MetadataUtils;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 单据注册配置读取器：ccm_entityconfig 的主键就是单据实体标识。
 */
public class EntityConfigReader {

	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * @param entityKey 单据实体标识
	 * @return 该单据的配置，没有注册时为 null
	 */
	public EntityConfig readConfig(String entityKey) {
		// Blank keys return null without reading anything.
		if (StringUtils.isBlank(entityKey)) {
			return null;
		}
		DynamicObject rawConfig = ormFacade.loadSingleFromCache(entityKey, "ccm_entityconfig");
		return rawConfig == null ? null : toConfig(entityKey, rawConfig);
	}

	/**
	 * @param entityKeys 单据实体标识，重复的只读一次
	 * @return 已注册单据的配置，没有注册的单据被跳过
	 */
	public List<EntityConfig> readConfigs(List<String> entityKeys) {
		List<EntityConfig> configs = new ArrayList<>();
		// The linked set drops duplicates but keeps first-seen order, so [a, b, a] reads a, then
		// b.
		for (String entityKey : new LinkedHashSet<>(entityKeys)) {
			EntityConfig config = readConfig(entityKey);
			if (config != null) {
				configs.add(config);
			}
		}
		return configs;
	}

	private EntityConfig toConfig(String entityKey, DynamicObject rawConfig) {
		EntityConfig config = new EntityConfig();
		config.setEntityKey(entityKey);
		config.setOrgField(toField(entityKey, rawConfig.getString("orgfield")));
		config.setCurrencyField(toField(entityKey, rawConfig.getString("currencyfield")));
		for (DynamicObject row : rawConfig.getDynamicObjectCollection("roleentry")) {
			Field field = toField(entityKey, row.getString("field"));
			if (StringUtils.isNotBlank(row.getString("roletype")) && field != null) {
				// A repeated role type overwrites the earlier mapping, so the last row for that
				// type wins.
				config.getCreditRolesKeyMap().put(row.getString("roletype"), field);
			}
		}
		for (DynamicObject row : rawConfig.getDynamicObjectCollection("selectors")) {
			if (StringUtils.isNotBlank(row.getString("field"))) {
				config.getSelectors().add(row.getString("field"));
			}
		}
		return config;
	}

	private Field toField(String entityKey, String fieldName) {
		// The trimmed name is resolved against entityKey, the document's own entity.
		return StringUtils.isBlank(fieldName) ? null : MetadataUtils.getField(entityKey, fieldName.trim());
	}
}
