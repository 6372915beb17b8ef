package kd.scmc.ccm.business.archives;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用档案校验：流水的维度值必须有今天有效的信用档案
 */
public class ArchiveValidator {

	/**
	 * 检查时校验，见 {@link #validate(List, ArchiveCollection, boolean)}
	 */
	public List<CheckResult> validate(List<JournalGroup> journalGroups, ArchiveCollection archives) {
		return validate(journalGroups, archives, false);
	}

	/**
	 * Gives one failed result per group whose journal has no archive, naming the scheme and the
	 * dimension value. On update (isUpdate) a saved journal that was applied to another archive
	 * than the one now valid for its dimension value fails as well, so it is neither reversed nor
	 * deleted.
	 *
	 * @param isUpdate 是否更新余额时的校验
	 * @return 失败结果，全部通过时为空
	 */
	public List<CheckResult> validate(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isUpdate) {
		List<CheckResult> results = new LinkedList<>();
		// A null group list yields no failures, but archives must not be null once any journal
		// exists.
		if (journalGroups == null) {
			return results;
		}
		for (JournalGroup group : journalGroups) {
			for (Journal journal : group.getJournals()) {
				CreditArchive archive = archives.get(journal.getDimensionValue());
				String message = null;
				if (archive == null) {
					message = ResManager.loadKDString("单据在信控方案“%1$s”中未找到维度值“%2$s”对应的有效信用档案。",
							"ArchiveValidator_0", "scmc-ccm-business");
				} else if (isUpdate && journal.getArchiveId() != 0L && journal.getArchiveId() != archive.getId()) {
					message = ResManager.loadKDString("单据在信控方案“%1$s”中维度值“%2$s”的信用流水所占用的信用档案已失效。",
							"ArchiveValidator_1", "scmc-ccm-business");
				}
				if (message != null) {
					CreditScheme scheme = group.getScheme();
					CheckResult result = new CheckResult(scheme, group.getMainEntityKey());
					result.setSuccess(false);
					result.setBillno(group.getBillNo());
					result.setDirection(journal.getDirection());
					result.setAmount(journal.getAmount());
					// %1$s takes the scheme name and %2$s the dimension value.
					result.setMessage(String.format(message, scheme.getName(), journal.getDimensionValue().getValue()));
					results.add(result);
					// Only the first failing journal of a group is reported, so each group gives
					// at most one result.
					break;
				}
			}
		}
		return results;
	}
}
