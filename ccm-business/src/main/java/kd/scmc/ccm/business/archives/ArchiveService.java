/*
 * Applies the amounts of one journal group to the credit archives found by each journal's
 * dimension value by moving the archive's running reduce or increase sum. It reports the outcome
 * in a single successful CheckResult.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;

import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;

/**
 * 按流水更新信用档案余额
 */
public class ArchiveService {

	/**
	 * REDUCE 流水占用档案余额，INCREASE 流水返还；isReverse 时撤销这些流水已生效的占用/返还。
	 * 每条更新了档案的流水记下档案id，没有档案的流水保持0，不会被保存。一条已记有档案id的流水只在
	 * 该档案上撤销。
	 */
	public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
		CheckResult result = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
		result.setSuccess(true);
		result.setBillno(journalGroup.getBillNo());
		for (Journal journal : journalGroup.getJournals()) {
			CreditArchive archive = archives.get(journal.getDimensionValue());
			if (archive == null || (journal.getArchiveId() != 0L && journal.getArchiveId() != archive.getId())) {
				continue;
			}
			// Reversing negates the amount. A REDUCE journal of 100, when reversed, calls
			// reduceBalance(-100), which lowers the reduce sum by 100 and raises the balance by
			// 100.
			BigDecimal amount = isReverse ? journal.getAmount().negate() : journal.getAmount();
			String direction = journal.getDirection();
			if ("REDUCE".equals(direction)) {
				archive.reduceBalance(amount);
			} else if ("INCREASE".equals(direction)) {
				archive.increaseBalance(amount);
			}
			journal.setArchiveId(archive.getId());
			result.setDirection(direction);
			// Each applied journal overwrites these fields, so the result shows the last one, with
			// its amount unsigned even when reversing.
			result.setAmount(journal.getAmount());
			result.setBalance(archive.getBalance());
			result.setUnit(archive.getUnit());
		}
		return result;
	}
}
