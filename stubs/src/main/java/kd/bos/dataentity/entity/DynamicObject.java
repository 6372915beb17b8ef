// Stand-in for the host platform, written from the callers: a data object (an entity, an entry
// row or a query row). get("a.b.c") walks references; a reference holds an id or the object and
// is loaded on demand through the stand-in engine (kd.bos.standin.Engine).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Engine;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;

	/** An object of no entity: every property is empty. */
	public DynamicObject() {
		this(new DynamicObjectType(""));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The bill an entry row belongs to. */
	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	/** The value of a property, or of a dotted path through references. */
	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p instanceof BasedataProp) {
			return getDynamicObject(name);
		}
		if (p instanceof EntryProp) {
			return getDynamicObjectCollection(name);
		}
		if (p != null || values.containsKey(name)) {
			Object v = values.get(name);
			// An unset text field reads as empty text, as on the host.
			return v == null && p != null && "text".equals(p.getFieldType()) ? "" : v;
		}
		int dot = name.indexOf('.');
		if (dot > 0 && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
			DynamicObject ref = getDynamicObject(name.substring(0, dot));
			return ref == null ? null : ref.get(name.substring(dot + 1));
		}
		return null;
	}

	/** Stand-in: the stored value without loading a reference (an id or an object). */
	public Object getRaw(String name) {
		return values.get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = values.get(name);
		if (v == null && type.getProperty(name) == null) {
			v = get(name);
		}
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		DynamicProperty p = type.getProperty(name);
		if (!(p instanceof BasedataProp) || Engine.noId(v)) {
			return null;
		}
		BasedataProp bp = (BasedataProp) p;
		String entity = bp.getBaseEntityId();
		if (entity == null) {
			Object e = values.get(bp.getEntityField());
			entity = e instanceof DynamicObject ? String.valueOf(((DynamicObject) e).getPkValue())
					: e == null ? null : e.toString();
		}
		DynamicObject ref = entity == null || entity.isEmpty() ? null : Engine.loadById(entity, v);
		if (ref != null) {
			values.put(name, ref);
		}
		return ref;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (v == null) {
			DynamicProperty p = type.getProperty(name);
			v = new DynamicObjectCollection(
					p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null, this);
			values.put(name, v);
		}
		return (DynamicObjectCollection) v;
	}

	public String getString(String name) {
		Object v = Engine.plain(get(name));
		return v == null ? null : v.toString();
	}

	public ILocaleString getLocaleString(String name) {
		Object v = get(name);
		return v instanceof ILocaleString ? (ILocaleString) v : ILocaleString.of(v == null ? null : v.toString());
	}

	public long getLong(String name) {
		Long v = Engine.toLong(type.getProperty(name) instanceof BasedataProp ? values.get(name) : get(name));
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		Long v = Engine.toLong(get(name));
		return v == null ? 0 : v.intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal v = Engine.toDecimal(get(name));
		return v == null ? BigDecimal.ZERO : v;
	}

	public Date getDate(String name) {
		return Engine.toDate(get(name));
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(Engine.toBoolean(get(name)));
	}

	public String toString() {
		return type.getName() + values;
	}
}
