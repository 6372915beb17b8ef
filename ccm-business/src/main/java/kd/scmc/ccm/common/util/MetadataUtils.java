/*
 * Reads entity metadata to list entry properties, fetch header properties and resolve a field name
 * to a Field of key and entry key. An entry key of null means a header field. readField uses that
 * Field to read from a bill or an entry row, and climbs parent links through getBill for header
 * fields.
 */
package kd.scmc.ccm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.core.Field;

/**
 * 实体元数据读取工具
 */
public class MetadataUtils {

	/**
	 * @return 实体表头上的全部分录属性
	 */
	public static List<EntryProp> getEntryProps(MainEntityType entityType) {
		List<EntryProp> entryProps = new ArrayList<>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (property instanceof EntryProp) {
				entryProps.add((EntryProp) property);
			}
		}
		return entryProps;
	}

	/**
	 * @return 实体表头属性，实体或属性不存在时为 null
	 */
	public static DynamicProperty getProperty(String entityKey, String propertyName) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
		return entityType == null ? null : (DynamicProperty) entityType.getProperty(propertyName);
	}

	/**
	 * 把字段名解析为单据字段：以分录标识开头（"billentry.qty"）或只在某个分录上存在（"qty"）的字段归该分录，
	 * 其余为表头字段。"customer.number" 这样经引用取值的名称按第一段判断。
	 */
	public static Field getField(String entityKey, String name) {
		// A null entity key, an unknown entity or a null name falls back to a header field with
		// the name unchanged.
		MainEntityType entityType = entityKey == null ? null : MetadataServiceHelper.getDataEntityType(entityKey);
		if (entityType == null || name == null) {
			return new Field(name, null);
		}
		// Only the first segment decides ownership: "customer.number" gives first "customer".
		// Because dot must be above 0, a name starting with a dot is taken whole.
		int dot = name.indexOf('.');
		String first = dot > 0 ? name.substring(0, dot) : name;
		List<EntryProp> entryProps = getEntryProps(entityType);
		// A first segment naming an entry is stripped from the key: "billentry.qty" becomes key
		// "qty" in entry billentry. Without a dot this loop never matches.
		for (EntryProp entryProp : entryProps) {
			if (dot > 0 && entryProp.getName().equals(first)) {
				return new Field(name.substring(dot + 1), first);
			}
		}
		// Header properties are checked before entry rows, so a name found on both counts as a
		// header field.
		if (entityType.getProperty(first) != null) {
			return new Field(name, null);
		}
		// Entries are scanned in property order, and the first entry whose row type has the name
		// takes the field.
		for (EntryProp entryProp : entryProps) {
			DynamicObjectType rowType = entryProp.getDynamicCollectionItemPropertyType();
			if (rowType != null && rowType.getProperty(first) != null) {
				return new Field(name, entryProp.getName());
			}
		}
		return new Field(name, null);
	}

	/**
	 * 读取字段值：分录字段在分录行上取，表头字段经父对象在单据上取
	 *
	 * @param obj 单据或分录行
	 * @return 字段值；字段在另一个分录上时为 null
	 */
	public static Object readField(DynamicObject obj, Field field) {
		if (field.getEntryKey() == null) {
			return getBill(obj).get(field.getKey());
		}
		// The entry key is compared with the object's entity type name, so a row of another entry
		// gives null.
		if (!field.getEntryKey().equals(obj.getDataEntityType().getName())) {
			return null;
		}
		return obj.get(field.getKey());
	}

	/**
	 * @param obj 单据或分录行
	 * @return 沿父对象向上找到的单据
	 */
	public static DynamicObject getBill(DynamicObject obj) {
		DynamicObject bill = obj;
		// Climbing stops at the first object whose parent is not a DynamicObject, so a bill passed
		// in returns itself.
		while (bill.getParent() instanceof DynamicObject) {
			bill = (DynamicObject) bill.getParent();
		}
		return bill;
	}
}
