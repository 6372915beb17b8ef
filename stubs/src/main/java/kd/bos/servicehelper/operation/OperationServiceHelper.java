// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Engine;

/**
 * Runs an operation of an entity on bills. The plug-ins and validators of each operation are the
 * "operations" of the entity in the schema. Order: onPreparePropertys, onAddValidators, the
 * registered validators then those the plug-ins added (a bill with an error is left out; new
 * bills and rows get their ids first), the operation's own effect (save stores; submit, audit,
 * unaudit set billstatus B, C, A and store; delete removes; other operations have none),
 * endOperationTransaction.
 */
public class OperationServiceHelper {

	/**
	 * The option is ignored here, whereas the platform passes it on to the operation.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		return execute(operationKey, entityNumber, BusinessDataServiceHelper.load(pks, type));
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return execute(operationKey, entityNumber, dataEntities);
	}

	private static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] bills) {
		OperationResult result = new OperationResult();
		result.setBillCount(bills.length);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String name : Engine.operationClasses(entityNumber, operationKey, "plugins")) {
			plugins.add(create(name, AbstractOperationServicePlugIn.class));
		}
		PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(prepareArgs);
		}
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
		for (String name : Engine.operationClasses(entityNumber, operationKey, "validators")) {
			validatorArgs.addValidator(create(name, AbstractValidator.class));
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onAddValidators(validatorArgs);
		}
		ExtendedDataEntity[] datas = new ExtendedDataEntity[bills.length];
		for (int i = 0; i < bills.length; i++) {
			Engine.giveIds(bills[i]);
			datas[i] = new ExtendedDataEntity(bills[i]);
		}
		Set<ExtendedDataEntity> failed = new HashSet<>();
		for (AbstractValidator validator : validatorArgs.getValidators()) {
			validator.setDataEntities(datas);
			validator.validate();
			for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getMessages().entrySet()) {
				failed.add(e.getKey());
				result.getAllErrorInfo().addAll(e.getValue());
			}
		}
		List<DynamicObject> passed = new ArrayList<>();
		for (ExtendedDataEntity data : datas) {
			if (!failed.contains(data)) {
				passed.add(data.getDataEntity());
			}
		}
		if (!passed.isEmpty()) {
			DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
			try (TXHandle tx = TX.requiresNew()) {
				try {
					apply(operationKey, entityNumber, objs);
					EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(objs);
					for (AbstractOperationServicePlugIn plugin : plugins) {
						plugin.endOperationTransaction(endArgs);
					}
				} catch (RuntimeException e) {
					tx.markRollback();
					throw e;
				}
			}
			for (DynamicObject obj : objs) {
				result.getSuccessPkIds().add(obj.getPkValue());
			}
		}
		result.setFinishedTime(new Date());
		return result;
	}

	/** The operation's own effect. */
	private static void apply(String operationKey, String entityNumber, DynamicObject[] objs) {
		String status = null;
		switch (operationKey) {
		case "delete":
			Object[] pks = new Object[objs.length];
			for (int i = 0; i < objs.length; i++) {
				pks[i] = objs[i].getPkValue();
			}
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
			return;
		case "submit":
			status = "B";
			break;
		case "audit":
			status = "C";
			break;
		case "unaudit":
			status = "A";
			break;
		case "save":
			break;
		default:
			return;
		}
		if (status != null) {
			for (DynamicObject obj : objs) {
				if (obj.getDynamicObjectType().getProperty("billstatus") != null) {
					obj.set("billstatus", status);
				}
			}
		}
		SaveServiceHelper.save(objs);
	}

	private static <T> T create(String className, Class<T> type) {
		try {
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new KDException("cannot create " + className, e);
		}
	}
}
