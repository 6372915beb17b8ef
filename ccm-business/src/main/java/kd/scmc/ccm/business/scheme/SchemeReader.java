/*
 * Turns stored credit-control scheme records into CreditScheme objects, loading them through a
 * cache by organization, by a single id or by a set of ids. Every path leads into dynamicToScheme.
 * It copies header fields, resolves dimension roles and maps the check type to a quota type. It
 * also builds one BillStrategy and one RecalculateStrategy per scheme entry row from the
 * referenced bill strategy records. Bill strategies that share an entity key, update operation and
 * reverse operations are merged, and each strategy then gets the EntityConfig for its entity key
 * from the shared EntityConfigReader. Filter and formula JSON on the rows become conditions,
 * filters and value getters inside Expression objects.
 */
package kd.scmc.ccm.business.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.core.CreditCondition;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.filter.BillConditionFilter;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.business.valuegetter.AmountFormulaValueGetter;
import kd.scmc.ccm.business.valuegetter.ConstValueGettter;
import kd.scmc.ccm.common.enums.EnableStatusEnum;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.util.OrmFacade;

public class SchemeReader {

	/**
	 * Both helpers are built once in the constructor and reused by every load, so one reader can
	 * serve repeated calls.
	 */
	private OrmFacade ormFacade;
	private EntityConfigReader entityConfigReader;

	public SchemeReader() {
		this.ormFacade = new OrmFacade();
		this.entityConfigReader = new EntityConfigReader();
	}

	/**
	 * 获取适用于该组织的方案
	 * 
	 * @param orgId 组织ID
	 * @return
	 */
	public List<CreditScheme> getSchemes(long orgId) {
		return loadScheme(orgId);
	}

	/**
	 * Only enabled, audited schemes are kept, and of those only ones that list this org in their
	 * org entry or are scoped as GLOBAL; the three filters are passed together to one cache load,
	 * and the result order follows that map's iteration.
	 */
	private List<CreditScheme> loadScheme(long orgId) {
		List<CreditScheme> useableSchemes = new LinkedList<CreditScheme>();

		QFilter orgFilter = new QFilter("orgentry.org", "=", orgId).or("orgscope", "=", "GLOBAL");
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter[] filters = new QFilter[] { enableFilter, orgFilter, statusFilter };
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("ccm_scheme");
		Map<Object, DynamicObject> cachedSchemes = this.ormFacade.loadFromCache(dataEntityType, filters);
		for (DynamicObject rawScheme : cachedSchemes.values()) {
			// 直接解析缓存取到的实体对象
			CreditScheme scheme = dynamicToScheme(this.entityConfigReader, rawScheme);
			useableSchemes.add(scheme);
		}
		return useableSchemes;
	}

	/**
	 * 获取该方案的数据
	 * 
	 * @param schemeId schemeId
	 * @return
	 */
	public CreditScheme getScheme(long schemeId) {
		// The cached record goes straight to the converter, so its entry rows must carry the
		// billstrategy field that dynamicToScheme reads.
		DynamicObject rawScheme = ormFacade.loadSingleFromCache(schemeId, "ccm_scheme");
		return dynamicToScheme(this.entityConfigReader, rawScheme);
	}

	/**
	 * 批量获取方案数据
	 * 
	 * @param schemeIds 方案数据
	 * @return
	 */
	public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
		List<CreditScheme> creditSchemes = new LinkedList<CreditScheme>();
		// All ids are fetched in one batched cache load, and the list follows the returned map's
		// iteration rather than the set's order.
		Map<Object, DynamicObject> cachedSchemes = this.ormFacade.loadFromCache(schemeIds.toArray(), "ccm_scheme");
		for (DynamicObject rawScheme : cachedSchemes.values()) {
			CreditScheme scheme = dynamicToScheme(this.entityConfigReader, rawScheme);
			creditSchemes.add(scheme);
		}
		return creditSchemes;
	}

	/**
	 * 动态对象转换为方案
	 * 
	 * @param entityConfigReader 单据实体信息配置读取器
	 * @param rawScheme          动态对象数据（注意它必须有子单据单据策略的“单据策略”字段值也就是billstrategy属性数据）
	 * @return
	 */
	private CreditScheme dynamicToScheme(EntityConfigReader entityConfigReader, DynamicObject rawScheme) {
		// The raw record stays on the scheme so later checks can read fields not copied here, such
		// as the bizstate that SchemeValidator inspects.
		CreditScheme scheme = new CreditScheme();
		scheme.setRawScheme(rawScheme);
		scheme.setId(rawScheme.getLong("id"));
		scheme.setNumber(rawScheme.getString("number"));
		String name = rawScheme.getLocaleString("name").getLocaleValue();
		scheme.setName(name);

		long currencyID = rawScheme.getLong("currency.id");
		// Precision is loaded only when a currency is set; with an id of 0 no currency record is
		// read and setCurrencyPrecision is not called.
		if (currencyID > 0) {
			DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(currencyID, "bd_currency",
					"id,name,number,amtprecision");
			scheme.setCurrencyPrecision(currencyDO.getInt("amtprecision"));
		}

		scheme.setCurrency(rawScheme.getLong("currency.id"));
		scheme.setSingleCurrencyControl(rawScheme.getBoolean("singlecurcontrol"));

		scheme.setExchangeRateTable(rawScheme.getLong("exratetable.id"));
		scheme.setValidity(rawScheme.getString("validity"));
		scheme.setReverseForAllBS(rawScheme.getBoolean("isreverseforallbs"));

		Dimension dimension = new Dimension();
		scheme.setDimension(dimension);

		DynamicObject dimensionObj = rawScheme.getDynamicObject("dimension");
		dimension.setId(dimensionObj.getLong("id"));
		// 注意循环查询的SQL
		DynamicObjectCollection rolesEntry = dimensionObj.getDynamicObjectCollection("entry");
		// Role ids are gathered first so that every role record comes from one batched cache load
		// instead of one query per row. The second loop then reads the base-data entity key and
		// the controlled flag from the loaded record, keyed by the same role id, and adds the
		// roles in entry order.
		List<Long> roleIds = new LinkedList<>();
		for (DynamicObject role : rolesEntry) {
			roleIds.add(role.getLong("role.id"));
		}
		Map<Object, DynamicObject> roles = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(new Object[0]),
				MetadataServiceHelper.getDataEntityType("ccm_role"));
		for (DynamicObject roleObj : rolesEntry) {
			Role role = new Role(roleObj.getString("role.number"));
			role.setRoleName(roleObj.getString("role.name"));
			role.setBasedataEntityKey(roles.get(roleObj.getLong("role.id")).getString("basedata.id"));
			role.setIsControled(roles.get(roleObj.getLong("role.id")).getBoolean("iscontroled"));
			dimension.getRoles().add(role);
		}

		// Collects one entity key per entry row, duplicates included, and is later passed to
		// readConfigs in a single call.
		List<String> entityKeys = new LinkedList<>();

		// KZFW001 用信额度
		// KZFW002 逾期天数
		// KZFW003 发货数量
		// KZFW006 逾期额度
		// KZFW010 保理额度
		// KZFW011 保理天数
		QuotaType quotaType = new QuotaType(getQuotaType(rawScheme.getString("checktype.number")));
		// An unrecognized check type number makes getQuotaType throw, which aborts the conversion
		// of the whole scheme.
		scheme.setQuotaType(quotaType);

		DynamicObjectCollection entry = rawScheme.getDynamicObjectCollection("entry");
		// Distinct strategy ids let one batched load fetch every referenced bill strategy; rows
		// that point at the same strategy reuse the same loaded record.
		Set<Long> billstrategyIds = new HashSet<>(entry.size());

		// 取出单据策略的ID
		for (DynamicObject row : entry) {
			billstrategyIds.add(row.getLong("billstrategy.id"));
		}

		// 从单据策略中查询出单据策略数据
		Map<Object, DynamicObject> billSettings = ormFacade.loadFromCache(billstrategyIds.toArray(new Object[0]),
				MetadataServiceHelper.getDataEntityType("ccm_billstrategy"));

		// 将数据解析成单据策略（BillStrategy）和占用还原订单类型（Expression）数据
		for (DynamicObject row : entry) {
			// billsetting是子单据的单据策略数据，每个行次必须先创建一个单据策略并赋值所有表单和基础资料控件数据，这样单据策略就配置好了，没问题。
			DynamicObject billSetting = billSettings.get(row.getLong("billstrategy.id"));

			// A fresh BillStrategy is built for every row, even when rows share a strategy record,
			// and the row's control mode is set on it.
			BillStrategy billStrategy = createBillStrategy(billSetting);
			billStrategy.setMode(row.getString("controlmode"));

			// The new strategy is folded into any existing one that has the same entity key and
			// update operation and whose reverse ops include all of the new one's. Its expressions
			// are appended to every such match, and the new strategy itself, with its control
			// mode, is not added. Example: an existing X/audit/[unaudit] strategy absorbs a new
			// X/audit/[unaudit] one, but not X/submit/[unaudit].
			boolean merge = false;
			for (BillStrategy strategy : scheme.getBillStrategies()) {
				if (Objects.equals(strategy.getEntityKey(), billStrategy.getEntityKey())
						&& Objects.equals(strategy.getUpdateOp(), billStrategy.getUpdateOp())
						&& strategy.getReverseOps().containsAll(billStrategy.getReverseOps())) {
					merge = true;
					strategy.getExpressions().addAll(billStrategy.getExpressions());
				}
			}
			if (!merge) {
				scheme.getBillStrategies().add(billStrategy);
			}
			entityKeys.add(billStrategy.getEntityKey());

			// Recalculate strategies are never merged, so each entry row adds one even when
			// several rows target the same entity.
			RecalculateStrategy recalculateStrategy = createRecalculateStrategy(billSetting);
			scheme.getRecalculateStrategies().add(recalculateStrategy);
		}

		// Configs are attached by matching entity key. A strategy whose key has no returned config
		// never has setConfig called, and when several configs share a key the last one wins.
		List<EntityConfig> configs = entityConfigReader.readConfigs(entityKeys);

		for (BillStrategy billStrategy : scheme.getBillStrategies()) {
			for (EntityConfig config : configs) {
				if (Objects.equals(billStrategy.getEntityKey(), config.getEntityKey())) {
					billStrategy.setConfig(config);
				}
			}
		}

		for (RecalculateStrategy recalculateStrategy : scheme.getRecalculateStrategies()) {
			for (EntityConfig config : configs) {
				if (Objects.equals(recalculateStrategy.getEntityKey(), config.getEntityKey())) {
					recalculateStrategy.setConfig(config);
				}
			}
		}

		// Only GLOBAL sets the global flag and only SINGLE fills the org list, skipping rows whose
		// org is null; any other scope value leaves setOrgScopes uncalled.
		String orgScope = rawScheme.getString("orgscope");
		scheme.setGlobalScheme("GLOBAL".equals(orgScope));

		// 单组织场景
		if ("SINGLE".equals(orgScope)) {
			DynamicObjectCollection orgEntry = rawScheme.getDynamicObjectCollection("orgentry");
			List<Long> orgIds = new ArrayList<Long>(orgEntry.size());
			for (DynamicObject orgRow : orgEntry) {
				DynamicObject orgObj = orgRow.getDynamicObject("org");
				if (orgObj != null) {
					orgIds.add(orgObj.getLong("id"));
				}
			}
			scheme.setOrgScopes(orgIds);
		}

		return scheme;
	}

	/**
	 * 创建重算策略
	 * 
	 * @param billSetting 单据策略数据
	 * @return
	 */
	private RecalculateStrategy createRecalculateStrategy(DynamicObject billSetting) {
		// Each recalculation row becomes one Expression. Because both tags are required below,
		// every recalculation expression gets a parsed condition and a formula-based value getter,
		// never the empty fallbacks.
		String entityKey = billSetting.getString("entity.id");
		RecalculateStrategy recalculateStrategy = new RecalculateStrategy();
		recalculateStrategy.setEntityKey(entityKey);
		DynamicObjectCollection recalEntry = billSetting.getDynamicObjectCollection("recalentry");
		for (DynamicObject row : recalEntry) {
			String recalFilterTag = row.getString("newrecalfilter_tag");
			String recalFormulaTag = row.getString("newrecalformula_tag");
			// Throws when either tag is blank, including when both are, and the message carries
			// the strategy's localized name, so one incomplete row stops the whole scheme load.
			if (StringUtils.isBlank(recalFilterTag) || StringUtils.isBlank(recalFormulaTag)) {
				ILocaleString name = billSetting.getLocaleString("name");
				String message = String
						.format(ResManager.loadKDString("信用管理：单据策略“%s”的重算配置中只配置了过滤条件或取值公式，请检查。",
								"SchemeReader_1", "scmc-ccm-business", new Object[0]), name);
				throw new KDBizException(message);
			}

			Expression expression = new Expression();
			// 默认占用
			Direction direction = Direction.REDUCE;
			// Direction is read from the strategy header inside the loop, so all rows of one
			// strategy share it. A value such as "reduce" becomes REDUCE through valueOf, and a
			// blank value keeps the REDUCE default.
			String forwardAction = billSetting.getString("forwardaction").toUpperCase();
			if (StringUtils.isNotBlank(forwardAction)) {
				direction = Direction.valueOf(forwardAction);
			}
			expression.setDirection(direction);

			setExpressionByFilterCondition(expression, row, "newrecalfilter_tag", entityKey);
			setExpressionByValueFormula(expression, row, "newrecalformula_tag", entityKey);

			recalculateStrategy.getExpressions().add(expression);
		}
		recalculateStrategy.setPluginType(billSetting.getString("recalculateplugintype"));
		recalculateStrategy.setPluginName(billSetting.getString("recalculateplugin"));
		return recalculateStrategy;
	}

	/**
	 * 创建单据策略
	 * 
	 * @param billSetting 单据策略数据
	 * @return
	 */
	private BillStrategy createBillStrategy(DynamicObject billSetting) {
		BillStrategy billStrategy = new BillStrategy();

		String entityKey = billSetting.getString("entity.id");
		billStrategy.setEntityKey(entityKey);

		// Each op list comes from a comma-separated field with blank pieces dropped.
		List<String> reduceOps = getCreditOpList(billSetting, "reduceops");
		List<String> increaseOps = getCreditOpList(billSetting, "increaseops");
		List<String> checkOps = getCreditOpList(billSetting, "checkops");
		billStrategy.setReduceOps(reduceOps);
		billStrategy.setIncreaseOps(increaseOps);
		billStrategy.setCheckOps(checkOps);
		// When no check ops are configured but the ischeck flag is set, the reduce ops serve as
		// the check ops.
		if (checkOps.isEmpty() && billSetting.getBoolean("ischeck")) {
			billStrategy.setCheckOps(reduceOps);
		}

		String forwardAction = billSetting.getString("forwardaction");
		billStrategy.setForwardAction(forwardAction.toUpperCase());
		// 默认占用
		Direction direction = Direction.REDUCE;
		if (StringUtils.isNotBlank(forwardAction)) {
			direction = Direction.valueOf(forwardAction.toUpperCase());
		}
		billStrategy.setDirection(direction);

		// Ops are split into reverse ops and one update op; when several ops are not reverse, the
		// last one seen wins, with increase ops seen after reduce ops. Example with REDUCE, reduce
		// ops [submit] and increase ops [unsubmit, delete]: updateOp becomes submit and reverseOps
		// becomes [unsubmit, delete]. If every op is reverse, updateOp stays null.
		List<String> reverseOps = new LinkedList<>();
		String updateOp = null;
		for (String op : reduceOps) {
			if (isReverseOp(op, direction, increaseOps, reduceOps)) {
				reverseOps.add(op);
			} else {
				updateOp = op;
			}
		}
		for (String op : increaseOps) {
			if (isReverseOp(op, direction, increaseOps, reduceOps)) {
				reverseOps.add(op);
			} else {
				updateOp = op;
			}
		}
		billStrategy.setUpdateOp(updateOp);
		billStrategy.setReverseOps(reverseOps);

		DynamicObjectCollection checkEntry = billSetting.getDynamicObjectCollection("checkentry");
		// For the two overdue check types with no check rows, one placeholder expression with a
		// null condition and filter is added, so the strategy still carries an expression.
		if (checkEntry.size() == 0
				&& ("KZFW002".equals(billSetting.getString("checktype.number"))
						|| "KZFW006".equals(billSetting.getString("checktype.number")))) {
			// 逾期天数或逾期额度且无判断配置时，使用空过滤和空取值公式。
			Expression expression = new Expression();
			expression.setDirection(direction);

			CreditCondition condition = new CreditCondition(entityKey, null);
			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter(null));

			billStrategy.getExpressions().add(expression);

		}
		// Each check row yields one expression in the strategy's direction. A blank filter or
		// formula falls back to a null-condition filter or a constant-zero value getter.
		for (DynamicObject row : checkEntry) {
			Expression expression = new Expression();
			expression.setDirection(direction);

			setExpressionByFilterCondition(expression, row, "newcheckfilter_tag", entityKey);
			setExpressionByValueFormula(expression, row, "newcheckformula_tag", entityKey);

			billStrategy.getExpressions().add(expression);
		}

		// A separate expression filters the assigned entity through newdatafilter_tag on the
		// strategy header, keyed by that entity's id. Without an assigned entity, the expression
		// is set with no condition, filter or value getter attached here.
		Expression expression = new Expression();
		DynamicObject assingEntity = billSetting.getDynamicObject("assingentity");
		if (!ObjectUtils.isEmpty(assingEntity)) {
			setExpressionByFilterCondition(expression, billSetting, "newdatafilter_tag", assingEntity.getString("id"));
		}
		billStrategy.setExpression(expression);

		String checkType = billSetting.getString("checktype.number");
		// The calculation date is kept for both overdue types, and the amount field only for
		// KZFW006.
		if ("KZFW002".equals(checkType)) {
			billStrategy.setCalculateDate(billSetting.getString("calculatedate"));
		} else if ("KZFW006".equals(checkType)) {
			billStrategy.setCalculateDate(billSetting.getString("calculatedate"));
			billStrategy.setCalculateAmt(billSetting.getString("calculateamt"));
		}
		if (!ObjectUtils.isEmpty(assingEntity)) {
			billStrategy.setAssingEntityKey(assingEntity.getString("number"));
		}

		billStrategy.setPluginType(billSetting.getString("plugintype"));
		billStrategy.setPluginName(billSetting.getString("plugin"));
		return billStrategy;
	}

	/**
	 * The four undo operations are always reverse. Any other op is reverse when, under REDUCE, it
	 * is listed among the increase ops, or, under any other direction, among the reduce ops. So
	 * under REDUCE, an op that sits in both lists counts as reverse.
	 */
	private boolean isReverseOp(String op, Direction direction, List<String> increaseOps, List<String> reduceOps) {
		// 当前占用动作是消单的，则为还原动作，比如反审核，取消
		if ("unsubmit".equals(op) || "unaudit".equals(op) || "bizunclose".equals(op) || "bizuncancel".equals(op)) {
			return true;
		}

		if (direction == Direction.REDUCE) {
			return increaseOps.contains(op);
		} else {
			return reduceOps.contains(op);
		}
	}

	/**
	 * Any value outside the six listed cases throws IllegalArgumentException.
	 */
	private String getQuotaType(String checkType) {
		switch (checkType) {
		case "KZFW001": // 用信额度
			return "amount";
		case "KZFW002": // 逾期天数
			return "days";
		case "KZFW003": // 发货数量
			return "qty";
		case "KZFW006": // 逾期额度
			return "overdueamt";
		case "KZFW010": // 保理额度
			return "privilegeamt";
		case "KZFW011": // 保理天数
			return "privilegeday";
		default:
			throw new IllegalArgumentException("Unknow checktype:" + checkType);
		}
	}

	/**
	 * 获取信用业务操作列表
	 * 
	 * @param billSetting    单据策略数据
	 * @param creditOpType   信用业务操作类型
	 * @return
	 */
	private List<String> getCreditOpList(DynamicObject billSetting, String creditOpType) {
		// Example: "submit,,audit, " gives [submit, audit]. An empty field splits into one blank
		// piece and yields an empty list.
		String[] creditOps = billSetting.getString(creditOpType).split(",");
		List<String> creditOpList = new LinkedList<>();
		for (String op : creditOps) {
			if (StringUtils.isNotBlank(op)) {
				creditOpList.add(op);
			}
		}
		return creditOpList;
	}

	/**
	 * 通过过滤条件设置表达式的条件和过滤
	 * 
	 * @param expression          表达式
	 * @param data                条件来源数据
	 * @param filterConditionName 过滤条件属性名称
	 * @param entityKey           对应单据实体KEY
	 */
	private void setExpressionByFilterCondition(Expression expression, DynamicObject data, String filterConditionName,
			String entityKey) {
		// After this call the expression always has both a condition and a filter. A blank tag
		// gives a condition for the entity with a null CRCondition and a filter built on null.
		String filterCondition = data.getString(filterConditionName);
		if (StringUtils.isNotBlank(filterCondition)) {
			CRCondition crCondition = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
			CreditCondition condition = new CreditCondition(entityKey, crCondition);

			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter(condition));
		} else {
			CreditCondition condition = new CreditCondition(entityKey, null);
			expression.setCondition(condition);
			expression.setFilter(new BillConditionFilter(null));
		}
	}

	/**
	 * 通过取值公式设置表达式的获取值
	 * 
	 * @param expression       表达式
	 * @param data             取值来源数据
	 * @param valueFormulaName 公式属性名称
	 * @param entityKey        对应单据实体KEY
	 */
	private void setExpressionByValueFormula(Expression expression, DynamicObject data, String valueFormulaName,
			String entityKey) {
		// A non-blank tag is parsed as CRFormula, and only its expression text is kept with the
		// entity key. A blank tag makes the expression yield a constant zero.
		String rawFormulaStr = data.getString(valueFormulaName);
		if (StringUtils.isNotBlank(rawFormulaStr)) {
			CRFormula crFormula = SerializationUtils.fromJsonString(rawFormulaStr, CRFormula.class);
			CreditFormula formula = new CreditFormula(entityKey, crFormula.getExpression());

			expression.setFormula(formula);
			expression.setValueGetter(new AmountFormulaValueGetter(formula));
		} else {
			CreditFormula formula = new CreditFormula(entityKey, null);
			expression.setFormula(formula);
			expression.setValueGetter(new ConstValueGettter(BigDecimal.ZERO));
		}
	}
}
