package kd.scmc.ccm.business.core;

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
}
