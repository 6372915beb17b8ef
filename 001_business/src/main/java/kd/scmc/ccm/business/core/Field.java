package kd.scmc.ccm.business.core;

import java.util.Objects;

/**
 * 单据字段：字段标识、所在分录标识（表头字段为 null）和不带分录前缀的全名。
 */
public class Field {

	private final String key;
	private final String entryKey;
	private final String fullName;

	public Field(String key, String entryKey) {
		this.key = key;
		this.entryKey = entryKey;
		this.fullName = key;
	}

	public String getKey() {
		return key;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public String getFullName() {
		return fullName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Field && Objects.equals(key, ((Field) obj).key)
				&& Objects.equals(entryKey, ((Field) obj).entryKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, entryKey);
	}

	@Override
	public String toString() {
		return entryKey == null ? key : entryKey + "." + key;
	}
}
