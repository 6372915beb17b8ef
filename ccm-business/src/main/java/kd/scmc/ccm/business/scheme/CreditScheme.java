/*
 * In-memory credit scheme that answers per-document questions during credit control. The context's
 * entity key selects the first matching BillStrategy. From that strategy come the value rules, the
 * registration EntityConfig, value getters for credit elements, and a plugin instance. Plugins are
 * created once per entity key and kept in the plugins map for the life of this object, so every
 * later call for that key shares the same instance.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.ConstValueGettter;
import kd.scmc.ccm.business.valuegetter.ValueGetter;

/**
 * 信控方案：SchemeReader 从 ccm_scheme 读出的维度、额度类型、币别、单据策略和重算策略。
 */
public class CreditScheme {

	/** 方案原始数据 */
	private DynamicObject rawScheme;
	private long id;
	private String number;
	private String name;
	/** 方案币别金额精度，方案没有币别时为 10 */
	private int currencyPrecision = 10;
	private long currency;
	private boolean singleCurrencyControl;
	private long exchangeRateTable;
	private String validity;
	private boolean reverseForAllBS;
	private Dimension dimension;
	private QuotaType quotaType;
	/**
	 * Searched in order by getBillStrategy, so when two strategies share an entity key only the
	 * first is ever used.
	 */
	private List<BillStrategy> billStrategies = new ArrayList<>();
	private List<RecalculateStrategy> recalculateStrategies = new ArrayList<>();
	private boolean globalScheme;
	private List<Long> orgScopes = new ArrayList<>();
	/** 单据实体标识 → 单据策略插件 */
	private Map<String, ICreditPlugin> plugins = new HashMap<>();

	/**
	 * @return 该单据实体的第一个单据策略，没有时为 null
	 */
	public BillStrategy getBillStrategy(String entityKey) {
		// A null entityKey never matches, so the result is null even if a strategy has no entity
		// key.
		for (BillStrategy billStrategy : billStrategies) {
			if (entityKey != null && entityKey.equals(billStrategy.getEntityKey())) {
				return billStrategy;
			}
		}
		return null;
	}

	/**
	 * @return 上下文单据的单据策略的取值规则，没有单据策略时为空
	 */
	public List<Expression> getExpressions(CreditContext context) {
		BillStrategy billStrategy = getBillStrategy(context.getEntityKey());
		// Returns the strategy's own list, not a copy.
		return billStrategy == null ? Collections.emptyList() : billStrategy.getExpressions();
	}

	/**
	 * @return 上下文单据的单据注册配置，没有时为 null
	 */
	public EntityConfig getEntityConfig(CreditContext context) {
		BillStrategy billStrategy = getBillStrategy(context.getEntityKey());
		return billStrategy == null ? null : billStrategy.getConfig();
	}

	/**
	 * 信用要素的取值器：读出单据配置为该要素映射的字段值。字段在分录上时应传入分录行，否则传入单据。
	 */
	public ValueGetter getValueGetter(CreditContext context, CreditElement element) {
		EntityConfig config = getEntityConfig(context);
		// A missing config and an unmapped element both lead to a constant getter that yields null
		// for any object.
		Field field = config == null ? null : config.getField(element);
		if (field == null) {
			return new ConstValueGettter(null);
		}
		// Reads by field key alone through obj.get, with no conversion of the value.
		return obj -> obj.get(field.getKey());
	}

	/**
	 * 单据策略插件：单据策略的插件（plugin）配置了类名时为该类的实例，否则为匹配所有单据和分录行、
	 * 由门面完成各步骤的默认插件。plugintype 为插件类型，只支持 Java 类。
	 */
	public ICreditPlugin getPlugin(CreditContext context) {
		String entityKey = context.getEntityKey();
		// A null entity key is also a valid HashMap key; getBillStrategy finds nothing for it, so
		// DEFAULT gets cached under null.
		ICreditPlugin plugin = plugins.get(entityKey);
		if (plugin == null) {
			BillStrategy billStrategy = getBillStrategy(entityKey);
			// DEFAULT is set first, so that a strategy without a plugin name, or no strategy at
			// all, also caches DEFAULT and later calls skip the lookup.
			plugin = ICreditPlugin.DEFAULT;
			if (billStrategy != null && StringUtils.isNotBlank(billStrategy.getPluginName())) {
				String className = billStrategy.getPluginName().trim();
				try {
					// The class needs an accessible no-argument constructor. A missing class, a
					// failing constructor and a class that is not an ICreditPlugin all end in the
					// business exception below.
					plugin = (ICreditPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					// The exception is passed as the second format argument, so the message shows
					// its toString. Nothing is cached on failure, so the next call tries again.
					throw new KDBizException(String.format(ResManager.loadKDString("信用管理：单据策略插件“%1$s”无法创建：%2$s",
							"CreditScheme_0", "scmc-ccm-business"), className, e));
				}
			}
			plugins.put(entityKey, plugin);
		}
		return plugin;
	}

	public DynamicObject getRawScheme() {
		return rawScheme;
	}

	public void setRawScheme(DynamicObject rawScheme) {
		this.rawScheme = rawScheme;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCurrencyPrecision() {
		return currencyPrecision;
	}

	public void setCurrencyPrecision(int currencyPrecision) {
		this.currencyPrecision = currencyPrecision;
	}

	public long getCurrency() {
		return currency;
	}

	public void setCurrency(long currency) {
		this.currency = currency;
	}

	public boolean isSingleCurrencyControl() {
		return singleCurrencyControl;
	}

	public void setSingleCurrencyControl(boolean singleCurrencyControl) {
		this.singleCurrencyControl = singleCurrencyControl;
	}

	public long getExchangeRateTable() {
		return exchangeRateTable;
	}

	public void setExchangeRateTable(long exchangeRateTable) {
		this.exchangeRateTable = exchangeRateTable;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public boolean isReverseForAllBS() {
		return reverseForAllBS;
	}

	public void setReverseForAllBS(boolean reverseForAllBS) {
		this.reverseForAllBS = reverseForAllBS;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public QuotaType getQuotaType() {
		return quotaType;
	}

	public void setQuotaType(QuotaType quotaType) {
		this.quotaType = quotaType;
	}

	public List<BillStrategy> getBillStrategies() {
		return billStrategies;
	}

	/**
	 * No setter; readers fill the list through this getter.
	 */
	public List<RecalculateStrategy> getRecalculateStrategies() {
		return recalculateStrategies;
	}

	public boolean isGlobalScheme() {
		return globalScheme;
	}

	public void setGlobalScheme(boolean globalScheme) {
		this.globalScheme = globalScheme;
	}

	public List<Long> getOrgScopes() {
		return orgScopes;
	}

	public void setOrgScopes(List<Long> orgScopes) {
		this.orgScopes = orgScopes;
	}

	@Override
	public String toString() {
		// Shows only id, number, name and quota type; the lists and the raw object are left out.
		return "CreditScheme{id=" + id + ", number=" + number + ", name=" + name + ", quotaType=" + quotaType + "}";
	}
}
