// Stand-in for the host platform, written from the callers: entity types from the schema.
package kd.bos.entity;

import kd.bos.standin.Engine;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityKey) {
		return Engine.type(entityKey);
	}
}
