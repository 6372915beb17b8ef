/*
 * Wraps a list of parts whose equals and hashCode are the list's own, so keys built from equal
 * values in the same order match in a hash map.
 */
package kd.scmc.ccm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 多值组合键：各部分按顺序相等时两个键相等，可作 Map 的键。
 */
public class CompositeKey {

	private final List<Object> keys;

	public CompositeKey(Object... keys) {
		this.keys = new ArrayList<>(Arrays.asList(keys));
	}

	/**
	 * Adding a part changes the hash, so a key already stored in a HashMap must not be extended or
	 * it can no longer be found.
	 */
	public void addKey(Object key) {
		keys.add(key);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CompositeKey && keys.equals(((CompositeKey) obj).keys);
	}

	@Override
	public int hashCode() {
		return keys.hashCode();
	}
}
