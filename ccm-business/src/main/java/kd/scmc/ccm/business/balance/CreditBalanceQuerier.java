/*
 * Answers balance queries for a scheme, either from a bill or from dimension values given
 * directly. The bill path builds journals through CreditPluginProxy only to learn which dimension
 * values the bill touches, then loads the archives through the same proxy. The value path loads
 * the archives through the facade. Both paths end in toResults, which gives one result per
 * requested dimension value. It fills the figures from the archive when one exists, or sets a
 * message otherwise, and resolves the unit name from the currency or measure unit.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 可用额度查询：按单据或维度值找到方案下的信用档案，给出额度、临时额度、已用和可用额度
 */
public class CreditBalanceQuerier {

    private CreditServiceFacade facade;

    public CreditBalanceQuerier(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /**
     * 按单据查询：像检查一样从单据生成流水（只查询，不保存），取流水维度值对应的档案
     *
     * @param scheme 信用方案
     * @param bill 管控单据，上下文须已绑定（CreditService.queryBalance 绑定 QUERYBALANCE 上下文）
     * @return 每个找到的档案一条结果，未找到档案的维度值一条提示
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, DynamicObject bill) {
        // The proxy is bound to whatever context is current, so the caller must set that context
        // before calling.
        CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, CreditContext.get(), facade);
        List<JournalGroup> journalGroups = pluginProxy.buildJournals(Collections.singletonList(bill));
        // The ordered set drops dimension values repeated across journals and groups and keeps
        // their first-seen order, which becomes the order of the results.
        Set<DimensionValue> dimensionValues = new LinkedHashSet<>();
        for (JournalGroup journalGroup : journalGroups) {
            for (Journal journal : journalGroup.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        if (dimensionValues.isEmpty()) {
            // This result has no dimension value and no archive id, so its toString shows only the
            // message.
            QueryBalanceResult result = newResult(scheme, null);
            result.setMessage(String.format(ResManager.loadKDString("单据在信控方案“%s”中没有需要管控的维度值。",
                    "CreditBalanceQuerier_0", "scmc-ccm-business"), scheme.getName()));
            List<QueryBalanceResult> results = new LinkedList<>();
            results.add(result);
            return results;
        }
        ArchiveCollection archives = pluginProxy.loadArchives(new ArrayList<>(dimensionValues));
        return toResults(scheme, dimensionValues, archives);
    }

    /**
     * 按维度值查询
     *
     * @param scheme 信用方案
     * @param dimensionValues 方案维度的维度值
     * @return 每个找到的档案一条结果，未找到档案的维度值一条提示
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
        // Unlike the bill path, this path skips the plugin proxy and asks the facade for the
        // archives.
        ArchiveCollection archives = facade.loadArchives(scheme, new ArrayList<>(dimensionValues));
        return toResults(scheme, dimensionValues, archives);
    }

    private List<QueryBalanceResult> toResults(CreditScheme scheme, Set<DimensionValue> dimensionValues,
                                               ArchiveCollection archives) {
        List<QueryBalanceResult> results = new LinkedList<>();
        String quotaType = scheme.getQuotaType().getQuotaType();
        for (DimensionValue dimensionValue : dimensionValues) {
            // Archives returned for values outside the requested set are never looked at.
            CreditArchive archive = archives.get(dimensionValue);
            QueryBalanceResult result = newResult(scheme, dimensionValue.getValue());
            if (archive == null) {
                result.setMessage(String.format(ResManager.loadKDString("信控方案“%1$s”中没有维度值“%2$s”的有效信用档案。",
                        "CreditBalanceQuerier_1", "scmc-ccm-business"), scheme.getName(), dimensionValue.getValue()));
                results.add(result);
                continue;
            }
            BigDecimal tmpQuota = archive.getTempQuota();
            result.setArchiveId(archive.getId());
            // getQuota includes temporary quota, so it is taken off here. Quota 1200 with
            // temporary quota 200 shows quota 1000 and tmpQuota 200.
            result.setQuota(archive.getQuota().subtract(tmpQuota));
            result.setTmpQuota(tmpQuota);
            // 已用 = 额度 - 余额：累计占用减累计返还；逾期类方案为逾期天数或逾期金额
            result.setUsed(archive.getQuota().subtract(archive.getBalance()));
            result.setAvailable(archive.getBalance());
            setUnit(result, quotaType, archive.getUnit());
            results.add(result);
        }
        return results;
    }

    private QueryBalanceResult newResult(CreditScheme scheme, String dimensionValue) {
        QueryBalanceResult result = new QueryBalanceResult();
        result.setSchemeId(scheme.getId());
        result.setScheme(scheme.getName());
        result.setQuotaType(scheme.getQuotaType().getQuotaType());
        result.setDimensionValue(dimensionValue);
        return result;
    }

    /**
     * 金额类（amount、overdueamt、privilegeamt）为币别，数量为计量单位，天数没有单位
     */
    private void setUnit(QueryBalanceResult result, String quotaType, long unitId) {
        // An archive unit of 0 means no unit was found, so unitId and unit stay null.
        if (unitId == 0L || "days".equals(quotaType) || "privilegeday".equals(quotaType)) {
            return;
        }
        String entityKey = "qty".equals(quotaType) ? "bd_measureunits" : "bd_currency";
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, entityKey, "id,name");
        result.setUnitId(unitId);
        // If the cache lookup finds no unit row, unitId is still set but the name is null.
        result.setUnit(unit == null ? null : unit.getString("name"));
    }
}
