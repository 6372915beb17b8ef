package kd.scmc.ccm.business.check;

import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.journal.JournalGroup;

/**
 * 信用检查器：检查一个单据的流水组是否超出信用档案的额度
 */
public interface CreditChecker {

	/**
	 * @param journalGroup 单据的流水组
	 * @param archives 已加载的信用档案
	 * @return 检查结果，失败时带提示信息
	 */
	CheckResult check(JournalGroup journalGroup, ArchiveCollection archives);
}
