/*
 * Blocks unaudit of a credit archive apply bill while an archive referenced by its rows is still
 * used by a credit journal, a temporary archive bill or an archive change bill. validate gathers
 * the archiveid of every entry row across all bills into one set, then runs the three checks in
 * turn. Each check issues one query for all bills and adds at most one message per bill, so a bill
 * can collect up to three messages.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.common.util.OrmFacade;

public class ArchiveUnAuditValidator extends AbstractValidator {

	private OrmFacade ormFacade = new OrmFacade();

	@Override
	public void validate() {
		DynamicObject archiveApply;
		DynamicObjectCollection rows;

		ExtendedDataEntity[] datas = getDataEntities();

		// One shared set lets each check below query once for all bills instead of once per bill.
		Set<Long> archiveApplyByArchiveIds = new HashSet<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			archiveApply = data.getDataEntity();
			rows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject row : rows) {
				archiveApplyByArchiveIds.add(row.getLong("archiveid"));
			}

		}

		existJournalValidate(datas, archiveApplyByArchiveIds);

		existTempArchiveValidate(datas, archiveApplyByArchiveIds);

		existArchiveChangeValidate(datas, archiveApplyByArchiveIds);

	}

	/**
	 * 校验是否关联流水
	 */
	private void existJournalValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {
		DynamicObject archiveApply;
		DynamicObjectCollection rows;

		QFilter[] filters = new QFilter[] { new QFilter("archiveid", "in", archiveApplyByArchiveIds) };
		DynamicObjectCollection journals = ormFacade.query("ccm_journal", "archiveid", filters);
		// A set gives constant-time lookups in the per-row loop below.
		Set<Long> journalByArchiveIds = new HashSet<>();
		for (DynamicObject journal : journals) {
			journalByArchiveIds.add(journal.getLong("archiveid"));
		}
		for (ExtendedDataEntity data : datas) {
			archiveApply = data.getDataEntity();
			// 校验是否存在关联产生的流水记录。
			rows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject row : rows) {
				if (journalByArchiveIds.contains(row.getLong("archiveid"))) {
					this.addErrorMessage(data,
							ResManager.loadKDString("\u5b58\u5728\u4fe1\u7528\u6d41\u6c34\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002", "ArchiveUnAuditValidator_0","scmc-ccm-opplugin"));
					// One message per bill is enough, so the row loop stops at the first hit.
					break;
				}
			}
		}
	}

	/**
	 * 存在临时档案
	 */
	private void existTempArchiveValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {

		DynamicObject archiveApply;
		DynamicObjectCollection archiveApplyRows;

		DynamicObjectCollection temparchiveRows;
		DynamicObject[] tempArchives = ormFacade.load("ccm_temp_archive", "temparchiveentry.mainarchiveid",
				new QFilter[] { new QFilter("temparchiveentry.mainarchiveid", "in", archiveApplyByArchiveIds) });
		// When no temporary archive bill references any of the ids, the check ends without
		// visiting the bills.
		if (ObjectUtils.isEmpty(tempArchives)) {
			return;
		}
		List<Long> tempArchiveByArchiveIds = new LinkedList<>();
		// Loaded bills bring all their entry rows, so the list can hold ids outside the set. Only
		// ids of the bills being unaudited are tested, and any of those on a loaded bill is
		// already in the set, so the extra ids never change the result.
		for (DynamicObject tempArchive : tempArchives) {
			temparchiveRows = tempArchive.getDynamicObjectCollection("temparchiveentry");
			for (DynamicObject temparchiveRow : temparchiveRows) {
				tempArchiveByArchiveIds.add(temparchiveRow.getLong("mainarchiveid"));
			}
		}
		for (ExtendedDataEntity data : datas) {
			archiveApply = data.getDataEntity();
			// 校验当前已审核的信用档案 是否存在临时档案申请单
			archiveApplyRows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject archiveApplyRow : archiveApplyRows) {
				if (tempArchiveByArchiveIds.contains(archiveApplyRow.getLong("archiveid"))) {
					this.addErrorMessage(data,
							ResManager.loadKDString("\u5b58\u5728\u4e34\u65f6\u6863\u6848\u7533\u8bf7\u5355\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002", "ArchiveUnAuditValidator_1","scmc-ccm-opplugin"));
					break;
				}
			}
		}
	}

	/**
	 * 存在信用档案变更单
	 */
	private void existArchiveChangeValidate(ExtendedDataEntity[] datas, Set<Long> archiveApplyByArchiveIds) {

		DynamicObject archiveApply;
		DynamicObjectCollection archiveApplyRows;

		DynamicObjectCollection archiveChangeRows;
		// The filter is on archiveid alone, with no status condition, so any change bill
		// referencing one of the archives blocks unaudit.
		DynamicObject[] archiveChanges = ormFacade.load("ccm_archive_change", "schemeentry.archiveid",
				new QFilter[] { new QFilter("schemeentry.archiveid", "in", archiveApplyByArchiveIds) });
		// No referencing change bill means nothing to report, so the bills are not visited.
		if (ObjectUtils.isEmpty(archiveChanges)) {
			return;
		}
		List<Long> archiveChangeByArchiveIds = new LinkedList<>();
		for (DynamicObject archiveChange : archiveChanges) {
			archiveChangeRows = archiveChange.getDynamicObjectCollection("schemeentry");
			for (DynamicObject archiveChangeRow : archiveChangeRows) {
				archiveChangeByArchiveIds.add(archiveChangeRow.getLong("archiveid"));
			}
		}
		for (ExtendedDataEntity data : datas) {
			archiveApply = data.getDataEntity();
			// 校验当前已审核的信用档案 是否存在信用档案变更申请单
			archiveApplyRows = archiveApply.getDynamicObjectCollection("entry");
			for (DynamicObject archiveApplyRow : archiveApplyRows) {
				// List lookup is linear in the number of collected change rows; the first hit adds
				// the message and ends this bill's loop.
				if (archiveChangeByArchiveIds.contains(archiveApplyRow.getLong("archiveid"))) {
					this.addErrorMessage(data,
							ResManager.loadKDString("\u5b58\u5728\u4fe1\u7528\u6863\u6848\u53d8\u66f4\u7533\u8bf7\u5355\uff0c\u65e0\u6cd5\u53cd\u5ba1\u6838\u3002", "ArchiveUnAuditValidator_2","scmc-ccm-opplugin"));
					break;
				}
			}
		}
	}

}
