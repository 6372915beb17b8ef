// Stand-in for the host platform, written from the callers: the type of a DynamicObject (an
// entity, an entry row, or the flat row of a query), with its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
	private String tableName;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The property of that name on this type, or null when absent. */
	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public Collection<DynamicProperty> getProperties() {
		return properties.values();
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}

	public String getAlias() {
		return tableName;
	}

	public void setAlias(String tableName) {
		this.tableName = tableName;
	}

	public String toString() {
		return name;
	}
}
