package kd.scmc.ccm.business.factory;

import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.archives.OverdueArchiveLoader;
import kd.scmc.ccm.business.archives.QuotaArchiveLoader;

/**
 * 按信控类型选择信用档案加载器
 */
public class ArchiveLoaderFactory {

	/**
	 * "days" 逾期天数 / "overdueamt" 逾期额度：档案余额由超期单据计算；其他类型（amount, qty, privilegeamt,
	 * privilegeday）：余额取自档案的占用和返还。
	 */
	public static ArchiveLoader getArchiveLoader(String quotaType) {
		// The match is case-sensitive, so "DAYS" falls to the quota loader. A null type does too.
		if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
			return new OverdueArchiveLoader();
		}
		return new QuotaArchiveLoader();
	}

	/**
	 * A recalculation recomputes the stored usage of the archives, so it always works on the
	 * archives as stored, whatever the quota type.
	 */
	public static ArchiveLoader getArchiveLoader(String quotaType, boolean isRecalFlag) {
		// The recalculation flag wins over the quota type.
		if (isRecalFlag) {
			return new QuotaArchiveLoader();
		}
		return getArchiveLoader(quotaType);
	}
}
