// Stand-in for the host platform, written from the callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator of an operation. The operation hands it the bills (setDataEntities), calls
 * validate and reads the messages it added (getMessages); bills with an Error are not operated.
 */
public abstract class AbstractValidator {

	private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private boolean addBillNoForContent = true;
	private final Map<ExtendedDataEntity, List<String>> messages = new LinkedHashMap<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	/** Whether messages start with the bill number (the default). */
	public void setAddBillNoForContent(boolean addBillNoForContent) {
		this.addBillNoForContent = addBillNoForContent;
	}

	public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
		String text = addBillNoForContent ? data.getBillNo() + ": " + message : message;
		messages.computeIfAbsent(data, k -> new ArrayList<>()).add(text);
	}

	public void addErrorMessage(ExtendedDataEntity data, String message) {
		addMessage(data, message, ErrorLevel.Error);
	}

	/** The messages added, by bill. */
	public Map<ExtendedDataEntity, List<String>> getMessages() {
		return messages;
	}
}
