// Stand-in for the host platform, written from the callers.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * A plug-in of an operation. OperationServiceHelper calls, in order: onPreparePropertys,
 * onAddValidators, then (after the validators and the operation's own effect)
 * endOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}
