// Stand-in for the host platform, written from the callers: a reference to a row of another
// entity, stored as the id. The entity is fixed (ref:entity) or named by another field of the
// same object (ref@field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;
	private final String entityField;

	public BasedataProp(String name, String baseEntityId, String entityField) {
		super(name, "ref");
		this.baseEntityId = baseEntityId;
		this.entityField = entityField;
	}

	/** The referenced entity key, or null when another field names it. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** Stand-in: the field whose value is the referenced entity key (ref@field), else null. */
	public String getEntityField() {
		return entityField;
	}
}
