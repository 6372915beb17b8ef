/*
 * Applies audited credit archive change bills to the credit archives they reference. Each row's
 * archive ID selects an archive, and that archive takes the row's grade and whole-day date range.
 * The archive's quota comes from the row field chosen by the scheme's check type, and its balance
 * moves by the same amount as the quota. Before this runs, onPreparePropertys loads the row fields
 * that are read and onAddValidators registers the existence and date-overlap check.
 * endOperationTransaction then loads the referenced archives in one query, changes them in memory
 * through changeArchive and saves them together.
 */
package kd.scmc.ccm.opplugin.archive;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * @see 功能说明：
 *
 * 			审核操作：按变更单分录更新信用档案
 */
public class ArchiveChangeAuditOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(ArchiveChangeAuditOp.class);

    /**
     * Saves all changed archives in one call at the end of endOperationTransaction.
     */
    private OrmFacade ormFacade = new OrmFacade();
	/**
	 * Created anew at the start of each endOperationTransaction; changeArchive reads it to pick
	 * the quota field, so it must be set before any changeArchive call.
	 */
	private CheckTypeFieldTempImpl checkTypeFieldTempImpl;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys added here are loaded on the bills passed to later events: the row archive ID,
		// grade, dates and quota fields, and scheme.checktype.number, which selects the quota
		// field.
		List<String> keys= e.getFieldKeys();
		// 分录信息
		keys.add("schemeentry.seq");
		keys.add("archiveid");
		keys.add("scheme");
		keys.add("scheme.checktype.number");

		// 维度
		keys.add("dimension");
		keys.add("dimensionvalue");

		// 币别
		keys.add("currency");

		// 等级
		keys.add("grade");

		// 额度
		keys.add("quota_amount");
		keys.add("balance");
		keys.add("quota_days");
		keys.add("quota_qty");
		keys.add("quota_overdueamt");

		// 生效日期
		keys.add("begindate");
		keys.add("enddate");

		// 对应角色
		for(String roleField : BillEntityHelper.getAllRoleFields()){
			keys.add(roleField);
		}
		for(String roleType : BillEntityHelper.getAllRoleTypeFields()){
			keys.add(roleType);
		}


	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// At audit, rows are checked again for archive existence and for date overlap with other
		// yearly archives of the same dimension combination before any archive is changed.
		e.addValidator(new ArchiveChangeUniqueDimensionArchiveValidator());
	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The whole update runs inside a trace span that closes when the block exits, including on
        // an exception.
        try(TraceSpan traceSpan = Tracer.create("ArchiveChangeAuditOp", "endOperationTransaction")){
            DynamicObject[] changeBills = e.getDataEntities();
            Set<Long> changeBillArchiveIDSet = new HashSet<>(16);
            checkTypeFieldTempImpl = new CheckTypeFieldTempImpl();
            // 获取目标档案id集合
            for (DynamicObject changeBill:changeBills){
                // 分录信息：变更后的等级，生效日期与截止日期，额度
                DynamicObjectCollection entrys = changeBill.getDynamicObjectCollection("schemeentry");
                // Distinct archive IDs are gathered from all bills; the set collapses duplicates,
                // so each archive is loaded once.
                if(entrys != null && entrys.size()>0){
                    for(DynamicObject entry:entrys){
                        // 变更后信用档案id
                        changeBillArchiveIDSet.add(entry.getLong("archiveid"));
                    }
                }
            }
            // With no referenced archives, nothing is loaded or saved.
            if(changeBillArchiveIDSet.size()>0){
                // 获取信用档案可更新字段：begindate、enddate、grade、quota
                QFilter archiveIDFilter = new QFilter("id", "in",changeBillArchiveIDSet);
                // Only the listed fields are loaded; changeArchive writes grade, begindate,
                // enddate, quota and balance, all of which are in this list.
                DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "dimensionvalue,quotatype,quota,balance,begindate,enddate,grade", new QFilter[]{archiveIDFilter});
                /*
                    变更信用档案
                 */
                // key:archiveid；value:changedArchive
                Map<Long,DynamicObject> destMap = new HashMap<>(16);
                // destMap is keyed by archive ID, so an archive referenced by several rows is
                // saved once. The same loaded object is changed each time, so the last row's dates
                // and quota stand and the balance moves by the net quota change, e.g. 1000 to 1500
                // then to 1200 moves balance 300 to 500.
                for (DynamicObject cbill:changeBills){
                    // Bills without a scheme or a check type are only logged, and their rows
                    // change no archive.
                    if (cbill != null && cbill.getDynamicObject("scheme") != null && cbill.getDynamicObject("scheme").getDynamicObject("checktype") != null) {
                        String checkType = cbill.getDynamicObject("scheme").getDynamicObject("checktype").getString("number");
                        DynamicObjectCollection rows = cbill.getDynamicObjectCollection("schemeentry");
                        // 变更信用档案
                        for (DynamicObject row : rows){
                            long archiveIDInRow = row.getLong("archiveid");
                            // Each row is matched against every loaded archive by ID; a row whose
                            // archive was not loaded changes nothing.
                            for (DynamicObject archive:archives){
							/*
								填充信用档案各字段
								grade->grade
								begindate->begindate
								enddate->enddate
								quota:根据校验方案取值
								balance:按照差值进行调整
							*/
                                if (archive != null && archiveIDInRow == archive.getLong("id")) {
                                    changeArchive(archive,row, checkType);
                                    destMap.put(archiveIDInRow, archive);
                                }
                            }
                        }
                    } else {
                        log.info("cbill == null 或者 cbill.scheme == null 或者 cbill.scheme.checktype == null");
                    }
                }
                // Saving happens only when at least one row matched an archive.
                if(destMap.size()>0){
                    ormFacade.save(destMap.values());
                }
            }
        }
    }

	/**
	 * Copies the row's grade and dates onto the archive and sets quota from the row field chosen
	 * by the check type. Balance moves by the quota difference, e.g. quota 1000 to 800 with
	 * balance 300 gives balance 100. Old and new values are collected into one log line.
	 */
	private void changeArchive(DynamicObject archive,DynamicObject archiveChangeBillRow,String checkType){
		StringBuilder changeArchiveLog = new StringBuilder();
		changeArchiveLog.append("archiveid:").append(archive.getPkValue()).append(',');
		changeArchiveLog.append("oldbegindate: ").append(archive.get("begindate")).append(',');
		changeArchiveLog.append("oldenddate: ").append(archive.get("enddate")).append(',');
		changeArchiveLog.append("oldquota: ").append(archive.get("quota")).append(',');
		changeArchiveLog.append("oldbalance: ").append(archive.get("balance")).append('\n');
		changeArchiveLog.append("entryid:").append(archiveChangeBillRow.getPkValue()).append(',');
		changeArchiveLog.append("newbegindate:").append(archiveChangeBillRow.get("begindate")).append(',');
		changeArchiveLog.append("newenddate:").append(archiveChangeBillRow.get("enddate")).append(',');

		// The grade is stored as the ID taken from the row's grade reference.
		archive.set("grade",archiveChangeBillRow.getLong("grade.id"));

		// Dates are widened to the start of the begin day and the end of the end day, so the
		// archive covers both whole days, the same way the overlap validator compares ranges.
		archive.set("begindate",DateUtils.getStartOfDay(archiveChangeBillRow.getDate("begindate")));
		archive.set("enddate",DateUtils.getEndOfDay(archiveChangeBillRow.getDate("enddate")));

		// The check type number selects which row field is read as the new quota. The difference
		// from the old quota is taken before quota is overwritten.
		String fieldKey = checkTypeFieldTempImpl.getFieldKey(checkType);
		// quota差值
		BigDecimal differenceOfQuota = archiveChangeBillRow.getBigDecimal(fieldKey).subtract(archive.getBigDecimal("quota"));
		// 更改的quota
		archive.set("quota",archiveChangeBillRow.getBigDecimal(fieldKey));
		changeArchiveLog.append("newquota: ").append(archiveChangeBillRow.getBigDecimal(fieldKey)).append(',');
		// 更改的balance
		BigDecimal oldBalance = archive.getBigDecimal("balance");
		// Adding the difference keeps quota minus balance unchanged: 1000 minus 300 and 1500 minus
		// 800 both give 700.
		archive.set("balance",oldBalance.add(differenceOfQuota));
		changeArchiveLog.append("newbalance: ").append(oldBalance.add(differenceOfQuota)).append(';');
		// One info line per changed archive records its before and after values.
		log.info(changeArchiveLog.toString());
	}
}
