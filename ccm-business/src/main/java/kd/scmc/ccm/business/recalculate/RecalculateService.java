/*
 * Recomputes a scheme's credit archives from source bills. compute loads the archives in range,
 * clears their occupied and returned sums, replays the kept ADJUST journals, then builds journals
 * from bills through each recalculation strategy and applies those whose dimension value has a
 * loaded archive. The preview methods return that result unsaved. recalculate deletes the scheme's
 * journals on those dimension values, then saves the new journals and the archives inside one new
 * transaction.
 */
package kd.scmc.ccm.business.recalculate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用档案重算：按方案的重算策略（单据策略的重算配置）从单据重新生成流水，在零占用的档案上重新累计。
 * <p>
 * 重算范围 dimensionRangeMode：{@link #RANGE_ALL}（或没有给出维度值）为方案下全部有效档案，
 * 其他取值只重算 srcDimValueRange 给出的维度值的档案。手工调整（action "ADJUST"）的流水保留，
 * 其金额计入重算结果。
 */
public class RecalculateService {

	/** 重算方案下全部档案 */
	public static final String RANGE_ALL = "ALL";

	private CreditServiceFacade facade = new CreditServiceFacade();

	/**
	 * @return 是否重算方案下全部档案：范围为 {@link #RANGE_ALL} 或没有给出维度值
	 */
	public static boolean isAllRange(String dimensionRangeMode, List<DimensionValue> srcDimValueRange) {
		// Example: a mode of "all" in any letter case means full range, and so does any mode with
		// a null or empty list. Only a non-empty list under another mode narrows the range.
		return RANGE_ALL.equalsIgnoreCase(dimensionRangeMode) || srcDimValueRange == null
				|| srcDimValueRange.isEmpty();
	}

	/**
	 * 重算预览：返回重算后的档案，不保存
	 */
	public List<CreditArchive> recalculatePreview(CreditScheme scheme, String dimensionRangeMode,
			List<DimensionValue> srcDimValueRange) {
		return new ArrayList<>(compute(scheme, dimensionRangeMode, srcDimValueRange, null).archives.values());
	}

	/**
	 * 重算明细预览：重算策略从单据生成的、属于该维度值的流水（每张单据的流水），不保存
	 */
	public List<Journal> recalculateDetailPreview(CreditScheme scheme, DimensionValue dimensionValue) {
		// Builds journals from every bill of every recalculation strategy, with no date limit and
		// no archive filter, and then keeps those equal to the given dimension value, so the cost
		// follows all bills.
		List<Journal> journals = new LinkedList<>();
		for (JournalGroup journalGroup : buildJournals(scheme, null)) {
			for (Journal journal : journalGroup.getJournals()) {
				if (dimensionValue.equals(journal.getDimensionValue())) {
					journals.add(journal);
				}
			}
		}
		return journals;
	}

	/**
	 * 正式重算：保存重算后的档案，并以重算流水替换方案在这些维度值上的流水（手工调整流水保留）
	 */
	public List<CreditArchive> recalculate(CreditScheme scheme, String dimensionRangeMode,
			List<DimensionValue> srcDimValueRange) {
		Recalculation recalculation = compute(scheme, dimensionRangeMode, srcDimValueRange, null);
		// requiresNew runs in its own transaction, separate from any caller's. A RuntimeException
		// marks it for rollback and is rethrown, so the delete and both saves are rolled back
		// together.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				List<DimensionValue> dimensionValues = new ArrayList<>();
				for (CreditArchive archive : recalculation.archives) {
					dimensionValues.add(archive.getDimensionValue());
				}
				if (!dimensionValues.isEmpty()) {
					facade.deleteJournal(scheme, dimensionValues);
				}
				// The delete runs first, so the delete by scheme and dimension value cannot reach
				// the journals saved here.
				facade.saveJournals(recalculation.journalGroups);
				facade.saveArchives(recalculation.archives.values());
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		return new ArrayList<>(recalculation.archives.values());
	}

	/**
	 * 无痕重算用：只取单据日期不早于 beginDate 的单据重算，返回重算后的档案，不保存
	 */
	public List<CreditArchive> recalculateFrom(CreditScheme scheme, String dimensionRangeMode,
			List<DimensionValue> srcDimValueRange, Date beginDate) {
		return new ArrayList<>(compute(scheme, dimensionRangeMode, srcDimValueRange, beginDate).archives.values());
	}

	/**
	 * 重算：加载范围内的档案，清零占用和返还，计入保留的手工调整流水，再按重算策略从单据生成的流水更新。
	 *
	 * @param beginDate 不为空时只取单据日期不早于该日的单据（无痕重算）
	 */
	private Recalculation compute(CreditScheme scheme, String dimensionRangeMode, List<DimensionValue> srcDimValueRange,
			Date beginDate) {
		boolean isAll = isAllRange(dimensionRangeMode, srcDimValueRange);
		// The range mode picks between loading every archive of the scheme and loading only those
		// of the listed dimension values.
		ArchiveCollection archives = isAll ? facade.loadArchives(scheme, true)
				: facade.loadArchives(scheme, srcDimValueRange, true);
		Set<Long> archiveIds = new HashSet<>();
		for (CreditArchive archive : archives) {
			// Example: a reduce sum of 300 gets reduceBalance(-300) and an increase sum of 50 gets
			// increaseBalance(-50), which clears both before anything is replayed.
			archive.reduceBalance(archive.getReduceSum().negate());
			archive.increaseBalance(archive.getIncreaseSum().negate());
			archiveIds.add(archive.getId());
		}
		Recalculation recalculation = new Recalculation(archives);
		// With no archives, no journals are replayed and no bills are read.
		if (archives.isEmpty()) {
			return recalculation;
		}
		// 手工调整流水不删除，照原样计入
		for (JournalGroup adjust : facade.loadJournals(scheme, archiveIds, "ADJUST")) {
			// ADJUST groups go straight to the facade, bypassing any strategy plugin. They are not
			// added to journalGroups, so recalculate does not save them again.
			facade.updateBalance(adjust, archives, false);
		}
		for (JournalGroup journalGroup : buildJournals(scheme, beginDate)) {
			// 范围外维度值的流水不参与
			journalGroup.getJournals().removeIf(journal -> archives.get(journal.getDimensionValue()) == null);
			if (journalGroup.getJournals().isEmpty()) {
				continue;
			}
			// Each group is applied under its own recalculation view and a fresh UPDATE context,
			// so the recalculation strategy's plugin performs updateBalance.
			new CreditPluginProxy(journalGroup.getScheme(), contextOf(journalGroup.getScheme()), facade)
					.update(Collections.singletonList(journalGroup), archives, false);
			recalculation.journalGroups.add(journalGroup);
		}
		return recalculation;
	}

	/**
	 * 每个重算策略：取其单据（方案组织范围内、beginDate 起），以其过滤条件和取值公式生成流水
	 */
	private List<JournalGroup> buildJournals(CreditScheme scheme, Date beginDate) {
		List<JournalGroup> journalGroups = new LinkedList<>();
		// Each strategy's context is set on the thread because code such as
		// OverdueBillQueryConditionGenerator reads CreditContext.get(). The finally block puts the
		// caller's context back even when loading or building throws.
		CreditContext former = CreditContext.get();
		try {
			for (RecalculateStrategy recalculateStrategy : scheme.getRecalculateStrategies()) {
				// A strategy without a config or expressions is skipped. If every strategy is
				// skipped, the archives hold only the replayed adjustments.
				if (recalculateStrategy.getConfig() == null || recalculateStrategy.getExpressions().isEmpty()) {
					continue;
				}
				CreditScheme recalScheme = toRecalculateScheme(scheme, recalculateStrategy);
				CreditContext context = contextOf(recalScheme);
				CreditContext.set(context);
				List<DynamicObject> bills = loadBills(scheme, recalculateStrategy, beginDate);
				if (!bills.isEmpty()) {
					journalGroups.addAll(new CreditPluginProxy(recalScheme, context, facade).buildJournals(bills));
				}
			}
		} finally {
			CreditContext.set(former);
		}
		return journalGroups;
	}

	/**
	 * 重算流水视同单据更新操作生成的流水（操作为单据策略的更新操作），以后单据反向操作时可以撤销
	 */
	private CreditContext contextOf(CreditScheme recalScheme) {
		BillStrategy billStrategy = recalScheme.getBillStrategies().get(0);
		CreditContext context = new CreditContext();
		context.setEntityKey(billStrategy.getEntityKey());
		context.setOperateKey(billStrategy.getUpdateOp());
		context.setCreditAction("UPDATE");
		return context;
	}

	/**
	 * 方案的重算视图：同一方案（id、维度、额度类型、币别），其唯一的单据策略用重算策略的取值规则、配置和插件
	 */
	private CreditScheme toRecalculateScheme(CreditScheme scheme, RecalculateStrategy recalculateStrategy) {
		CreditScheme recalScheme = new CreditScheme();
		recalScheme.setRawScheme(scheme.getRawScheme());
		recalScheme.setId(scheme.getId());
		recalScheme.setNumber(scheme.getNumber());
		recalScheme.setName(scheme.getName());
		recalScheme.setCurrencyPrecision(scheme.getCurrencyPrecision());
		recalScheme.setCurrency(scheme.getCurrency());
		recalScheme.setSingleCurrencyControl(scheme.isSingleCurrencyControl());
		recalScheme.setExchangeRateTable(scheme.getExchangeRateTable());
		recalScheme.setValidity(scheme.getValidity());
		recalScheme.setReverseForAllBS(scheme.isReverseForAllBS());
		recalScheme.setDimension(scheme.getDimension());
		recalScheme.setQuotaType(scheme.getQuotaType());
		recalScheme.setGlobalScheme(scheme.isGlobalScheme());
		recalScheme.setOrgScopes(scheme.getOrgScopes());

		// When the scheme has no bill strategy for this entity, the update op, reverse ops,
		// direction, condition, overdue entity and calculate settings are not copied.
		BillStrategy source = scheme.getBillStrategy(recalculateStrategy.getEntityKey());
		BillStrategy billStrategy = new BillStrategy();
		billStrategy.setEntityKey(recalculateStrategy.getEntityKey());
		billStrategy.setExpressions(recalculateStrategy.getExpressions());
		billStrategy.setConfig(recalculateStrategy.getConfig());
		billStrategy.setPluginType(recalculateStrategy.getPluginType());
		billStrategy.setPluginName(recalculateStrategy.getPluginName());
		if (source != null) {
			billStrategy.setUpdateOp(source.getUpdateOp());
			billStrategy.setReverseOps(source.getReverseOps());
			billStrategy.setDirection(source.getDirection());
			billStrategy.setExpression(source.getExpression());
			billStrategy.setAssingEntityKey(source.getAssingEntityKey());
			billStrategy.setCalculateDate(source.getCalculateDate());
			billStrategy.setCalculateAmt(source.getCalculateAmt());
		}
		recalScheme.getBillStrategies().add(billStrategy);
		return recalScheme;
	}

	/**
	 * 重算策略单据：方案组织范围内的全部单据（完整对象），beginDate 不为空时只取单据日期不早于该日的；
	 * 哪些单据、分录行计入由重算策略的过滤条件决定。
	 */
	private List<DynamicObject> loadBills(CreditScheme scheme, RecalculateStrategy recalculateStrategy, Date beginDate) {
		String entityKey = recalculateStrategy.getEntityKey();
		List<QFilter> filters = new ArrayList<>();
		List<Long> orgScopes = scheme.getOrgScopes();
		if (orgScopes != null && !orgScopes.isEmpty()) {
			Field orgField = recalculateStrategy.getConfig().getOrgField();
			String orgKey = orgField.getEntryKey() == null ? orgField.getKey() : orgField.getEntryKey() + "." + orgField.getKey();
			filters.add(new QFilter(orgKey, "in", orgScopes));
		}
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
		if (beginDate != null) {
			// The bound is moved to the start of that day, so bills from earlier on beginDate are
			// included.
			filters.add(new QFilter(getBillDateField(entityType), ">=", DateUtils.getStartOfDay(beginDate)));
		}
		// Only ids are queried first. A filter on an entry-level org field can return the same id
		// once per matching row, so a LinkedHashSet drops duplicates and keeps the query order.
		DynamicObjectCollection rows = QueryServiceHelper.query(entityKey, "id", filters.toArray(new QFilter[0]));
		Set<Object> pks = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			pks.add(row.get("id"));
		}
		List<DynamicObject> bills = new ArrayList<>(pks.size());
		if (!pks.isEmpty()) {
			// Full bill objects, entries included, are loaded because the journal builders read
			// rows. With no ids, nothing is loaded and the list is empty.
			for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), entityType)) {
				bills.add(bill);
			}
		}
		return bills;
	}

	/**
	 * 单据日期字段：业务日期 bizdate，没有时为创建时间 createtime
	 */
	private String getBillDateField(MainEntityType entityType) {
		// bizdate is tried first, and createtime is used only when bizdate is absent. If neither
		// exists, the method throws.
		for (String dateField : new String[] { "bizdate", "createtime" }) {
			if (entityType.getProperty(dateField) != null) {
				return dateField;
			}
		}
		throw new KDBizException(String.format(ResManager.loadKDString("信用管理：单据“%s”没有业务日期（bizdate）或创建时间（createtime）字段，不能按起始日期重算。",
				"RecalculateService_0", "scmc-ccm-business"), entityType.getName()));
	}

	/**
	 * 一次重算的结果：重算后的档案和计入档案的流水组
	 */
	private static class Recalculation {
		final ArchiveCollection archives;
		final List<JournalGroup> journalGroups = new LinkedList<>();

		Recalculation(ArchiveCollection archives) {
			this.archives = archives;
		}
	}
}
