/*
 * Computes an overdue value for each credit-control dimension value from the bills of the scheme's
 * assigned entity: an amount sum for "overdueamt" schemes, or a day count from the oldest bill
 * date for "days" schemes. calculate builds a filter and column list with
 * OverdueBillQueryConditionGenerator, queries one DataSet, groups it by the bill role fields, then
 * turns each group row into a DimensionValue keyed result. For days schemes it also looks up one
 * bill number per dimension value and caches it through OverDueDayHelper once the results map is
 * complete. The private helpers only log results for a unified customer code or forward the bill
 * numbers to the cache.
 */
package kd.scmc.ccm.business.overdue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 基于单据取数的逾期计算器
 */
public class RuleBasedOverdueCalculator implements OverdueCalculator {
 
    /**
     * Shared by calculate and both log helpers; each stage logs its wall-clock time and the
     * milliseconds since the previous stage.
     */
    private static final Log logger = LogFactory.getLog(RuleBasedOverdueCalculator.class);
    /**
     * 输入信控方案和维度值集合，获得各维度值下的逾期结果
     */
    @Override
    public Map<DimensionValue, BigDecimal> calculate(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
        long queryOverdueBeginTime = System.currentTimeMillis();//计算逾期数据 1.开始
        logger.info("计算逾期数据 1.开始：" + new Date(queryOverdueBeginTime));

        // 构造查询条件
        CreditContext creditContext = CreditContext.get();
        // The bill strategy is picked by the entity key of the current CreditContext, and it
        // supplies the date and amount field names used below.
        BillStrategy billStrategy = scheme.getBillStrategy(creditContext.getEntityKey());
        //判断是否单币种隔离
        boolean isSingleCurrencyControl = scheme.isSingleCurrencyControl();
        // Each converted bill amount and each group sum is rounded to this scale with HALF_UP.
        int currencyPrecision = scheme.getCurrencyPrecision();
        //计算日期字段与计算金额字段：逾期天数只用日期，逾期金额用日期和金额
        String calculateDateField = "";
        String calculateAmtField = "";

        // Any quota type other than "overdueamt" or "days" leaves both field names empty, so the
        // guard below returns an empty map.
        String quotaType = scheme.getQuotaType().getQuotaType();//逾期控制类型, overdueamt,days
        if ("overdueamt".equals(quotaType)) {
            calculateAmtField = billStrategy.getCalculateAmt();
            calculateDateField = billStrategy.getCalculateDate();
        } else if ("days".equals(quotaType)) {
            calculateDateField = billStrategy.getCalculateDate();
        }
        // An empty map is returned before any query runs, either for an unknown quota type or for
        // a strategy without a date field.
        if (ObjectUtils.isEmpty(calculateDateField))
            return new HashMap<DimensionValue, BigDecimal>(0);
        // 获得取数实体key
        String assingEntityKey = billStrategy.getAssingEntityKey();
        // 查询的配置信息
        EntityConfig entityConfig = new CreditServiceFacade().getConfig(assingEntityKey);
        // 维度字段，按维度查询
        List<Role> roles = scheme.getDimension().getRoles();

        // The generator owns the dimension filter, the role columns used for grouping, the
        // selector list and the unified customer code; all later steps extend these.
        OverdueBillQueryConditionGenerator billCondition = new OverdueBillQueryConditionGenerator(scheme, dimensionValues);
        // 逾期单据角色行字段
        List<String> billRoleFields = billCondition.getBillRoleFields();
        // 查询过滤
        QFilter filter = billCondition.getFilter();
        // 查询字段
        List<String> selectors = billCondition.getSelectors();
        //获取客户统一码
        Long cusunicodeId = billCondition.getCusunicodeId();
        // results maps each dimension value to its amount or days; billnos is filled only in the
        // days branch.
        Map<DimensionValue, BigDecimal> results = new HashMap<>(dimensionValues.size());
        Map<DimensionValue, String> billnos = new HashMap<>(dimensionValues.size());

        // The date and bill number are appended to the generator's selector list, so the query
        // returns them next to the role columns.
        selectors.add(calculateDateField);
        selectors.add("billno");
        // 逾期币别字段全名拼接
        Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
        String currencyFieldKey = currencyField.getKey();
        // A currency field on an entry row is addressed as "entryKey.fieldKey", which is the form
        // both the filter and the row lookups use.
        if (currencyField.getEntryKey() != null) {
            currencyFieldKey = currencyField.getEntryKey() + "." + currencyField.getKey();
        }

        // 逾期日期过滤条件
        filter.and(new QFilter(calculateDateField, "is not null", null));
        // Only amount schemes get the currency handling and the "before start of today" cut-off;
        // days schemes keep just the not-null date filter.
        if ("overdueamt".equals(quotaType)) {
            //金额控制
            selectors.add(calculateAmtField);
            if (isSingleCurrencyControl) {
                //单币别隔离，过滤币别
                filter.and(new QFilter(currencyFieldKey, "=", scheme.getCurrency()));
            } else {
                // Mixed currencies are queried so that each row's currency can be converted below;
                // with single-currency control the filter already pins it to the scheme currency.
                selectors.add(currencyFieldKey);
            }
            // 逾期日期小于今日
            filter.and(new QFilter(calculateDateField, "<", DateUtils.getStartOfDay(new Date())));
        }
        // Writes the final filter to the scheme's debug monitor so the exact query can be
        // inspected.
        Monitor.getDebugDetail(scheme).info(getClass(), "filter=", filter.toString());
        long getConfigAndFilterTime = System.currentTimeMillis();
        logger.info("计算逾期数据 2.解析方案构造查询条件：" + new Date(getConfigAndFilterTime) + " 耗时："
                + (getConfigAndFilterTime - queryOverdueBeginTime) + " ms");

        //查询单据dataset
        DataSet bills = QueryServiceHelper.queryDataSet("ccm.RuleBasedOverdueCalculator.queryoverdue", 
        		assingEntityKey, String.join(",", selectors), new QFilter[]{filter}, null);
        // Assigned in every branch below and closed after the results loop.
        DataSet processedBills = null;
        long queryBillTime = System.currentTimeMillis();
        logger.info("计算逾期数据 3.查询单据dataset：" + new Date(queryBillTime) + " 耗时："
                + (queryBillTime - getConfigAndFilterTime) + " ms");
        // The copy is iterated for currency conversion; the uncopied set is still used by the
        // single-currency and days branches. Both are closed once the results are built.
        DataSet billscopy = bills.copy();
        //分组时，金额计算含保留精度
        if ("overdueamt".equals(quotaType)) {
            // Builds a new DataSet with the same columns in which the amount column holds the
            // value in the scheme currency. Example with precision 2: a bill of 100.005 at rate
            // 7.1 becomes 710.0355, rounded to 710.04. A bill already in the scheme currency
            // becomes 100.01. A missing rate leaves 0, but the row is still kept.
            if (!isSingleCurrencyControl) {
                RowMeta rowMeta = billscopy.getRowMeta();
                DataSetBuilder newBillsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                Long schemeCurrencyId = scheme.getCurrency();
                Long schemeExchangeRateTableId = scheme.getExchangeRateTable();
                Object newRow[];

                for (Row bill : billscopy) {
                    newRow = new Object[rowMeta.getFieldCount()];
                    BigDecimal actual_overdueamt = BigDecimal.ZERO;
                    BigDecimal bill_overdueamt = bill.getBigDecimal(calculateAmtField);
                    Long billCurrencyId = bill.getLong(currencyFieldKey);
                    // longValue comparison is needed because comparing the two Long objects with
                    // != would test identity rather than value.
                    if (schemeCurrencyId.longValue() != billCurrencyId.longValue()) {
                        // The rate is looked up per bill for the current date from the scheme's
                        // exchange-rate table, so the conversion does not use the bill's own date.
                        BigDecimal rate = CurrencyHelper.getExChangeRate(billCurrencyId
                                , schemeCurrencyId, schemeExchangeRateTableId, new Date());
                        if (rate != null)
                            actual_overdueamt = bill_overdueamt.multiply(rate).setScale(currencyPrecision,
                                    BigDecimal.ROUND_HALF_UP);
                    } else {
                        actual_overdueamt = bill_overdueamt.setScale(currencyPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    // Every column is copied unchanged except the one whose name ends the amount
                    // field key, which receives the converted amount.
                    for (String fieldName : rowMeta.getFieldNames()) {
                        int fieldIndex = rowMeta.getFieldIndex(fieldName);
                        if (calculateAmtField.endsWith(fieldName))
                            newRow[fieldIndex] = actual_overdueamt;
                        else
                            newRow[fieldIndex] = bill.get(fieldName);
                    }
                    newBillsBuilder.append(newRow);
                }
                // Groups the converted rows by the role fields and sums the amounts, giving one
                // row per combination of role values.
                processedBills = newBillsBuilder.build().groupBy(billRoleFields
                        .toArray(new String[0])).sum(calculateAmtField).finish();

                long calExchangeAmoutTime = System.currentTimeMillis();
                logger.info("计算逾期数据 4.非币别隔离进行金额换算并汇总："
                        + new Date(calExchangeAmoutTime) + " 耗时："
                        + (calExchangeAmoutTime - queryBillTime) + " ms");
            } else {//币别隔离，不用换算直接汇总
                long calSumAmtBeginTime = System.currentTimeMillis();
                // Raw amounts are summed with no conversion, since the filter keeps only bills in
                // the scheme currency; rounding happens when the result is built.
                processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).sum(calculateAmtField).finish();

                long calSumAmtEndTime = System.currentTimeMillis();
                logger.info("计算逾期数据 4.币别隔离不用换算直接汇总："
                        + new Date(calSumAmtEndTime) + " 耗时："
                        + (calSumAmtEndTime - calSumAmtBeginTime) + " ms");
            }
        } else {
            // For days schemes each group keeps its earliest calculation date, which marks the
            // oldest bill of that group.
            processedBills = bills.groupBy(billRoleFields.toArray(new String[0])).min(calculateDateField).finish();
            long calMinDayEndTime = System.currentTimeMillis();
            logger.info("计算逾期数据 4.计算最小逾期天数："
                    + new Date(calMinDayEndTime) + " 耗时："
                    + (calMinDayEndTime - queryBillTime) + " ms");
        }
        long buildOverdueResultBeginTime = System.currentTimeMillis();
        // 合并逾期计算结果，组成<维度值，逾期值>的映射
        logger.info("客户统一码：{}",cusunicodeId);
        // Each grouped row yields one DimensionValue that holds one value for each role of the
        // scheme's dimension.
        for (Row row : processedBills) {
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            for (Role role : roles) {
                Field roleField = entityConfig.getRoleField(role.getRoleType());
                String roleType = role.getRoleType();
                // With a non-zero unified code, the CUSUNICODE role always takes that code rather
                // than a column value, so groups of different customers can produce equal
                // dimension values, and the branches below merge them.
                if (cusunicodeId != 0L && "CUSUNICODE".equals(roleType)) { //角色是统一码就直接塞统一码，不用去获取
                    dimensionValue.putValue(role, cusunicodeId);
                } else {
                    String roleFieldKey = roleField.getKey();
                    String roleBDEntityKey = role.getBasedataEntityKey();
                    MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
                    // When the role's base-data entity has a masterid property and the assigned
                    // entity's field is a BasedataProp, the masterid sub-column is read instead of
                    // the field itself.
                    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                        Object property = assEntityType.getProperty(roleField.getKey());
                        if (property instanceof BasedataProp) {
                            roleFieldKey += ".masterid";//基础资料字段取masterid
                        }
                    }
                    // Entry-level role fields are read with their "entryKey." prefix, the same way
                    // the currency key was built.
                    if (roleField.getEntryKey() == null) {
                        dimensionValue.putValue(role, row.get(roleFieldKey));
                    } else {
                        dimensionValue.putValue(role, row.get(roleField.getEntryKey() + "." + roleFieldKey));
                    }
                }
            }
            if ("overdueamt".equals(quotaType)) {
                //保留精度
                BigDecimal currentCustomAmnt = row.getBigDecimal(calculateAmtField).setScale(
                        currencyPrecision, BigDecimal.ROUND_HALF_UP);
                //有客户统一码时，累加同一维度值的逾期金额
                if ((cusunicodeId != null) && (0L != cusunicodeId)) {
                    BigDecimal customerUnifiedCodeSum = BigDecimal.ZERO;
                    if (results.size() > 0) {
                        //取已有结果中相同维度值的金额
                        for (Map.Entry<DimensionValue, BigDecimal> entry : results.entrySet()) {
                            DimensionValue tempDimensionValue = entry.getKey();
                            if (tempDimensionValue.equals(dimensionValue)) {

                                customerUnifiedCodeSum = customerUnifiedCodeSum.add(entry.getValue());
                            }
                        }
                    }
                    BigDecimal currentAllCustomAmnt = currentCustomAmnt.add(customerUnifiedCodeSum).setScale(
                            currencyPrecision, BigDecimal.ROUND_HALF_UP);
                    results.put(dimensionValue, currentAllCustomAmnt);
                    writeProcessOverdueLog(dimensionValue, currentCustomAmnt, cusunicodeId);
                } else {
                    // Without a unified code each dimension value comes from one group row, so the
                    // amount is stored directly.
                    results.put(dimensionValue, currentCustomAmnt);
                }
            } else if ("days".equals(quotaType)) {
                // The day count runs from the group's earliest date to now, as computed by
                // DateUtils.getDiffDays.
                BigDecimal diffDays = BigDecimal.valueOf(DateUtils.getDiffDays(row.getDate(calculateDateField),
                        new Date()));
                // Several groups (the customers of one unified code) may share a dimension value;
                // the oldest unpaid bill among them gives the days.
                if (results.containsKey(dimensionValue) && results.get(dimensionValue).compareTo(diffDays) >= 0)
                    continue;
                // Finds one bill of this group whose date equals the group's minimum date under the
                // same filter, so its number can be cached; ties give any one matching bill.
                QFilter dateFilter = new QFilter(calculateDateField, "=", row.getDate(calculateDateField));
                // The role values of this group row narrow the date match to bills of the same
                // group.
                for (String billRoleField : billRoleFields)
                    dateFilter.and(new QFilter(billRoleField, "=", row.get(billRoleField)));
                // Runs one extra query for each group that reaches this point.
                DynamicObject bill = QueryServiceHelper.queryOne(assingEntityKey, "billno",
                        new QFilter[]{filter, dateFilter});
                // If no bill is found, billnos keeps any earlier entry for this dimension value
                // while the days are still updated.
                if (!ObjectUtils.isEmpty(bill))
                    billnos.put(dimensionValue, bill.getString("billno"));
                results.put(dimensionValue, diffDays);
            }
        }
        // All three DataSets are closed only after the results loop, because processedBills was
        // derived from them.
        bills.close();
        billscopy.close();
        processedBills.close();
        long buildOverdueResultEndTime = System.currentTimeMillis();
        logger.info("计算逾期数据 5.汇总：" + new Date(buildOverdueResultEndTime) + " 耗时："
                + (buildOverdueResultEndTime - buildOverdueResultBeginTime) + " ms");
        //缓存最小逾期天数对应的单据编号
        cacheOverdueDayBillNo(scheme, billnos);

        // Logs the merged per-dimension amounts only when a unified customer code is present.
        writeCusUnifyIdOverdueLog(results, cusunicodeId);
        return results;
    }

    /**
     * Logs the single group amount before it is added to earlier groups, and only for a non-null,
     * non-zero unified code; any exception is logged and swallowed so logging cannot stop the
     * calculation.
     */
    private void writeProcessOverdueLog(DimensionValue dimensionValue, BigDecimal currentCustomAmnt, Long cusunicodeId) {
        try {
            if ((cusunicodeId != null) && (0L != cusunicodeId)) {
                logger.info("收集过程集中，信控维度ID：{},信控维度值：{}，对应的逾期金额：{}", dimensionValue.getDimension().getId(), dimensionValue.getValue(), currentCustomAmnt);
            }
        } catch (Exception exp) {
            logger.error("收集过程日志出现异常", exp);
        }
    }

    /**
     * Logs every final entry of results under the same unified-code condition; an exception while
     * logging is caught and recorded, leaving the results untouched.
     */
    private void writeCusUnifyIdOverdueLog(Map<DimensionValue, BigDecimal> results, Long cusunicodeId) {
        try {
            if ((cusunicodeId != null) && (0L != cusunicodeId)) {
                for (Map.Entry<DimensionValue, BigDecimal> entry : results.entrySet()) {
                    DimensionValue key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    logger.info("收集结果集中，信控维度ID：{},信控维度值：{}，对应的逾期金额：{}", key.getDimension().getId(), key.getValue(), value);
                }
            }
        } catch (Exception exp) {
            logger.error("收集结果日志出现异常", exp);
        }
    }


    /**
     * Forwards each dimension value and bill number pair to the overdue-day cache; the map is
     * empty for amount schemes, so nothing is cached there.
     */
    private void cacheOverdueDayBillNo(CreditScheme scheme, Map<DimensionValue, String> billnos) {
        for (Map.Entry<DimensionValue, String> entry : billnos.entrySet()) {
            //缓存最小逾期天数对应的单据编号
            OverDueDayHelper.cacheOverdueDayDetailBillno(scheme, entry.getKey(), entry.getValue());
        }
    }

}
