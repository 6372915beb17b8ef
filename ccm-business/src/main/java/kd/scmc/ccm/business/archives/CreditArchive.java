/*
 * Wraps a stored normal archive row together with its temporary rows and computes quota and
 * balance from them on each call. When an amount is taken or given back, only the normal row is
 * written. Quota and sums are read fresh from the rows, so a reduce or increase shows at once
 * through getBalance.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.DimensionValue;

/**
 * 信用档案：一个维度值的普通档案（ccm_archive, archivetype "normal"）和挂在它上面的临时档案
 * （archivetype "temp", relatedid = 普通档案id）。占用和返还记在普通档案上；临时档案只增加额度。
 * <p>
 * 余额 = 额度 + 临时额度 - 累计占用 + 累计返还，与信用档案查询的可用额度算法一致。
 */
public class CreditArchive {
	private final DynamicObject rawArchive;
	private final List<DynamicObject> tempArchives = new ArrayList<>();
	private final DimensionValue dimensionValue;
	/**
	 * Precision is 10 until a loader copies the scheme's currency precision in.
	 */
	private int currencyPrecision = 10;
	/** 金额类为方案币别，数量类为物料基本计量单位 */
	private long unit;

	public CreditArchive(DynamicObject rawArchive, DimensionValue dimensionValue) {
		this.rawArchive = rawArchive;
		this.dimensionValue = dimensionValue;
	}

	public long getId() {
		return rawArchive.getLong("id");
	}

	public DimensionValue getDimensionValue() {
		return dimensionValue;
	}

	public void addTempArchive(DynamicObject tempArchive) {
		tempArchives.add(tempArchive);
	}

	/** 额度，含临时额度 */
	public BigDecimal getQuota() {
		return dec(rawArchive, "quota").add(getTempQuota());
	}

	/** 临时档案额度合计 */
	public BigDecimal getTempQuota() {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject temp : tempArchives) {
			sum = sum.add(dec(temp, "quota"));
		}
		return sum;
	}

	public BigDecimal getReduceSum() {
		return dec(rawArchive, "reducesum");
	}

	public BigDecimal getIncreaseSum() {
		return dec(rawArchive, "increasesum");
	}

	/** 可用余额 */
	public BigDecimal getBalance() {
		// Example: quota 1000, one temporary quota 200, reducesum 300 and increasesum 50 give 1000
		// + 200 - 300 + 50 = 950.
		return getQuota().subtract(getReduceSum()).add(getIncreaseSum());
	}

	/** 占用：累计占用加上 amount，余额减少；负数 amount 撤销之前的占用 */
	public void reduceBalance(BigDecimal amount) {
		rawArchive.set("reducesum", getReduceSum().add(amount));
		updateRawBalance();
	}

	/** 返还：累计返还加上 amount，余额增加；负数 amount 撤销之前的返还 */
	public void increaseBalance(BigDecimal amount) {
		rawArchive.set("increasesum", getIncreaseSum().add(amount));
		updateRawBalance();
	}

	/** The stored balance of the normal archive leaves out temporary quota, as the archive change audit keeps it. */
	public void updateRawBalance() {
		// With the same figures, the stored balance becomes 1000 - 300 + 50 = 750, while
		// getBalance still reports 950.
		rawArchive.set("balance", dec(rawArchive, "quota").subtract(getReduceSum()).add(getIncreaseSum()));
	}

	/** 普通档案及其临时档案，保存档案时整体保存 */
	public List<DynamicObject> getRawArchives() {
		// The normal row comes first, followed by the temporary rows in the order they were added.
		// OverdueArchiveLoader reads index 0 as the normal row.
		List<DynamicObject> raws = new ArrayList<>(tempArchives.size() + 1);
		raws.add(rawArchive);
		raws.addAll(tempArchives);
		return raws;
	}

	public int getCurrencyPrecision() {
		return currencyPrecision;
	}

	public void setCurrencyPrecision(int currencyPrecision) {
		this.currencyPrecision = currencyPrecision;
	}

	public long getUnit() {
		return unit;
	}

	public void setUnit(long unit) {
		this.unit = unit;
	}

	/**
	 * A null figure counts as zero, so a row with no quota or sums yet still adds up.
	 */
	private static BigDecimal dec(DynamicObject row, String field) {
		BigDecimal value = row.getBigDecimal(field);
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public String toString() {
		return "CreditArchive{id=" + getId() + ", dimensionValue="
				+ (dimensionValue == null ? null : dimensionValue.getValue()) + ", quota=" + getQuota()
				+ ", tempQuota=" + getTempQuota() + ", reducesum=" + getReduceSum() + ", increasesum="
				+ getIncreaseSum() + ", balance=" + getBalance() + "}";
	}
}
