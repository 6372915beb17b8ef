/*
 * Holds one recalculation strategy of a credit scheme: the entity whose documents are read, that
 * entity's registration config, the plugin settings, and the expressions. The expressions list has
 * no setter, so callers fill it through the list that getExpressions returns.
 */
package kd.scmc.ccm.business.recalculate;

import java.util.LinkedList;
import java.util.List;

import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 重算策略：单据策略“重算配置”分录给出的取数单据、过滤条件和取值公式
 */
public class RecalculateStrategy {

	/** 重算取数单据标识 */
	private String entityKey;
	/** 每行重算配置一条表达式：方向、过滤条件、取值公式 */
	private List<Expression> expressions = new LinkedList<>();
	/** 重算插件类型及插件名 */
	private String pluginType;
	private String pluginName;
	/** 取数单据的单据注册配置 */
	private EntityConfig config;

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	/**
	 * Returns the backing list itself, so entries the caller adds change this strategy.
	 */
	public List<Expression> getExpressions() {
		return expressions;
	}

	public String getPluginType() {
		return pluginType;
	}

	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public EntityConfig getConfig() {
		return config;
	}

	public void setConfig(EntityConfig config) {
		this.config = config;
	}
}
