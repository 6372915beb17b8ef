/*
 * Rejects a credit archive change bill when two of its linked rows share one dimension member
 * combination, or when another bill on the same scheme with billstatus A or B already holds one of
 * its combinations. For each bill, validate gets the role field keys from
 * DimensionEntryFieldMapper. It builds a dash-joined key per row with getDimensionValue for the
 * in-bill comparison, and ORs one buildDimensionValueFilter per row into a single filter for the
 * database query. Rows without an archive id take part in neither check, and bills without a
 * scheme or a scheme dimension are skipped.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

/**
 * @Description 信用档案变更申请单校验器
 * 新提交的保存前校验：
 * 1、其他信用档案变更申请单的“维度成员值”组合重复
 * <p>
 * 2、明细行维度成员值组合重复
 */
public class ArchiveChangeUniqueDimensionBillValidator extends AbstractValidator {

    /**
     * 对新提交的信用档案变更申请单做保存前校验
     */
    @Override
    public void validate() {
        String errMsg = null;
        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject archiveChange = data.getDataEntity();
            if (archiveChange == null) {
                continue;
            }
            DynamicObject scheme = archiveChange.getDynamicObject("scheme");
            // Without a scheme dimension there are no role fields to compare, so the whole bill is
            // skipped.
            if (scheme == null || scheme.getDynamicObject("dimension") == null) {
                continue;
            }
            DynamicObject dimension = scheme.getDynamicObject("dimension");

            // 封装信控维度字段
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            // These keys fix the field order used by both getDimensionValue and
            // buildDimensionValueFilter, so two rows match only when each role field matches
            // position by position.
            List<String> fieldKeys = mapper.getRoleFieldKeys();

            DynamicObjectCollection entrys = archiveChange.getDynamicObjectCollection("schemeentry");

            // 明细行维度成员组合重复校验
            QFilter dimensionValueFilter = null;
            if (entrys != null && entrys.size() > 0) {
                int rowCount = entrys.size();
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject rowI = entrys.get(i);
                    if (rowI == null) {
                        continue;
                    }
                    if (rowI.getLong("archiveid") <= 0L) {
                        // 未关联信用档案的行跳过校验
                        continue;
                    }
                    String dimensionValueI = this.getDimensionValue(fieldKeys, rowI);

                    // Each row contributes an AND over all its role fields, and the rows are
                    // joined with OR, so the query finds another bill holding any one of this
                    // bill's combinations.
                    if (dimensionValueFilter == null) {
                        dimensionValueFilter = this.buildDimensionValueFilter(fieldKeys, rowI);
                    } else {
                        dimensionValueFilter.or(this.buildDimensionValueFilter(fieldKeys, rowI));
                    }

                    // 判断行的维度成员值是否重复
                    boolean isRowDimensionRepeat = false;
                    int rowKNum = 0;
                    // Each row is compared with every other linked row and the scan stops at the
                    // first match, so a duplicate is reported from both sides. Example: rows 1, 2
                    // and 3 all have the key 101-0; row 1 reports rows 1 and 2, row 2 reports 2
                    // and 1, and row 3 reports 3 and 1.
                    for (int k = 0; k < rowCount; k++) {
                        DynamicObject rowK = entrys.get(k);
                        if (i != k && rowK != null && rowK.getLong("archiveid") > 0L) {
                            String dimensionValueK = this.getDimensionValue(fieldKeys, rowK);
                            // An empty key, which getDimensionValue returns only when fieldKeys is
                            // empty, never counts as a duplicate.
                            if (rowK.getLong("archiveid") > 0L && StringUtils.isNotEmpty(dimensionValueI) && dimensionValueI.equals(dimensionValueK)) {
                                isRowDimensionRepeat = true;
                                rowKNum = k + 1;
                                break;
                            }
                        }
                    }

                    // 如果维度字段全匹配重复时，返回提示
                    if (isRowDimensionRepeat) {
                        errMsg = ResManager.loadKDString("\u4fe1\u7528\u6863\u6848\u8bbe\u7f6e\u7b2c%1$s\u3001%2$s\u884c\u7684\u201c\u7ef4\u5ea6\u6210\u5458\u503c\u201d\u7ec4\u5408\u91cd\u590d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "ArchiveChangeUniqueDimensionBillValidator_0", "scmc-ccm-opplugin");
                        // i is zero-based, so i + 1 and rowKNum (set to k + 1) give row numbers as
                        // the user sees them.
                        errMsg = String.format(errMsg, i + 1, rowKNum);
                        addMessage(data, errMsg, ErrorLevel.Error);
                    }
                }
            }

            // 校验非本单且状态为暂存/提交的档案变更申请单，维度成员值是否重复
            if (dimensionValueFilter != null) {
                QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
                QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
                // Excluding this bill's own id keeps a saved bill from matching its own rows.
                QFilter billIDNotThisFilter = new QFilter("id", "!=", archiveChange.getPkValue());
                DataSet billNoRepeat = QueryServiceHelper.queryDataSet(ArchiveChangeUniqueDimensionBillValidator.class.getName(), "ccm_archive_change", "id,billno", new QFilter[]{schemeFilter, statusFilter, billIDNotThisFilter, dimensionValueFilter}, null);
                // Only the first matching bill is named, even when several hold the same
                // combination.
                if (billNoRepeat.hasNext()) {
                    Row r = billNoRepeat.next();
                    errMsg = ResManager.loadKDString("\u4fe1\u7528\u6863\u6848\u53d8\u66f4\u7533\u8bf7\u5355\u201c%s\u201d\u5df2\u5b58\u5728\u76f8\u540c\u7684\u7ef4\u5ea6\u6210\u5458\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "ArchiveChangeUniqueDimensionBillValidator_1", "scmc-ccm-opplugin");
                    errMsg = String.format(errMsg, r.getString("billno"));
                    addMessage(data, errMsg, ErrorLevel.Error);
                }
                billNoRepeat.close();
            }
        }
    }

    /**
     * 构造单个维度成员值的filter
     */
    private QFilter buildDimensionValueFilter(List<String> fieldKeys, DynamicObject row) {
        // The entry type name prefixes every field so the filter addresses the row fields of
        // ccm_archive_change, not its header.
        String rowKey = row.getDataEntityType().getName();
        QFilter singleDimensionValueFilter = null;
        for (String fieldKey : fieldKeys) {
            // An empty member field is matched as 0, the id an empty member is stored with, and
            // the fields after it still count, so the filter holds the full combination.
            long roleValue = 0L;
            if (row.getDynamicObject(fieldKey) != null) {
                // A member whose type has a masterid property is compared by masterid, any other
                // by id; getDimensionValue applies the same rule, so the filter and the in-bill
                // key describe the same combination.
                DynamicProperty property = row.getDynamicObject(fieldKey).getDynamicObjectType().getProperty("masterid");
                if (property == null) {
                    roleValue = row.getDynamicObject(fieldKey).getLong("id");
                } else {
                    roleValue = row.getDynamicObject(fieldKey).getLong("masterid");
                }
            }
            if (singleDimensionValueFilter == null) {
                singleDimensionValueFilter = new QFilter(rowKey + '.' + fieldKey, "=", roleValue);
            } else {
                singleDimensionValueFilter.and(rowKey + '.' + fieldKey, "=", roleValue);
            }
        }
        return singleDimensionValueFilter;
    }

    /**
     * 获取明细行的维度成员值（用“-”连接各字段值）
     */
    private String getDimensionValue(List<String> fieldKeys, DynamicObject row) {
        // Example: three role fields holding masterid 101, an empty member and id 7 give
        // "101-0-7"; the 0 keeps positions aligned, so an empty field in a different place gives a
        // different key.
        List<String> pkValues = new LinkedList<String>();
        for (String fieldKey : fieldKeys) {
            if (row.getDynamicObject(fieldKey) == null) {
                pkValues.add(String.valueOf(0L));
                continue;
            }
            DynamicProperty property = row.getDynamicObject(fieldKey).getDynamicObjectType().getProperty("masterid");
            if (property == null) {
                pkValues.add(row.getDynamicObject(fieldKey).getString("id"));
            } else {
                pkValues.add(row.getDynamicObject(fieldKey).getString("masterid"));
            }
        }
        return String.join("-", pkValues);
    }

}
