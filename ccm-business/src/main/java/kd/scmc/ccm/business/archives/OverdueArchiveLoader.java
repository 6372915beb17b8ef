package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.overdue.OverdueCalculator;
import kd.scmc.ccm.business.overdue.RuleBasedOverdueCalculator;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期天数（days）/逾期金额（overdueamt）方案的信用档案加载器。
 * The archives are read as stored (QuotaArchiveLoader); the used figure of each is the overdue
 * days or the overdue amount of its dimension value, calculated by RuleBasedOverdueCalculator
 * from the bill strategy's assigned entity, and the balance is the quota (with temporary quota)
 * less that figure. The figure lives in memory only: the stored archive rows are not changed.
 */
public class OverdueArchiveLoader implements ArchiveLoader {

	private OverdueCalculator calculator = new RuleBasedOverdueCalculator();

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme) {
		// The stored quota archives are loaded first, so an overdue archive exists only where a
		// normal archive is valid today.
		return withOverdue(scheme, new QuotaArchiveLoader().loadArchives(scheme));
	}

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		return withOverdue(scheme, new QuotaArchiveLoader().loadArchives(scheme, dimensionValues));
	}

	private ArchiveCollection withOverdue(CreditScheme scheme, ArchiveCollection stored) {
		// With no archives the calculator is never called and no context is set.
		if (stored.isEmpty()) {
			return stored;
		}
		// Insertion order keeps the archive order, and duplicates collapse so each dimension value
		// is calculated only once.
		Set<DimensionValue> dimensionValues = new LinkedHashSet<>();
		for (CreditArchive archive : stored) {
			dimensionValues.add(archive.getDimensionValue());
		}
		Map<DimensionValue, BigDecimal> overdues = new HashMap<>();
		// 统一码维度：计算器只按一个统一码回读单据，各维度值分开计算
		if (scheme.getDimension().getRoles().contains(new Role("CUSUNICODE"))) {
			for (DimensionValue dimensionValue : dimensionValues) {
				overdues.putAll(calculate(scheme, Collections.singleton(dimensionValue)));
			}
		} else {
			overdues.putAll(calculate(scheme, dimensionValues));
		}

		ArchiveCollection archives = new ArchiveCollection();
		for (CreditArchive archive : stored) {
			List<DynamicObject> raws = archive.getRawArchives();
			// The calculator's keys must equal the archives' dimension values; a value with no
			// entry counts as no overdue.
			BigDecimal overdue = overdues.get(archive.getDimensionValue());
			// 未到期（天数为负）或没有逾期单据时逾期为零
			if (overdue == null || overdue.signum() < 0) {
				overdue = BigDecimal.ZERO;
			}
			// The first raw row becomes the base archive and the rest are added back as temporary
			// archives. An empty row list would throw here.
			OverdueArchive overdueArchive = new OverdueArchive(raws.get(0), archive.getDimensionValue(), overdue);
			for (DynamicObject temp : raws.subList(1, raws.size())) {
				overdueArchive.addTempArchive(temp);
			}
			// Precision and unit are copied because the new archive is built from the raw rows
			// alone.
			overdueArchive.setCurrencyPrecision(archive.getCurrencyPrecision());
			overdueArchive.setUnit(archive.getUnit());
			archives.add(overdueArchive);
		}
		return archives;
	}

	/**
	 * The calculator reads the bill strategy of the current context's entity. When no context is
	 * bound, or its entity has no strategy in this scheme (a query by scheme), the scheme's first
	 * strategy is used for the calculation and the former context is put back afterwards.
	 */
	private Map<DimensionValue, BigDecimal> calculate(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
		CreditContext current = CreditContext.get();
		if (current != null && current.getEntityKey() != null && scheme.getBillStrategy(current.getEntityKey()) != null) {
			return calculator.calculate(scheme, dimensionValues);
		}
		// Throws when the scheme has no bill strategy.
		BillStrategy first = scheme.getBillStrategies().get(0);
		CreditContext context = new CreditContext();
		context.setEntityKey(first.getEntityKey());
		CreditContext.set(context);
		try {
			return calculator.calculate(scheme, dimensionValues);
		} finally {
			// The former context is put back even when none was bound before, so the temporary
			// context does not outlive the call.
			CreditContext.set(current);
		}
	}

	/**
	 * 逾期档案：余额 = 额度 + 临时额度 - 逾期天数（或逾期金额）
	 */
	public static class OverdueArchive extends CreditArchive {
		private final BigDecimal overdue;

		public OverdueArchive(DynamicObject rawArchive, DimensionValue dimensionValue, BigDecimal overdue) {
			super(rawArchive, dimensionValue);
			this.overdue = overdue;
		}

		@Override
		public BigDecimal getBalance() {
			// Example: a quota of 30 days and 45 overdue days give a balance of -15.
			return getQuota().subtract(overdue);
		}
	}
}
