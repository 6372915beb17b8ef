// Stand-in for the host platform, written from the callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The bills an operation has just operated, inside its transaction. */
public class EndOperationTransactionArgs {

	private final DynamicObject[] dataEntities;

	public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
