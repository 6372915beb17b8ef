/*
 * Each bill is filtered through the scheme's plugin and then either treated as one header-level
 * journal or split into one journal per entry row. Which case applies depends on whether any
 * configured field lives on an entry. Within each bill or row, the first expression whose filter
 * matches decides the quota getter and the direction. createJournal then resolves the org,
 * dimension value and amount, converting money quotas through the exchange-rate loader. groupBy
 * merges the results and rounds them. Only the list overload of buildJournals refreshes the target
 * precision and groups; a missing rate throws KDBizException and aborts the whole build.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;
import kd.scmc.ccm.business.valuegetter.ValueGetter;
import kd.scmc.ccm.common.helper.CacheableExchangeRateLoader;
import kd.scmc.ccm.common.util.CompositeKey;

/**
 * Turns matched bills or entry rows into credit journals. Amounts are converted into the scheme
 * currency, and rows sharing org, dimension value, source currency, quota type, rate and
 * direction are merged. The currency cache and rate date live as long as the instance.
 */
public class RuleBasedJournalBuilder implements JournalBuilder {
	private CreditScheme scheme;
	private CreditContext context;
	private CacheableExchangeRateLoader rateLoader = new CacheableExchangeRateLoader();
	private DimensionValueGetter dimensionValueGetter;
	/**
	 * Fixed when the instance is created, so every rate lookup uses that same moment no matter how
	 * long the builder lives.
	 */
	private Date rateDate = new Date();
	/**
	 * Stays 10 until the list overload of buildJournals copies the scheme's currency precision
	 * into it.
	 */
	private int targetAmtprecision = 10;
	//缓存币别对象
	private Map<Long,DynamicObject> currencyMap = new HashMap<>(16);

	public RuleBasedJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
		this.dimensionValueGetter = new DimensionValueGetter(scheme, context);
	}

	/**
	 * Returns one group per bill, in input order, including groups with no journals.
	 */
	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		this.targetAmtprecision = this.scheme.getCurrencyPrecision();
		List<JournalGroup> journalGroups = new LinkedList<>();
		for (DynamicObject bill : bills) {
			JournalGroup journalGroup = buildJournals(bill);
			groupBy(journalGroup);
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}

	/**
	 * Called on its own, this neither refreshes targetAmtprecision nor merges journals. Amounts
	 * are then rounded to whatever precision the last list call left, or 10.
	 */
	public JournalGroup buildJournals(DynamicObject bill) {
		JournalGroup journalGroup = new JournalGroup();
		journalGroup.setScheme(this.scheme);
		journalGroup.setBillNo(bill.getString("billno"));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(this.context.getEntityKey());
		List<Journal> journals = new ArrayList<>();
		journalGroup.setJournals(journals);

		ICreditPlugin plugin = this.scheme.getPlugin(this.context);
		// A bill the plugin rejects still yields a group, but an empty one, never null.
		if (!plugin.isBillMatch(bill)) {
			Monitor.getDebugDetail(this.scheme).info(getClass(), "isBillMatch()=false");
			return journalGroup;
		}
		EntityConfig config = this.scheme.getEntityConfig(this.context);
		String entryKey = getEntryKey(config);
		// With no entry key at most one journal comes from the bill. Otherwise each matching row
		// can add one.
		if (entryKey == null) {
			Expression expression = matchExpressionByBill(bill);
			if (expression != null) {
				// createJournal returns null for a zero money quota, so no journal is added.
				Journal journal = createJournal(bill, null, expression);
				if (journal != null) {
					journals.add(journal);
				}
			}
		} else {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
			for (DynamicObject row : entry) {
				if (!plugin.isRowMatch(row)) {
					Monitor.getDebugDetail(this.scheme).info(getClass(), new Object[] { "EntryID=", row.getString("id"),
							":isEntryMatch()=false" });
				} else {
					Expression expression = matchExpressionByRow(row);
					if (expression != null) {
						Journal journal = createJournal(bill, row, expression);
						if (journal != null) {
							journals.add(journal);
						}
					}
				}
			}
		}
		return journalGroup;
	}

	/**
	 * Row is null in header mode. Every value is then read from the bill, which works because
	 * getEntryKey found no field on an entry.
	 */
	private Journal createJournal(DynamicObject bill, DynamicObject row, Expression expression) {
		EntityConfig entityConfig = this.scheme.getEntityConfig(this.context);
		Journal journal = new Journal();
		journal.setMainBillId(bill.getLong("id"));
		journal.setMainEntityKey(this.context.getEntityKey());
		journal.setScheme(this.scheme);
		journal.setBillNo(bill.getString("billno"));
		journal.setBillId(bill.getLong("id"));
		journal.setAction(this.context.getCreditAction());
		journal.setDirection(expression.getDirection().name());
		journal.setOp(this.context.getOperateKey());
		journal.setEntityKey(bill.getDataEntityType().getName());
		if (row != null) {
			journal.setEntryKey(row.getDataEntityType().getName());
			journal.setEntryId(row.getLong("id"));
		}

		Field orgField = entityConfig.getOrgField();
		// A base data object contributes its id; any other value is cast to Long.
		Object orgObj = getValue(bill, row, orgField, getValueGetter(this.scheme, CreditElement.ELEMENT_ORG));
		if ((orgObj instanceof DynamicObject)) {
			journal.setOrg(((DynamicObject) orgObj).getLong("id"));
		} else {
			journal.setOrg((Long) orgObj);
		}

		QuotaType quotaType = this.scheme.getQuotaType();
		ValueGetter quotaValueGetter = expression.getValueGetter();

		journal.setQuotaType(quotaType.getQuotaType());

		BigDecimal originalQuota = BigDecimal.ZERO;
		// The quota getter comes from the matched expression, not from the entity config, so
		// different rows can read different amount fields.
		if (row != null) {
			originalQuota = (BigDecimal) quotaValueGetter.get(row);
		} else {
			originalQuota = (BigDecimal) quotaValueGetter.get(bill);
		}

		DimensionValue dimensionValue = null;
		if (row != null) {
			dimensionValue = (DimensionValue) this.dimensionValueGetter.get(row);
		} else {
			dimensionValue = (DimensionValue) this.dimensionValueGetter.get(bill);
		}
		journal.setDimensionValue(dimensionValue);
		journal.setOriginalAmount(originalQuota);

		if (("amount".equals(quotaType.getQuotaType()))
				|| ("privilegeamt".equals(quotaType.getQuotaType()))) {

			// 额度为零时不生成流水
			if (originalQuota.compareTo(BigDecimal.ZERO) == 0) {
				return null;
			}

			// The currency follows the same rule as the org: either an object's id or a Long.
			Field currencyField = entityConfig.getCurrencyField();
			ValueGetter currencyValueGetter = getValueGetter(this.scheme, CreditElement.ELEMENT_CURRENCY);
			Object currencyObj = getValue(bill, row, currencyField, currencyValueGetter);
			long currency = 0L;
			if ((currencyObj instanceof DynamicObject)) {
				currency = ((DynamicObject) currencyObj).getLong("id");
			} else {
				currency = (Long) currencyObj;
			}

			int srcCurAmtPrecision = 10;
			// With no positive currency id, or a currency that cannot be loaded, the original
			// amount keeps its unrounded scale.
			if (currency > 0L) {
				// 获取货币对象
				DynamicObject srcCurrencyDO = getAmtPrecisionAndCacheCurrencyMap(currency);
				if (srcCurrencyDO != null) {
					srcCurAmtPrecision = srcCurrencyDO.getInt("amtprecision");
					journal.setOriginalUnitPrecision(srcCurAmtPrecision);
					// Rounded half up, so 12.345 at precision 2 becomes 12.35.
					journal.setOriginalAmount(originalQuota.setScale(srcCurAmtPrecision, BigDecimal.ROUND_HALF_UP));
				}
			}

			journal.setOriginalUnit(currency);

			journal.setUnit(this.scheme.getCurrency());
			journal.setUnitPrecision(this.targetAmtprecision);
			// Rounding of the original amount does not affect the conversion below, which
			// multiplies the raw quota. For example, 100.005 at rate 7.1 gives 710.0355, which
			// becomes 710.04 at precision 2.
			BigDecimal exchangeRate = getRate(currency, this.scheme.getCurrency(), this.scheme.getExchangeRateTable(),
					this.rateDate);
			journal.setConversionRate(exchangeRate);
			BigDecimal quota = originalQuota.multiply(exchangeRate).setScale(this.targetAmtprecision, BigDecimal.ROUND_HALF_UP);
			journal.setAmount(quota);
		} else if ("qty".equals(quotaType.getQuotaType())) {
			// Uses the base unit of the first dimension role whose field type maps to bd_material.
			// The quota stays unconverted and no conversion rate is set. With no material role, no
			// unit is set at all.
			Dimension dimension = this.scheme.getDimension();
			List<Role> roles = dimension.getRoles();
			Map<Role, Object> valueMap = dimensionValue.getValueMap();
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(Long.valueOf(dimension.getId()));
			List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
			for (int i = 0; i < roles.size(); i++) {
				if ("bd_material".equals(mapper.getBaseDataKey(fieldTypeKeys.get(i)))) {
					Object materialId = valueMap.get(roles.get(i));
					DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
							new QFilter[] { new QFilter("id", "=", materialId) });
					journal.setUnit(material.getLong("baseunit"));
					break;
				}
			}
			journal.setAmount(originalQuota);
		} else {
			journal.setAmount(originalQuota);
		}
		return journal;
	}

	/**
	 * Journals with equal keys are summed into the first one met and the rest are dropped.
	 * Direction is part of the key, so ADD and REDUCE rows are never netted. For example, rows of
	 * 10.50 and 5.25 with the same org, dimension, currency, rate and direction become one journal
	 * of 15.75.
	 */
	private void groupBy(JournalGroup journalGroup) {
		List<Journal> journals = journalGroup.getJournals();
		Map<CompositeKey, Journal> journalMap = new HashMap<>();
		for (Journal journal : journals) {
			CompositeKey compositeKey = new CompositeKey();
			compositeKey.addKey(journal.getOrg());
			compositeKey.addKey(journal.getDimensionValue());
			compositeKey.addKey(journal.getOriginalUnit());
			compositeKey.addKey(journal.getQuotaType());
			compositeKey.addKey(journal.getConversionRate());
			compositeKey.addKey(journal.getDirection());

			Journal existing = journalMap.get(compositeKey);
			if (existing != null) {
				existing.setOriginalAmount(existing.getOriginalAmount().add(journal.getOriginalAmount()));
				existing.setAmount(existing.getAmount().add(journal.getAmount()));
			} else {
				journalMap.put(compositeKey, journal);
			}
		}
		QuotaType quotaType = this.scheme.getQuotaType();
		if (("amount".equals(quotaType.getQuotaType()))
				|| ("privilegeamt".equals(quotaType.getQuotaType()))) {
			// The sums are rounded again, so each merged amount keeps the currency's scale even
			// when a row was left unrounded.
			for (Journal groupJournal : journalMap.values()) {
				long srcCurrencyID = groupJournal.getOriginalUnit();
				int srcCurAmtPrecision = 10;
				if (srcCurrencyID > 0L) {
					DynamicObject srcCurrencyDO = getAmtPrecisionAndCacheCurrencyMap(srcCurrencyID);
					if (srcCurrencyDO != null) {
						srcCurAmtPrecision = srcCurrencyDO.getInt("amtprecision");
						groupJournal.setOriginalAmount(
								groupJournal.getOriginalAmount().setScale(srcCurAmtPrecision, BigDecimal.ROUND_HALF_UP));
					}
				}
				groupJournal.setAmount(groupJournal.getAmount().setScale(this.targetAmtprecision, BigDecimal.ROUND_HALF_UP));
			}
		}
		// The order follows HashMap iteration, not the order of the bill's rows.
		journalGroup.setJournals(new LinkedList<>(journalMap.values()));
	}

	/**
	 * Checks in priority order: the org field, the currency field, each dimension role's field,
	 * then each expression's condition fields and formula fields. The first entry key found wins,
	 * so a bill has at most one entry splitting it. Every role type is looked up in the role map
	 * with no null check.
	 */
	private String getEntryKey(EntityConfig entityConfig) {
		Field orgField = entityConfig.getOrgField();
		if (orgField.getEntryKey() != null) {
			return orgField.getEntryKey();
		}
		Field currencyField = entityConfig.getCurrencyField();
		if (currencyField.getEntryKey() != null) {
			return currencyField.getEntryKey();
		}
		Map<String, Field> creditRolesKeyMap = entityConfig.getCreditRolesKeyMap();
		for (Role role : this.scheme.getDimension().getRoles()) {
			Field field = creditRolesKeyMap.get(role.getRoleType());
			if (field.getEntryKey() != null) {
				return field.getEntryKey();
			}
		}
		List<Expression> expressions = this.scheme.getExpressions(this.context);
		for (Expression exp : expressions) {
			List<Field> refFields = exp.getCondition().getFields();
			for (Field field : refFields) {
				if (field.getEntryKey() != null) {
					return field.getEntryKey();
				}
			}
			CreditFormula formula = exp.getFormula();
			if (formula != null) {
				refFields = formula.getFields();
				for (Field field : refFields) {
					if (field.getEntryKey() != null) {
						return field.getEntryKey();
					}
				}
			}
		}
		return null;
	}

	private Object getValue(DynamicObject bill, DynamicObject row, Field field, ValueGetter fieldValueGetter) {
		// A field on an entry reads from the row. This is reached only in entry mode, since in
		// header mode no field has an entry key.
		if (field.getEntryKey() != null) {
			return fieldValueGetter.get(row);
		}
		return fieldValueGetter.get(bill);
	}

	private ValueGetter getValueGetter(CreditScheme creditScheme, CreditElement element) {
		return creditScheme.getValueGetter(getContext(), element);
	}

	private Expression matchExpressionByBill(DynamicObject bill) {
		// Expressions are tried in scheme order and only the first match counts; later matching
		// expressions are ignored.
		List<Expression> expressions = this.scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isBillMatch(bill)) {
				return exp;
			}
		}

		return null;
	}

	private Expression matchExpressionByRow(DynamicObject row) {
		List<Expression> expressions = this.scheme.getExpressions(getContext());
		for (Expression exp : expressions) {
			if (exp.getFilter().isRowMatch(row)) {
				return exp;
			}
		}

		return null;
	}

	/**
	 * Returns a cached rate when one exists. Otherwise it builds a message naming the source
	 * currency, target currency and rate table, using an empty string for any that cannot be
	 * loaded, and throws.
	 */
	private BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date rateDate) {
		BigDecimal rate = rateLoader.getRate(srcCurrencyId, targetCurrencyId, exchangeRateTableId, rateDate);
		if (rate != null) {
			return rate;
		}
		// 通过缓存获取源币别,目标币别描述
		DynamicObject srcCurrency = getAmtPrecisionAndCacheCurrencyMap(srcCurrencyId);
		DynamicObject targetCurrency = getAmtPrecisionAndCacheCurrencyMap(targetCurrencyId);
		DynamicObject exchangeRateTable = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(exchangeRateTableId),
				"bd_exratetable");

		String srcCurrencyName = srcCurrency == null ? "" : srcCurrency.getString("name");
		String targetCurrencyName = targetCurrency == null ? "" : targetCurrency.getString("name");
		String rateTableName = exchangeRateTable == null ? "" : exchangeRateTable.getString("name");
		String message = String.format(ResManager.loadKDString(
				"信用额度折算失败，汇率表没有维护对应的汇率，原币为%1$s，目标币为%2$s，汇率表为%3$s。", "RuleBasedJournalBuilder_0",
				"scmc-ccm-business", new Object[0]), srcCurrencyName, targetCurrencyName, rateTableName);
		throw new KDBizException(message);
	}

	/**
	 * @description：获取源币别金额精度，缓存币别对象
	 */
	private DynamicObject getAmtPrecisionAndCacheCurrencyMap(long currencyId) {
		// The instance map is checked first, so each currency is loaded at most once per builder
		// as long as it exists.
		DynamicObject currencyDO = this.currencyMap.get(currencyId);
		if (currencyDO == null) {
			currencyDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId), "bd_currency",
					"id,name,number,amtprecision");
			if (currencyDO != null) {
				this.currencyMap.put(currencyId, currencyDO);
			}
		}
		return currencyDO;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	/**
	 * Replacing the scheme does not rebuild dimensionValueGetter, which keeps the scheme passed to
	 * the constructor.
	 */
	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public CreditContext getContext() {
		return context;
	}

	/**
	 * The dimension value getter also keeps the context it was built with. Only lookups that go
	 * through this field see the new one.
	 */
	public void setContext(CreditContext context) {
		this.context = context;
	}

}
