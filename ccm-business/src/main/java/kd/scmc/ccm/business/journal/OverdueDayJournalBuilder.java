package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;

/**
 * 逾期天数/逾期金额方案的流水生成器。
 * These schemes are not occupied by the bill itself: the overdue figure comes from the overdue
 * source bills, so a journal only carries the bill's org and dimension value (amount zero), which
 * is what the check and the balance query need to find the archive. The strategies of these
 * schemes have no value getter, so no formula is evaluated. One journal per org and dimension
 * value of a bill.
 */
public class OverdueDayJournalBuilder implements JournalBuilder {
	private CreditScheme scheme;
	private CreditContext context;
	private DimensionValueGetter dimensionValueGetter;

	public OverdueDayJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
		this.dimensionValueGetter = new DimensionValueGetter(scheme, context);
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		// A bill that matches nothing still gets a group, with no journals.
		List<JournalGroup> journalGroups = new LinkedList<>();
		for (DynamicObject bill : bills) {
			journalGroups.add(buildJournals(bill));
		}
		return journalGroups;
	}

	private JournalGroup buildJournals(DynamicObject bill) {
		JournalGroup journalGroup = new JournalGroup();
		journalGroup.setScheme(scheme);
		journalGroup.setBillNo(bill.getString("billno"));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(context.getEntityKey());
		List<Journal> journals = new ArrayList<>();
		journalGroup.setJournals(journals);

		ICreditPlugin plugin = scheme.getPlugin(context);
		// A bill rejected by the plugin gives an empty group rather than being dropped from the
		// result.
		if (!plugin.isBillMatch(bill)) {
			Monitor.getDebugDetail(scheme).info(getClass(), "isBillMatch()=false");
			return journalGroup;
		}
		// 组织+维度值相同的只生成一条流水
		Set<String> keys = new HashSet<>();
		// A null entry key means all fields sit on the header, so the bill gives at most one
		// journal.
		String entryKey = getEntryKey(scheme.getEntityConfig(context));
		if (entryKey == null) {
			Expression expression = matchExpression(bill, false);
			if (expression != null) {
				addJournal(journals, keys, bill, null, expression);
			}
		} else {
			for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
				// Rows rejected by the plugin are skipped without a debug entry.
				if (!plugin.isRowMatch(row)) {
					continue;
				}
				Expression expression = matchExpression(row, true);
				if (expression != null) {
					addJournal(journals, keys, bill, row, expression);
				}
			}
		}
		return journalGroup;
	}

	private void addJournal(List<Journal> journals, Set<String> keys, DynamicObject bill, DynamicObject row,
			Expression expression) {
		DynamicObject source = row == null ? bill : row;
		EntityConfig config = scheme.getEntityConfig(context);
		Field orgField = config.getOrgField();
		// When the org field is on the header, the org is read from the bill even for row
		// journals.
		Object orgObj = scheme.getValueGetter(context, CreditElement.ELEMENT_ORG)
				.get(orgField.getEntryKey() == null ? bill : source);
		// A null org value stays 0. A number is narrowed to long, and a base data object gives its
		// id.
		long org = 0L;
		if (orgObj instanceof DynamicObject) {
			org = ((DynamicObject) orgObj).getLong("id");
		} else if (orgObj != null) {
			org = ((Number) orgObj).longValue();
		}
		DimensionValue dimensionValue = (DimensionValue) dimensionValueGetter.get(source);
		// The first row with a given org and dimension value wins, e.g. "100:x". Later rows with
		// that key add nothing, and their expression direction is ignored.
		if (!keys.add(org + ":" + dimensionValue.getValue())) {
			return;
		}

		Journal journal = new Journal();
		journal.setMainBillId(bill.getLong("id"));
		journal.setMainEntityKey(context.getEntityKey());
		journal.setScheme(scheme);
		journal.setBillNo(bill.getString("billno"));
		journal.setBillId(bill.getLong("id"));
		journal.setAction(context.getCreditAction());
		journal.setDirection(expression.getDirection().name());
		journal.setOp(context.getOperateKey());
		journal.setEntityKey(bill.getDataEntityType().getName());
		if (row != null) {
			journal.setEntryKey(row.getDataEntityType().getName());
			journal.setEntryId(row.getLong("id"));
		}
		journal.setOrg(org);
		journal.setQuotaType(scheme.getQuotaType().getQuotaType());
		journal.setDimensionValue(dimensionValue);
		// 逾期类流水不占用额度：金额为零，逾期金额方案以方案币别计
		journal.setOriginalAmount(BigDecimal.ZERO);
		journal.setAmount(BigDecimal.ZERO);
		journal.setConversionRate(BigDecimal.ONE);
		// Only overdue amount schemes get a unit and precision. For other quota types these stay
		// unset.
		if ("overdueamt".equals(scheme.getQuotaType().getQuotaType())) {
			journal.setOriginalUnit(scheme.getCurrency());
			journal.setUnit(scheme.getCurrency());
			journal.setOriginalUnitPrecision(scheme.getCurrencyPrecision());
			journal.setUnitPrecision(scheme.getCurrencyPrecision());
		}
		journals.add(journal);
	}

	/**
	 * The entry whose rows give the journals: the first of org field and role fields (then the
	 * condition fields) that sits on an entry; null when all are on the header.
	 */
	private String getEntryKey(EntityConfig config) {
		// Unlike the rule-based builder, the currency field is not checked, and a role without a
		// mapped field is skipped instead of failing.
		if (config.getOrgField().getEntryKey() != null) {
			return config.getOrgField().getEntryKey();
		}
		for (Role role : scheme.getDimension().getRoles()) {
			Field field = config.getCreditRolesKeyMap().get(role.getRoleType());
			if (field != null && field.getEntryKey() != null) {
				return field.getEntryKey();
			}
		}
		for (Expression exp : scheme.getExpressions(context)) {
			for (Field field : exp.getCondition().getFields()) {
				if (field.getEntryKey() != null) {
					return field.getEntryKey();
				}
			}
		}
		return null;
	}

	/**
	 * The first expression whose filter matches; a strategy without check rows has one expression
	 * with an empty filter, which matches every bill and row.
	 */
	private Expression matchExpression(DynamicObject obj, boolean isRow) {
		for (Expression exp : scheme.getExpressions(context)) {
			if (isRow ? exp.getFilter().isRowMatch(obj) : exp.getFilter().isBillMatch(obj)) {
				return exp;
			}
		}
		return null;
	}
}
