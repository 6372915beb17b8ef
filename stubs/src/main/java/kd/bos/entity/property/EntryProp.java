// Stand-in for the host platform, written from the callers: an entry (rows under a main entity).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, "entry");
		this.itemType = itemType;
	}

	/** The type of the rows. */
	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
