// Stand-in for the host platform, written from the callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One bill handed to the validators of an operation. */
public class ExtendedDataEntity {

	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The bill number (billno, else number), or the id when it has neither. */
	public String getBillNo() {
		for (String key : new String[] { "billno", "number" }) {
			String no = dataEntity.containsProperty(key) ? dataEntity.getString(key) : null;
			if (no != null && !no.isEmpty()) {
				return no;
			}
		}
		return String.valueOf(dataEntity.getPkValue());
	}
}
