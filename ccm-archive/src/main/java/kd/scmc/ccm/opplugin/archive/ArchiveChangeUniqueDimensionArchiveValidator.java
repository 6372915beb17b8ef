/*
 * Rejects change bill rows whose target credit archive is missing, and, for yearly-validity
 * schemes, rows whose new date range overlaps another normal archive with the same scheme and
 * dimension combination. A first pass over all bills gathers archive IDs, scheme IDs and
 * combination strings; these drive one cache load for existence and one query for candidate
 * archives. A second pass checks each row against both results. Combinations are compared as
 * strings from getDimensionValue against the stored dimensionvalue, so the two formats must match.
 */
package kd.scmc.ccm.opplugin.archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * @see 功能说明：
 *
 * 			校验：
 * 			1.分录中变更后的信用档案id是否存在
 * 			2.同一维度组合下，生效日期的唯一性
 */
public class ArchiveChangeUniqueDimensionArchiveValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = getDataEntities();
		// 变更信用档案ID集合
		Set<Long> changeBillArchiveIDSet = new HashSet<>(16);
		// 信用方案
		Set<Long> schemeIds=new HashSet<>(16);
		// 维度组合
		Set<String> dimensionValueSet = new HashSet<>(16);
		// 循环一遍，取所有档案id集合
		for(ExtendedDataEntity data:datas){
			DynamicObject archiveChange = data.getDataEntity();
			if (archiveChange == null) {
				continue;
			}
			DynamicObject scheme = archiveChange.getDynamicObject("scheme");
			// Bills with no scheme or no dimension are skipped in both passes, so their rows get
			// no checks at all.
			if(scheme == null || scheme.getDynamicObject("dimension") == null){
				continue;
			}
			schemeIds.add(scheme.getLong("id"));
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			// 维度对应的角色字段
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			List<String> fieldKeys = mapper.getRoleFieldKeys();
			DynamicObjectCollection entrys = archiveChange.getDynamicObjectCollection("schemeentry");
			if(entrys != null && entrys.size()>0){
				for(DynamicObject entry:entrys){
					if (entry == null ) {
						continue;
					}
					// Only rows with a positive archive ID feed the lookup sets; rows with ID zero
					// are still reported in the second pass.
					if (entry.getLong("archiveid")>0) {
						// 变更后信用档案id
						changeBillArchiveIDSet.add(entry.getLong("archiveid"));
						// 维度组合
						String dimensionValue = getDimensionValue(fieldKeys, entry);
						dimensionValueSet.add(dimensionValue);
					}

				}
			}
		}
		// 获取信用档案是否存在
		Map<Object,DynamicObject> existArchives = BusinessDataServiceHelper.loadFromCache(changeBillArchiveIDSet.toArray(),"ccm_archive");
		// 获取不同维度组合下有效期为年度的普通档案
		QFilter schemeFilter = new QFilter("scheme", "in",schemeIds);
		// Candidates are limited to normal archives in the bills' schemes, with yearly validity,
		// whose dimension value is one of the row combinations.
		QFilter schemeValidityFilter = new QFilter("scheme.validity", "in","YEAR");
		QFilter typeFilter = new QFilter("archivetype", "=","normal");
		QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in",dimensionValueSet);
		// This result set is shared by all rows and is closed once, after the second pass.
		DataSet archiveDS = QueryServiceHelper.queryDataSet(
				ArchiveChangeUniqueDimensionArchiveValidator.class.getName(),
				"ccm_archive",
				"id,scheme,archivetype,dimensionvalue,begindate,enddate",
				new QFilter[] { schemeFilter,schemeValidityFilter,typeFilter,dimensionValueFilter},null);
		for(ExtendedDataEntity data:datas){
			DynamicObject archiveChange = data.getDataEntity();
			if (archiveChange == null) {
				continue;
			}
			DynamicObject scheme = archiveChange.getDynamicObject("scheme");
			if(scheme == null || scheme.getDynamicObject("dimension") == null){
				continue;
			}
			long schemeId = scheme.getLong("id");
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			// 维度对应的角色字段
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			List<String> fieldKeys = mapper.getRoleFieldKeys();

			// 分录信息
			DynamicObjectCollection rows = archiveChange.getDynamicObjectCollection("schemeentry");
			if(rows != null){
				for(int i=0; i < rows.size(); ++i){
					DynamicObject row = rows.get(i);
					if (row == null) {
						continue;
					}
					// A row fails the existence check when its ID is zero or, if the cache lookup
					// returned a map, when the ID is not in it; only rows that pass get the
					// overlap check.
					long archiveIDInRow = row.getLong("archiveid");

					// 校验两个：一个是信用档案是否存在，一个是生效日期的重叠校验
					if(archiveIDInRow == 0 || (existArchives != null && !existArchives.containsKey(archiveIDInRow))){
						this.addMessage(
								data,
								String.format(
										ResManager.loadKDString(
												"信用档案设置第%1$s行档案不存在，请修改。",
												"ArchiveChangeUniqueDimensionArchiveValidator_0",
												"scmc-ccm-opplugin", new Object[0]),
										i+1
								),
								ErrorLevel.Error
						);
					} else {
						// 本年档案,不允许档案的生效日期与已存在的其他档案生效日期有重叠

						if ("YEAR".equals(scheme.getString("validity"))) {
							// Rows missing either new date skip the overlap check.
							Date newBeginDate = row.getDate("begindate");
							Date newEndDate = row.getDate("enddate");
							if (newBeginDate == null || newEndDate == null) {
								continue;
							}
							String rowDV = getDimensionValue(fieldKeys, row);
							if (archiveDS != null) {
								// Each row walks its own copy of the shared result set and closes
								// that copy afterwards, so every row sees all candidates.
								DataSet archiveCopyDS = archiveDS.copy();
								while (archiveCopyDS.hasNext()) {
									Row archive = archiveCopyDS.next();
									long archiveSchemeID = archive.getLong("scheme");
									String archiveDV = archive.getString("dimensionvalue");
									Date archiveBeginDate = archive.getDate("begindate");
									Date archiveEndDate = archive.getDate("enddate");
									if (archiveBeginDate == null || archiveEndDate == null) {
										continue;
									}
									// Only an archive with the same scheme and combination counts,
									// and the archive this row changes is excluded so the row does
									// not clash with its own old range.
									if (schemeId == archiveSchemeID && rowDV.equals(archiveDV) && archiveIDInRow != archive.getLong("id")) {
										// The new range is widened to whole days, as the audit
										// operation stores it.
										Date newBeginDateSt = DateUtils.getStartOfDay(newBeginDate);
										Date newEndDateSt = DateUtils.getEndOfDay(newEndDate);
										// Ranges clash unless the existing one starts after the
										// new end or ends before the new start. For example,
										// existing day 10 to day 20 against new day 15 to day 25
										// clashes, while new day 21 to 25 does not. Meeting at one
										// instant counts as a clash.
										if (!(archiveBeginDate.after(newEndDateSt) || archiveEndDate.before(newBeginDateSt))) {
											// Dates in the message are shown as yyyyMMdd, and one
											// message is added for each clashing archive.
											SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
											this.addMessage(
													data,
													String.format(
															ResManager.loadKDString(
																	"信用档案设置第%1$s行“维度成员值”组合的“生效日期范围”与已存在的信用档案生效日期范围“%2$s-%3$s”有交叉，请修改。",
																	"ArchiveChangeUniqueDimensionArchiveValidator_1",
																	"scmc-ccm-opplugin", new Object[0]),
															i+1,format.format(archiveBeginDate),format.format(archiveEndDate)
													),
													ErrorLevel.Error
											);
										}
									}

								}
								archiveCopyDS.close();

							}


						}
					}
				}
			}

		}
		// Closing here releases the query result once all bills have been checked.
		if (archiveDS != null) {
			archiveDS.close();
		}
	}

	/**
	 * 获取维度组合
	 */
	private String getDimensionValue(List<String> fieldKeys, DynamicObject row) {
		List<String> pkValues=new LinkedList<>();
		for (String fieldKey : fieldKeys) {
			if(row.getDynamicObject(fieldKey) == null){
				pkValues.add(String.valueOf(0l));
			} else {
				DynamicProperty property = row.getDynamicObject(fieldKey).getDynamicObjectType().getProperty("masterid");
				if (property == null) {
					pkValues.add(row.getDynamicObject(fieldKey).getString("id"));
				} else {
					pkValues.add(row.getDynamicObject(fieldKey).getString("masterid"));
				}
			}
		}
		return String.join("-", pkValues);
	}
}
