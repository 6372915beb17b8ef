/*
 * Locates a bill field by its key and, for entry fields, the key of its entry.
 */
package kd.scmc.ccm.business.core;

/**
 * 单据字段：字段标识、所在分录标识（表头字段为 null）；全名即不带分录前缀的字段标识。
 */
public class Field {

	private final String key;
	/**
	 * Null for a header field. BillConditionFilter uses this to decide whether to read the field
	 * directly or to scan the entry rows.
	 */
	private final String entryKey;

	public Field(String key, String entryKey) {
		this.key = key;
		this.entryKey = entryKey;
	}

	public String getKey() {
		return key;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public String getFullName() {
		return key;
	}
}
