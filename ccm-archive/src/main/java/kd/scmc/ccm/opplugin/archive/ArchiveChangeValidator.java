/*
 * Checks a credit archive change bill and adds an error for each failed rule while carrying on
 * with the rest, so one bill can collect several messages. When an org is set, a number must come
 * from the code rule if none is entered, and the org must pass the org function check and equal
 * the scheme's main org. When a scheme is set, each scheme row must map to an existing normal
 * credit archive. Each row must also carry a date range whose end is not before its start.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

/**
 * 信用档案变更校验器
 */
public class ArchiveChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        String errMsgFormat;
        // Set before the loop so it applies to every message this validator adds.
        this.setAddBillNoForContent(false);

        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject archiveChange = data.getDataEntity();

            // 校验授信组织
            DynamicObject org = archiveChange.getDynamicObject("org");
            DynamicObject scheme = archiveChange.getDynamicObject("scheme");
            if (org != null) {
                // 编码校验
                String billNo = archiveChange.getString("billno");
                // An empty number is only an error when the code rule, keyed by the org's pk, also
                // yields an empty number.
                if (StringUtils.isEmpty(billNo)) {
                    billNo = CodeRuleServiceHelper.getNumber("ccm_archive_change",
                            archiveChange, String.valueOf(org.getPkValue()));
                    if (StringUtils.isEmpty(billNo)) {
                        this.addErrorMessage(data, ResManager.loadKDString("\u8bf7\u5f55\u5165\u7f16\u7801\u3002", "ArchiveChangeValidator_0", "scmc-ccm-opplugin"));
                    }
                }

                // 授信组织必须是核算组织
                if (!OrgUnitServiceHelper.checkOrgFunction((Long) org.getPkValue(), "10")) {
                    errMsgFormat = ResManager.loadKDString("\u6388\u4fe1\u7ec4\u7ec7\u201c%s\u201d\u4e0d\u662f\u6838\u7b97\u7ec4\u7ec7\u3002", "ArchiveChangeValidator_1", "scmc-ccm-opplugin");
                    this.addErrorMessage(data, String.format(errMsgFormat, org.get("number")));
                }

                // 授信组织必须等于信控方案的授信组织
                if (scheme != null) {
                    DynamicObject schemeOrg = scheme.getDynamicObject("mainorg");
                    // A scheme without a main org skips this comparison.
                    if (schemeOrg != null && !(org.getPkValue().equals(schemeOrg.getPkValue()))) {
                        this.addErrorMessage(data, ResManager.loadKDString("\u6388\u4fe1\u7ec4\u7ec7\u4e0e\u4fe1\u63a7\u65b9\u6848\u7684\u6388\u4fe1\u7ec4\u7ec7\u4e0d\u4e00\u81f4\u3002", "ArchiveChangeValidator_2",
                                "scmc-ccm-opplugin"));
                    }
                }
            }

            // 校验维度成员和信控方案的维度
            if (scheme != null) {
                // The dimension id comes through the scheme's dimension reference, and its field
                // type count decides how many role fields each row is read for.
                Object dimensionId = scheme.get("dimension.id");
                DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);
                List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
                DynamicObjectCollection billEntrys = archiveChange.getDynamicObjectCollection("schemeentry");
                // 校验是否存在维度。
                int rowCount = 0;
                for (DynamicObject billEntry : billEntrys) {
                    // Counted before any check, so messages carry the 1-based position of the row.
                    rowCount++;

                    int roleNum = fieldTypeKeys.size();
                    List<String> pkValues = new LinkedList<>();
                    // Role fields are read by the names role0 up to role(n-1). Empty members are
                    // left out rather than written as 0, so role0 = 101, role1 empty and role2 = 7
                    // give "101-7".
                    for (int i = 0; i < roleNum; i++) {
                        DynamicObject roleObj = (DynamicObject) billEntry.get("role" + i);
                        if (roleObj != null) {
                            DynamicProperty property = roleObj.getDynamicObjectType().getProperty("masterid");
                            if (property == null) {
                                pkValues.add(String.valueOf(roleObj.get("id")));
                            } else {
                                pkValues.add(String.valueOf(roleObj.get("masterid")));
                            }
                        }
                    }
                    String dimensionValue = String.join("-", pkValues);
                    // The archive is looked up by that joined key in its dimensionvalue field,
                    // limited to this scheme and to archivetype normal; one load runs per row.
                    QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
                    QFilter dimensionValueFilter = new QFilter("dimensionvalue", "=", dimensionValue);
                    QFilter archiveTypeFilter = new QFilter("archivetype", "=", "normal");
                    DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "id",
                            new QFilter[]{schemeFilter, dimensionValueFilter, archiveTypeFilter});
                    // A row with no matching normal archive on this scheme gets an error.
                    if (archives == null || archives.length <= 0) {
                        errMsgFormat = ResManager.loadKDString("\u4fe1\u7528\u6863\u6848\u8bbe\u7f6e\u7b2c%s\u884c\u5f55\u5165\u7684\u7ef4\u5ea6\u548c\u4fe1\u63a7\u65b9\u6848\u5339\u914d\u4e0d\u5230\u4fe1\u7528\u6863\u6848\u3002", "ArchiveChangeValidator_5", "scmc-ccm-opplugin");
                        this.addErrorMessage(data, String.format(errMsgFormat, rowCount));
                    }

                    Date beginDate = billEntry.getDate("begindate");//对应生效日期范围的开始日期
                    Date endDate = billEntry.getDate("enddate");//对应生效日期范围的结束日期
                    //校验 生效日期范围的结束日期 必须大于等于 开始日期。
                    if (beginDate != null && endDate != null && endDate.before(beginDate)) {
                        errMsgFormat = ResManager.loadKDString("\u4fe1\u7528\u6863\u6848\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u751f\u6548\u65e5\u671f\u8303\u56f4\u7684\u7ed3\u675f\u65e5\u671f\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u5f00\u59cb\u65e5\u671f\u3002", "ArchiveChangeValidator_6", "scmc-ccm-opplugin");
                        this.addErrorMessage(data, String.format(errMsgFormat, rowCount));
                    }
                }
            }
        }
    }
}
