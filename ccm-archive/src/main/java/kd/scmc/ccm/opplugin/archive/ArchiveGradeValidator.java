/*
 * Requires a credit grade on every detail row of an archive apply, archive change or temporary
 * archive bill when the bill's scheme dimension has an entry whose role number is CUSTOMER. Scheme
 * ids from all bills are gathered first so getSchemeSet loads the schemes in one call. matchScheme
 * then picks each bill's loaded scheme by id, and getIsExistCustomer reads that scheme's dimension
 * entries.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.common.util.OrmFacade;

public class ArchiveGradeValidator extends AbstractValidator {

	private OrmFacade ormFacade = new OrmFacade();

	@Override
	public void validate() {

		String rowName;
		DynamicObject dimension;
		boolean isExistCustomer;
		DynamicObjectCollection rows;
		String errMessage;
		int rowCount;

		ExtendedDataEntity[] datas = getDataEntities();
		// 一次性加载所有单据的方案
		Set<Long> schemeIds = new HashSet<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject archive = data.getDataEntity();
			DynamicObject scheme = archive.getDynamicObject("scheme");
			// Every bill is expected to carry a scheme here; the set also collapses bills sharing
			// one scheme into one id.
			schemeIds.add(scheme.getLong("id"));
		}
		Set<DynamicObject> schemeSet = getSchemeSet(schemeIds);
		for (ExtendedDataEntity data : datas) {
			DynamicObject archive = data.getDataEntity();
			String archiveName = archive.getDataEntityType().getName();
			rowName = "";
			// 新增、变更、临时档案 的明细字段名称
			if ("ccm_archive_apply".equals(archiveName)) {
				rowName = "entry";
			} else if ("ccm_archive_change".equals(archiveName)) {
				rowName = "schemeentry";
			} else if ("ccm_temp_archive".equals(archiveName)) {
				rowName = "temparchiveentry";
			}
			DynamicObject scheme = archive.getDynamicObject("scheme");
			// Replaced with the copy loaded by getSchemeSet, whose dimension is read next.
			scheme = matchScheme(scheme.getLong("id"), schemeSet);
			dimension = scheme.getDynamicObject("dimension");
			// 是否存在 “客户”角色
			isExistCustomer = this.getIsExistCustomer(dimension);
			if (isExistCustomer) {
				rows = archive.getDynamicObjectCollection(rowName);
				rowCount = 0;
				for (DynamicObject row : rows) {
					// rowCount is 1 for the first row, so the message gives the row position as
					// shown to the user.
					rowCount++;
					if (ObjectUtils.isEmpty(row.get("grade"))) {
						errMessage = ResManager.loadKDString("\u8bf7\u586b\u5199\u7b2c%s\u884c\u4fe1\u7528\u7b49\u7ea7\u5b57\u6bb5\u3002", "ArchiveGradeValidator_1", "scmc-ccm-opplugin");
						this.addErrorMessage(data, String.format(errMessage, rowCount));
					}
				}
			}
		}
	}

	/**
	 * @Description 根据id获取方案
	 */
	private Set<DynamicObject> getSchemeSet(Set<Long> schemeIds) {

		MainEntityType dt = EntityMetadataCache.getDataEntityType("ccm_scheme");

		DynamicObject[] schemes = ormFacade.load(schemeIds.toArray(), dt);

		Set<DynamicObject> schemeSet = new HashSet<>(schemes.length);

		for (DynamicObject scheme : schemes) {
			schemeSet.add(scheme);
		}

		return schemeSet;
	}

	/**
	 * @Description 匹配档案列表中的方案与方案集合中的方案
	 */
	private DynamicObject matchScheme(long schemeId, Set<DynamicObject> schemeSet) {

		// Scans the whole set; if no scheme has the id an empty DynamicObject is returned, and if
		// several match the last one wins.
		DynamicObject nowScheme = new DynamicObject();
		for (DynamicObject scheme : schemeSet) {
			if (scheme.getLong("id") == schemeId) {
				nowScheme = scheme;
			}
		}
		return nowScheme;
	}

	/**
	 * @Description 维度中是否存在“客户”角色
	 */
	private boolean getIsExistCustomer(DynamicObject dimension) {

		DynamicObjectCollection rows;

		rows = dimension.getDynamicObjectCollection("entry");

		for (DynamicObject row : rows) {
			// Returns on the first entry whose role number is CUSTOMER; false only after every
			// entry has been checked.
			if ("CUSTOMER".equals(row.getDynamicObject("role").getString("number"))) {
				return true;
			}
		}

		return false;
	}

}
