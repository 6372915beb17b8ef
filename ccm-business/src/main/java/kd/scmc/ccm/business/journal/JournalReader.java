/*
 * Queries ccm_journal within one scheme using one of four filter sets: bill ids, bill ids plus one
 * op, bill ids plus a set of ops, or archive ids plus an action. It rebuilds each row as a Journal
 * and groups the rows by main bill in the order they come back.
 */
package kd.scmc.ccm.business.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 读取已保存的信用流水（ccm_journal），按主单据分组为流水组
 */
public class JournalReader {

	/**
	 * The scheme column is not selected, because every row is filtered to the caller's scheme and
	 * given that scheme object.
	 */
	private static final String SELECTORS = "id,archiveid,org,dimensionvalue,mainentitykey,mainbillid,entitykey,billid,"
			+ "billno,entrykey,entryid,action,op,direction,quotatype,originalamount,originalunit,originalunitprecision,"
			+ "amount,unit,unitprecision,conversionrate";

	/**
	 * 方案下指定主单据的全部流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<Long> billIds) {
		// These overloads differ only in the extra filters; each one is ANDed with the scheme
		// filter added in load.
		return load(scheme, new QFilter("mainentitykey", "=", entityKey), new QFilter("mainbillid", "in", billIds));
	}

	/**
	 * 方案下指定主单据由某个操作生成的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
		return load(scheme, new QFilter("mainentitykey", "=", entityKey), new QFilter("mainbillid", "in", billIds),
				new QFilter("op", "=", op));
	}

	/**
	 * 方案下指定主单据由几个更新操作之一生成的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<String> upOpSet,
			Set<Long> billIds) {
		return load(scheme, new QFilter("mainentitykey", "=", entityKey), new QFilter("mainbillid", "in", billIds),
				new QFilter("op", "in", upOpSet));
	}

	/**
	 * 方案下指定信用档案由某个信用动作生成的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, Set<Long> archiveIds, String action) {
		// Filters by archive and action only, so the groups returned can cover several main bills
		// and entities.
		return load(scheme, new QFilter("archiveid", "in", archiveIds), new QFilter("action", "=", action));
	}

	private List<JournalGroup> load(CreditScheme scheme, QFilter... filters) {
		QFilter[] all = new QFilter[filters.length + 1];
		// The scheme filter always comes first; the caller's filters follow unchanged.
		all[0] = new QFilter("scheme", "=", scheme.getId());
		System.arraycopy(filters, 0, all, 1, filters.length);
		// The query sets no sort, so group order and journal order follow the order the rows come
		// back in.
		DynamicObjectCollection rows = QueryServiceHelper.query("ccm_journal", SELECTORS, all);

		// One group per main bill, in the order the bills first appear.
		Map<String, JournalGroup> groups = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			Journal journal = toJournal(scheme, row);
			// Entity key and bill id together form the key, so the same id under two entities
			// gives two groups.
			String key = journal.getMainEntityKey() + "#" + journal.getMainBillId();
			JournalGroup group = groups.get(key);
			if (group == null) {
				group = new JournalGroup();
				group.setScheme(scheme);
				group.setMainEntityKey(journal.getMainEntityKey());
				group.setMainBillId(journal.getMainBillId());
				// The group takes the bill number of its first journal.
				group.setBillNo(journal.getBillNo());
				group.setJournals(new ArrayList<>());
				groups.put(key, group);
			}
			group.getJournals().add(journal);
		}
		return new ArrayList<>(groups.values());
	}

	private Journal toJournal(CreditScheme scheme, DynamicObject row) {
		Journal journal = new Journal();
		journal.setJournalId(row.getLong("id"));
		journal.setArchiveId(row.getLong("archiveid"));
		journal.setScheme(scheme);
		journal.setOrg(row.getLong("org"));
		// Parsed against the scheme's dimension, so the stored text must follow that dimension's
		// role order.
		DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
		dimensionValue.setValue(row.getString("dimensionvalue"));
		journal.setDimensionValue(dimensionValue);
		journal.setMainEntityKey(row.getString("mainentitykey"));
		journal.setMainBillId(row.getLong("mainbillid"));
		journal.setEntityKey(row.getString("entitykey"));
		journal.setBillId(row.getLong("billid"));
		journal.setBillNo(row.getString("billno"));
		journal.setEntryKey(row.getString("entrykey"));
		journal.setEntryId(row.getLong("entryid"));
		journal.setAction(row.getString("action"));
		journal.setOp(row.getString("op"));
		journal.setDirection(row.getString("direction"));
		journal.setQuotaType(row.getString("quotatype"));
		journal.setOriginalAmount(row.getBigDecimal("originalamount"));
		journal.setOriginalUnit(row.getLong("originalunit"));
		journal.setOriginalUnitPrecision(row.getInt("originalunitprecision"));
		journal.setAmount(row.getBigDecimal("amount"));
		journal.setUnit(row.getLong("unit"));
		journal.setUnitPrecision(row.getInt("unitprecision"));
		// Read as stored, so the default rate of one applies only if the column yields no value.
		journal.setConversionRate(row.getBigDecimal("conversionrate"));
		return journal;
	}
}
