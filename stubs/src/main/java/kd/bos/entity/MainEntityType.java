// Stand-in for the host platform, written from the callers: the type of a main entity (bill or
// base data) read from a kd-schema.json resource.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

	private final boolean textPk;

	public MainEntityType(String name, boolean textPk) {
		super(name);
		this.textPk = textPk;
	}

	/** Stand-in: the schema gives no display names, so it is the entity key. */
	public ILocaleString getDisplayName() {
		return ILocaleString.of(getName());
	}

	/** Stand-in: true when the primary key is a text (pk "text" in the schema). */
	public boolean isTextPk() {
		return textPk;
	}

	/** Finds the property on the header or on any entry. */
	public DynamicProperty findProperty(String name) {
		DynamicProperty p = getProperty(name);
		if (p != null) {
			return p;
		}
		for (DynamicProperty q : getProperties()) {
			if (q instanceof EntryProp) {
				p = ((EntryProp) q).getDynamicCollectionItemPropertyType().getProperty(name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}
