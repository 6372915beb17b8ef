/*
 * Recalculates credit archive occupation in two steps and leaves the flow records alone.
 * recalculatePreview runs RecalculateService.recalculateFrom and stores the per-archive figures as
 * a ccm_recalrecord in preview status. recalculateConfirm later loads that record and copies the
 * stored sums onto the ccm_archive objects in the requested range. It then saves them through
 * CreditServiceFacade and sets the record to confirmed. The record status is the only guard
 * against confirming twice, so confirm must receive an id that preview returned.
 */
package kd.scmc.ccm.business.recalculatenew;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.recalculate.RecalculateService;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 无痕重算：从起始日期起的单据重算档案占用，不改动流水。
 * <p>
 * 预览的结果保存为一条重算记录（ccm_recalrecord：方案、范围、起始日期、状态，分录每个档案一行：
 * 档案、维度值、额度、累计占用、累计返还、余额），确认时按记录把这些数写回档案。
 */
public class RecalculateNewService {

	private static final String RECORD_ENTITY = "ccm_recalrecord";
	private static final String STATUS_PREVIEW = "preview";
	private static final String STATUS_CONFIRMED = "confirmed";

	/**
	 * 预览重算：档案不保存，结果记为一条重算记录
	 *
	 * @return 重算记录ID → 重算后的档案
	 */
	public Map<Long, List<CreditArchive>> recalculatePreview(CreditScheme scheme, String dimensionRangeMode,
			List<DimensionValue> srcDimValueRange, Date beginDate) {
		List<CreditArchive> archives = new RecalculateService().recalculateFrom(scheme, dimensionRangeMode,
				srcDimValueRange, beginDate);

		DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(RECORD_ENTITY));
		record.set("scheme", scheme.getId());
		record.set("rangemode", dimensionRangeMode);
		record.set("begindate", beginDate);
		record.set("createtime", new Date());
		record.set("status", STATUS_PREVIEW);
		DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
		for (CreditArchive archive : archives) {
			DynamicObject row = entry.addNew();
			row.set("archive", archive.getId());
			row.set("dimensionvalue", archive.getDimensionValue().getValue());
			row.set("quota", archive.getQuota());
			row.set("reducesum", archive.getReduceSum());
			row.set("increasesum", archive.getIncreaseSum());
			row.set("balance", archive.getBalance());
		}
		SaveServiceHelper.save(new DynamicObject[] { record });

		Map<Long, List<CreditArchive>> result = new HashMap<>(1);
		result.put(record.getLong("id"), archives);
		return result;
	}

	/**
	 * 确认重算：把重算记录中的累计占用、累计返还和余额写回档案。
	 * 记录不存在、不属于该方案或已确认过时不写，返回false。部分范围时只写给出的维度值。
	 *
	 * @return 档案是否持久化
	 */
	public boolean recalculateConfirm(Long recordId, CreditScheme scheme, String dimensionRangeMode,
			List<DimensionValue> srcDimValueRange) {
		// A null id skips the load and gives an empty array, so it falls into the not-found branch
		// and returns false.
		DynamicObject[] records = recordId == null ? new DynamicObject[0]
				: BusinessDataServiceHelper.load(new Object[] { recordId }, EntityMetadataCache.getDataEntityType(RECORD_ENTITY));
		DynamicObject record = records.length == 0 ? null : records[0];
		if (record == null || record.getLong("scheme.id") != scheme.getId()
				|| !STATUS_PREVIEW.equals(record.getString("status"))) {
			return false;
		}
		// For a partial range, only rows whose stored dimension value string is among the given
		// values are written; e.g. range {A, B} over rows A, B, C writes A and B.
		boolean isAll = RecalculateService.isAllRange(dimensionRangeMode, srcDimValueRange);
		Set<String> range = new HashSet<>();
		if (!isAll) {
			for (DimensionValue dimensionValue : srcDimValueRange) {
				range.add(dimensionValue.getValue());
			}
		}
		// Keyed by archive id read as a Long, while the lookup below uses each loaded archive's
		// primary key value, so the two must be equal as map keys. If two rows name the same
		// archive, the later row wins.
		Map<Object, DynamicObject> rows = new HashMap<>();
		for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
			if (isAll || range.contains(row.getString("dimensionvalue"))) {
				rows.put(row.getLong("archive.id"), row);
			}
		}
		List<CreditArchive> archives = new ArrayList<>(rows.size());
		if (!rows.isEmpty()) {
			DynamicObject[] rawArchives = BusinessDataServiceHelper.load(rows.keySet().toArray(),
					EntityMetadataCache.getDataEntityType("ccm_archive"));
			for (DynamicObject rawArchive : rawArchives) {
				DynamicObject row = rows.get(rawArchive.getPkValue());
				// Only the two sums are taken from the record; the quota stays as loaded, and
				// updateRawBalance is called instead of copying the stored balance column.
				rawArchive.set("reducesum", row.getBigDecimal("reducesum"));
				rawArchive.set("increasesum", row.getBigDecimal("increasesum"));
				DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
				dimensionValue.setValue(row.getString("dimensionvalue"));
				CreditArchive archive = new CreditArchive(rawArchive, dimensionValue);
				archive.updateRawBalance();
				archives.add(archive);
			}
		}
		// In debug mode the archives are rebuilt but nothing is saved and the record stays in
		// preview.
		if (Monitor.isDebugMode()) {
			return false;
		}
		// Archives are saved before the record is marked, so if this save throws, the record is
		// still in preview and can be confirmed again.
		new CreditServiceFacade().saveArchives(archives);
		record.set("status", STATUS_CONFIRMED);
		record.set("confirmtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { record });
		return true;
	}
}
