// Stand-in for the host platform, written from the callers: entity types from the schema.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Engine;

public class MetadataServiceHelper {

	/** The type of the entity, or null when no schema holds it. */
	public static MainEntityType getDataEntityType(String entityKey) {
		return Engine.type(entityKey);
	}
}
