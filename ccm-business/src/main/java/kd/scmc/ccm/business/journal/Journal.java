/*
 * Models one credit journal line and writes it out as a new ccm_journal row. JournalReader fills
 * it from stored rows, and OverdueCreditChecker reads its direction and dimension value. The unit
 * fields have setters only and are reached through toDynamicObject and toString.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用流水：一行单据（或单据头）在一个信用方案下对信用档案的一次占用或返还
 */
public class Journal {
	/** ccm_journal 主键，已保存的流水才有 */
	private long journalId;
	/** 流水所更新的信用档案，更新余额时设置；为0的流水不保存 */
	private long archiveId;
	private CreditScheme scheme;
	/**
	 * Org id of the journal; zero when unset.
	 */
	private long org;
	private DimensionValue dimensionValue;
	/**
	 * The main bill's entity key and id identify the group a stored journal belongs to;
	 * JournalReader groups on these two fields.
	 */
	private String mainEntityKey;
	private long mainBillId;
	/**
	 * Entity, bill and entry keys locate the bill or row the journal was produced from; entry
	 * fields stay empty or zero for a header-level journal.
	 */
	private String entityKey;
	private long billId;
	private String billNo;
	private String entryKey;
	private long entryId;
	/** CHECK / UPDATE / ADJUST ... */
	private String action;
	private String op;
	/** REDUCE 占用 / INCREASE 返还 */
	private String direction;
	private String quotaType;
	/**
	 * Amounts default to zero, so a journal built without values is saved with zero amounts rather
	 * than null.
	 */
	private BigDecimal originalAmount = BigDecimal.ZERO;
	private long originalUnit;
	private int originalUnitPrecision;
	private BigDecimal amount = BigDecimal.ZERO;
	private long unit;
	private int unitPrecision;
	/**
	 * Defaults to one, so a journal with no conversion set is stored with a rate of one.
	 */
	private BigDecimal conversionRate = BigDecimal.ONE;

	/**
	 * 转换为一行新的 ccm_journal 数据；已有主键时带上主键。
	 */
	public DynamicObject toDynamicObject() {
		// A fresh object is built on each call; changes to it do not flow back into this journal.
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_journal"));
		// A zero id is left unset, so the row is treated as new; a loaded journal keeps its id.
		if (journalId != 0L) {
			row.set("id", journalId);
		}
		// A journal without a scheme is written with scheme id 0.
		row.set("scheme", scheme == null ? 0L : scheme.getId());
		row.set("org", org);
		// Stored as the hyphen-joined text that DimensionValue.setValue parses back in
		// JournalReader.
		row.set("dimensionvalue", dimensionValue == null ? null : dimensionValue.getValue());
		row.set("archiveid", archiveId);
		row.set("mainentitykey", mainEntityKey);
		row.set("mainbillid", mainBillId);
		row.set("entitykey", entityKey);
		row.set("billid", billId);
		row.set("billno", billNo);
		row.set("entrykey", entryKey);
		row.set("entryid", entryId);
		row.set("action", action);
		row.set("op", op);
		row.set("direction", direction);
		row.set("quotatype", quotaType);
		row.set("originalamount", originalAmount);
		row.set("originalunit", originalUnit);
		row.set("originalunitprecision", originalUnitPrecision);
		row.set("amount", amount);
		row.set("unit", unit);
		row.set("unitprecision", unitPrecision);
		row.set("conversionrate", conversionRate);
		// Stamped with the time of conversion on every call, so converting a loaded journal again
		// gives it a new creation time.
		row.set("createtime", new Date());
		return row;
	}

	public long getJournalId() {
		return journalId;
	}

	public void setJournalId(long journalId) {
		this.journalId = journalId;
	}

	public long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(long archiveId) {
		this.archiveId = archiveId;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public DimensionValue getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(DimensionValue dimensionValue) {
		this.dimensionValue = dimensionValue;
	}

	public String getMainEntityKey() {
		return mainEntityKey;
	}

	public void setMainEntityKey(String mainEntityKey) {
		this.mainEntityKey = mainEntityKey;
	}

	public long getMainBillId() {
		return mainBillId;
	}

	public void setMainBillId(long mainBillId) {
		this.mainBillId = mainBillId;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getQuotaType() {
		return quotaType;
	}

	public void setQuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public BigDecimal getOriginalAmount() {
		return originalAmount;
	}

	public void setOriginalAmount(BigDecimal originalAmount) {
		this.originalAmount = originalAmount;
	}

	public long getOriginalUnit() {
		return originalUnit;
	}

	public void setOriginalUnit(long originalUnit) {
		this.originalUnit = originalUnit;
	}

	public void setOriginalUnitPrecision(int originalUnitPrecision) {
		this.originalUnitPrecision = originalUnitPrecision;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setUnit(long unit) {
		this.unit = unit;
	}

	public void setUnitPrecision(int unitPrecision) {
		this.unitPrecision = unitPrecision;
	}

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}

	@Override
	public String toString() {
		// Shows the dimension as text and leaves out the unit and precision fields.
		return "Journal{id=" + journalId + ", archiveId=" + archiveId + ", dimensionValue="
				+ (dimensionValue == null ? null : dimensionValue.getValue()) + ", entityKey=" + entityKey + ", billNo="
				+ billNo + ", entryId=" + entryId + ", op=" + op + ", direction=" + direction + ", quotaType="
				+ quotaType + ", originalAmount=" + originalAmount + ", amount=" + amount + ", rate=" + conversionRate
				+ "}";
	}
}
