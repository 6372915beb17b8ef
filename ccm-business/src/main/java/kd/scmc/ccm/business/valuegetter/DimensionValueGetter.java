/*
 * Builds a DimensionValue for the scheme's dimension. For each role in order, it reads the field
 * that the document's registration config maps to the role type and turns the raw value into an
 * id. The config is looked up on every call. A role with no mapped field or a null value is stored
 * with null.
 */
package kd.scmc.ccm.business.valuegetter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 维度值取值器：按单据配置的角色字段，从单据或分录行取出方案维度的维度值。
 * 带主数据（masterid）的基础资料取 masterid，其余取 id；客户统一码角色（CUSUNICODE）取包含该客户的统一码 ID，
 * 没有统一码时仍为客户 ID。分录上的角色字段从分录行取，表头角色字段经分录行的父对象（单据）取。
 */
public class DimensionValueGetter implements ValueGetter {

	private final CreditScheme scheme;
	private final CreditContext context;

	public DimensionValueGetter(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
	}

	@Override
	public Object get(DynamicObject obj) {
		// Precondition: the scheme has a bill strategy with a config for the context's entity,
		// since the loop uses it for every role.
		EntityConfig config = scheme.getEntityConfig(context);
		DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
		for (Role role : scheme.getDimension().getRoles()) {
			Field field = config.getRoleField(role.getRoleType());
			Object value = field == null ? null : MetadataUtils.readField(obj, field);
			dimensionValue.putValue(role, getRoleValue(role, value));
		}
		return dimensionValue;
	}

	private Object getRoleValue(Role role, Object value) {
		if (value == null) {
			return null;
		}
		if ("CUSUNICODE".equals(role.getRoleType())) {
			// A customer given as a base data object is reduced to its primary key before the
			// query.
			Object customerId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
			DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer",
					new QFilter[] { new QFilter("entry.e_customer", "=", customerId) });
			// When several unicode records list the customer, the id of the first returned row is
			// used.
			return cusunicodes.isEmpty() ? customerId : cusunicodes.get(0).getLong("id");
		}
		if (value instanceof DynamicObject) {
			DynamicObject basedata = (DynamicObject) value;
			// The type must declare masterid and the value must be set; otherwise the object's own
			// key is used.
			if (basedata.getDynamicObjectType().getProperty("masterid") != null && basedata.get("masterid") != null) {
				Object masterId = basedata.get("masterid");
				return masterId instanceof DynamicObject ? ((DynamicObject) masterId).getPkValue() : masterId;
			}
			return basedata.getPkValue();
		}
		// 整数字段存的是 id，基础资料带主数据时换成 masterid
		MainEntityType basedataType = MetadataServiceHelper.getDataEntityType(role.getBasedataEntityKey());
		// A plain id costs one query to map it to masterid; if no row is found, the id is returned
		// unchanged.
		if (basedataType != null && basedataType.findProperty("masterid") != null) {
			DynamicObject basedata = QueryServiceHelper.queryOne(role.getBasedataEntityKey(), "masterid",
					new QFilter[] { new QFilter("id", "=", value) });
			if (basedata != null) {
				return basedata.getLong("masterid");
			}
		}
		return value;
	}
}
