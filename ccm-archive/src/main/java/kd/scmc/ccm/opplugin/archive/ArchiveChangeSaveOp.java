/*
 * Configures the save operation for credit archive change bills. It adds the scheme dimension, the
 * before and after quota and date fields, every check type field and the role fields to the loaded
 * fields. It then registers two validators: a general change check and a check that dimension
 * combinations are unique among the bill's rows. No data is changed here.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.FieldMapper;

public class ArchiveChangeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Only its field key list is used; all of those keys are loaded, so whichever one a check type
     * maps to is present.
     */
    private FieldMapper checkTypeFieldMapper = new CheckTypeFieldTempImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> key = e.getFieldKeys();
        // 维度
        key.add("scheme.dimension");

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
        e.addValidator(new ArchiveChangeValidator());
        // 分录里的维度组合唯一性校验
        e.addValidator(new ArchiveChangeUniqueDimensionBillValidator());
    }
}
