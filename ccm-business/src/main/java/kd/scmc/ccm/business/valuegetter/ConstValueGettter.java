/*
 * Returns the value fixed at construction for any input, including null; CreditScheme uses it with
 * null for unmapped elements.
 */
package kd.scmc.ccm.business.valuegetter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 常量取值器：不论单据或分录行，都返回同一个值
 */
public class ConstValueGettter implements ValueGetter {

	private final Object value;

	public ConstValueGettter(Object value) {
		this.value = value;
	}

	@Override
	public Object get(DynamicObject obj) {
		return value;
	}
}
