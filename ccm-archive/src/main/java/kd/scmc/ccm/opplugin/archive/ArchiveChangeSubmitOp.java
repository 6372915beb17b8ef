/*
 * Configures submit for credit archive change bills. It loads the before and after quota and date
 * fields, every check type field and nine role pairs. It then registers two validators: one
 * requires unique dimension combinations within the bill, and the other checks that each row's
 * archive exists and that a yearly archive does not overlap in dates with others of the same
 * combination.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.FieldMapper;

/**
 * @see 功能说明：
 *
 * 			信用档案变更单提交操作
 * 			确认“分录里的信用档案”和“信用方案、维度组合”的信用档案唯一性
 *
 */
public class ArchiveChangeSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Used only for its list of field keys, so the quota field for any check type is loaded before
     * validation.
     */
    private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> key = e.getFieldKeys();

        // 当前档案id
        key.add("archiveid");

        // 额度
        key.add("before_amount");
        key.add("quota_amount");

        key.add("before_days");
        key.add("quota_days");

        key.add("before_qty");
        key.add("quota_qty");

        key.add("before_overdueamt");
        key.add("quota_overdueamt");

        // 变更前后的生效日期
        key.add("begindatebefore");
        key.add("enddatebefore");

        key.add("begindate");
        key.add("enddate");

        // 校验方案
        for (String fieldKey:checkTypeFieldMapper.getFieldKeys()){
            key.add(fieldKey);
        }

        // 对应角色
        for (int i=0;i<9;i++){
            key.add("roletype"+i);
            key.add("role"+i);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 分录里的维度组合唯一性校验
        e.addValidator(new ArchiveChangeUniqueDimensionBillValidator());
        // 分录里的信用档案须存在，且生效日期不与已有档案交叉
        e.addValidator(new ArchiveChangeUniqueDimensionArchiveValidator());
    }
}
