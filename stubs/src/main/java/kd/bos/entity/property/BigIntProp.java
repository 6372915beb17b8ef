// Stand-in for the host platform, written from the callers: a long (bigint) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

	public BigIntProp(String name) {
		super(name, "long");
	}
}
