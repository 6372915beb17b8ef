/*
 * A single-method contract, so lambdas can serve as getters.
 */
package kd.scmc.ccm.business.valuegetter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取值器：从单据或分录行取出一个值
 */
@FunctionalInterface
public interface ValueGetter {

	Object get(DynamicObject obj);
}
