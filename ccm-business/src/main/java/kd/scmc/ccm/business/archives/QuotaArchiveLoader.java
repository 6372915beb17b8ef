/*
 * Reads the credit archives of a scheme from ccm_archive in two queries. The first reads the
 * normal rows valid today, optionally limited to given dimension values. The second reads the
 * temporary rows valid today that point at those normals through relatedid, and each is attached
 * to its normal archive by id. Each normal row becomes a CreditArchive carrying the scheme's
 * currency precision and a unit. For quantity schemes, a material's base unit is looked up once
 * per material per load.
 */
package kd.scmc.ccm.business.archives;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 额度、数量、特权类方案的信用档案加载器：读取方案下今天有效的普通档案（ccm_archive）及其临时档案，
 * 余额取自档案的额度与累计占用/返还。
 */
public class QuotaArchiveLoader implements ArchiveLoader {

	private static final String FIELDS = "id,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,balance,"
			+ "archivetype,relatedid,begindate,enddate";

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme) {
		return load(scheme, null);
	}

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		// Values are compared as strings in the filter, so dimension values with the same string
		// collapse into one.
		Set<String> values = new HashSet<>();
		for (DimensionValue dimensionValue : dimensionValues) {
			values.add(dimensionValue.getValue());
		}
		// An empty request returns an empty collection without querying, rather than running an
		// in-filter with no values.
		if (values.isEmpty()) {
			return new ArchiveCollection();
		}
		return load(scheme, new QFilter("dimensionvalue", "in", values));
	}

	private ArchiveCollection load(CreditScheme scheme, QFilter dimensionValueFilter) {
		List<QFilter> filters = validFilters(scheme);
		filters.add(new QFilter("archivetype", "=", "normal"));
		if (dimensionValueFilter != null) {
			filters.add(dimensionValueFilter);
		}
		DynamicObject[] normals = BusinessDataServiceHelper.load("ccm_archive", FIELDS, filters.toArray(new QFilter[0]));

		ArchiveCollection archives = new ArchiveCollection();
		// With no normal rows there is nothing for temporary rows to attach to, so the second
		// query is skipped.
		if (normals.length == 0) {
			return archives;
		}
		Map<Long, CreditArchive> byId = new HashMap<>();
		Map<Object, Long> materialUnits = new HashMap<>();
		for (DynamicObject raw : normals) {
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			dimensionValue.setValue(raw.getString("dimensionvalue"));
			CreditArchive archive = new CreditArchive(raw, dimensionValue);
			archive.setCurrencyPrecision(scheme.getCurrencyPrecision());
			archive.setUnit(getUnit(scheme, dimensionValue, materialUnits));
			archives.add(archive);
			byId.put(raw.getLong("id"), archive);
		}

		// 临时档案：同样今天有效，relatedid 指向普通档案
		List<QFilter> tempFilters = validFilters(scheme);
		tempFilters.add(new QFilter("archivetype", "=", "temp"));
		// Only temporary rows of the loaded normals are read, and a temporary row not valid today
		// adds no quota.
		tempFilters.add(new QFilter("relatedid", "in", byId.keySet()));
		DynamicObject[] temps = BusinessDataServiceHelper.load("ccm_archive", FIELDS, tempFilters.toArray(new QFilter[0]));
		for (DynamicObject temp : temps) {
			CreditArchive archive = byId.get(temp.getLong("relatedid"));
			if (archive != null) {
				archive.addTempArchive(temp);
			}
		}
		return archives;
	}

	/**
	 * The archive is valid today when it begins by the end of today and ends no earlier than the
	 * start of today.
	 */
	private List<QFilter> validFilters(CreditScheme scheme) {
		Date today = new Date();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("scheme", "=", scheme.getId()));
		// A row beginning at 15:00 today passes because it is compared with the end of today. A
		// row ending yesterday fails against the start of today.
		filters.add(new QFilter("begindate", "<=", DateUtils.getEndOfDay(today)));
		filters.add(new QFilter("enddate", ">=", DateUtils.getStartOfDay(today)));
		return filters;
	}

	/**
	 * Amount types count in the scheme currency. Quantities count in the base unit of the material
	 * the dimension value holds; a dimension without a material role has no unit.
	 */
	private long getUnit(CreditScheme scheme, DimensionValue dimensionValue, Map<Object, Long> materialUnits) {
		if (!"qty".equals(scheme.getQuotaType().getQuotaType())) {
			return scheme.getCurrency();
		}
		for (Role role : scheme.getDimension().getRoles()) {
			if ("bd_material".equals(role.getBasedataEntityKey())) {
				Object materialId = dimensionValue.getValue(role);
				Long unit = materialUnits.get(materialId);
				if (unit == null) {
					// A material that is not found gets unit 0. The 0 is cached as well, so that
					// material is not queried again within this load.
					DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
							new QFilter[] { new QFilter("id", "=", materialId) });
					unit = material == null ? 0L : material.getLong("baseunit");
					materialUnits.put(materialId, unit);
				}
				return unit;
			}
		}
		return 0L;
	}
}
