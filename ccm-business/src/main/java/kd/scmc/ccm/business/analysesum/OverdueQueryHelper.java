/*
 * Queries one bill strategy's overdue bills into a DataSet with fixed column aliases, so bills of
 * different types can be read the same way. The filter keeps bills whose overdue-standard date
 * lies before today, narrowed by the scheme's org scope, by currency for single-currency
 * overdue-amount schemes, by every role's dimension values and by the strategy condition. Each
 * role's field is selected as role0, role1 and so on in role order. These are followed by
 * calculateDate or calculateAmt, billcurrency, billno and entryseq, then the caller's selectors.
 * Unified-customer values expand into member customers, and masterid basedata is matched by
 * translated ids or by the masterid sub-field.
 */
package kd.scmc.ccm.business.analysesum;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 逾期单据经营分析查询辅助类
 *
 */
public class OverdueQueryHelper {

    /**
     * 获取逾期单据
     */
    public DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, Collection<DimensionValue> dimensionValues,
                                     BillStrategy billStrategy, List<String> extSelectors) {

        // 公共参数准备
        String assingEntityKey = billStrategy.getAssingEntityKey();
        String calculateDate = billStrategy.getCalculateDate();
        String calculateAmt = billStrategy.getCalculateAmt();

        EntityConfig entityConfig = new CreditServiceFacade().getConfig(assingEntityKey);

        List<Long> orgScopes = scheme.getOrgScopes();
        List<String> selectors = new LinkedList<>();

        // 基础过滤条件
        // 逾期标准日期不为空 逾期标准日期 小于当前日期
        QFilter filter = new QFilter(calculateDate, "is not null", null);
        // Only dates strictly before today's midnight pass, so a bill due today is not counted as
        // overdue.
        filter.and(new QFilter(calculateDate, "<", DateUtils.getStartOfDay(new Date())));

        // 组织范围过滤
        if (orgScopes != null && orgScopes.size() > 0) {
            // Skipped entirely when the org scope is null or empty; an entry field is prefixed
            // with its entry key.
            Field orgField = entityConfig.getOrgField();
            String orgFieldKey = orgField.getKey();
            if (orgField.getEntryKey() != null) {
                orgFieldKey = orgField.getEntryKey() + "." + orgField.getKey();
            }
            filter.and(new QFilter(orgFieldKey, "in", orgScopes));
        }

        // 逾期金额单币别控制时的币别过滤
        String quotaType = scheme.getQuotaType().getQuotaType();
        // The currency condition is added only for "overdueamt" schemes with single-currency
        // control.
        if ("overdueamt".equals(quotaType))
            if (scheme.isSingleCurrencyControl()) {
                Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
                String currencyFilterKey = currencyField.getKey();
                if (currencyField.getEntryKey() != null) {
                    currencyFilterKey = currencyField.getEntryKey() + "." + currencyField.getKey();
                }
                filter.and(new QFilter(currencyFilterKey, "=", Long.valueOf(scheme.getCurrency())));
            }

        // 维度及角色过滤
        List<Role> roles = dimension.getRoles();
        // This holds across all roles: the CUSUNICODE values seen are kept, so later roles also
        // pick up the unified customers' members.
        Set<Long> cusunicodeIds = new HashSet<>();// 统一客户标识
        int roleindex = 0;
        for (Role role : roles) {
            String roleType = role.getRoleType();
            Field roleField = entityConfig.getRoleField(roleType);
            // A role with no field mapping aborts the query with a KDBizException naming the bill
            // and the role.
            if (roleField == null) {
                String entityKey = entityConfig.getEntityKey();
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
                String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                throw new KDBizException(String.format(ResManager.loadKDString("逾期单据“%1$s”没有配置“%2$s”维度的字段映射，请前往“单据注册”界面进行配置。",
                        "OverdueQueryHelper_0", "scmc-ccm-report", new Object[0]), entityDisplayName, role.getRoleName()));
            }
            Set<Long> roleIds = new HashSet<>(dimensionValues.size());
            // 先获取对应角色下的所有维度值Id
            for (DimensionValue dimensionValue : dimensionValues) {
                // Values are parsed as Long from their text, so a null or non-numeric value
                // throws.
                Object value = dimensionValue.getValue(role);
                // 统一客户标识
                if ("CUSUNICODE".equals(roleType)) {
                    cusunicodeIds.add(Long.valueOf(String.valueOf(value)));
                    continue;
                }
                roleIds.add(Long.valueOf(value.toString()));
            }

            // 如所选维度是客户，并且选择了统一客户标识，将统一客户标识下所有客户查询出来
            if (!cusunicodeIds.isEmpty()) {
                // Unified-customer ids collected so far are expanded into their member customers
                // from ccm_cusunicode and added to this role's ids.
                DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "entry.e_customer", new QFilter[]{new QFilter("id", "in", cusunicodeIds)});
                for (DynamicObject cusunicode : cusunicodes) {
                    roleIds.add(cusunicode.getLong("entry.e_customer"));
                }
            }

            String roleFieldKey = roleField.getKey();

            // 基础资料带masterid时，按单据字段类型换成对应的id或masterid过滤
            String roleBDEntityKey = role.getBasedataEntityKey();
            MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                // For a BigIntProp field, master ids become the matching basedata ids; an empty
                // lookup leaves the master ids as they are.
                if (assEntityType.getProperty(roleField.getKey()) instanceof BigIntProp) {
                    QFilter q = new QFilter("masterid", "in", roleIds);
                    DynamicObjectCollection roleIdCollection = QueryServiceHelper.query(roleBDEntityKey, "id", new QFilter[]{q});
                    if (roleIdCollection != null && !roleIdCollection.isEmpty()) {
                        Set<Long> roleIdsNew = new HashSet<>(16);
                        roleIdCollection.stream().forEach(roleValue -> {
                            roleIdsNew.add(roleValue.getLong("id"));
                        });
                        roleIds.clear();
                        roleIds.addAll(roleIdsNew);
                    }
                } else {
                    // A basedata reference field is filtered on its masterid sub-field instead.
                    roleFieldKey += ".masterid";
                }
            }

            if (roleField.getEntryKey() == null) {
                filter.and(new QFilter(roleFieldKey, "in", roleIds));
                // Aliases follow role position, so with roles [customer, salesorg] the customer
                // field is read as role0 and salesorg as role1, whatever their field paths on the
                // bill.
                selectors.add(roleFieldKey + " as role" + roleindex);
            } else {
                filter.and(new QFilter(roleField.getEntryKey() + "." + roleFieldKey, "in", roleIds));
                selectors.add(roleField.getEntryKey() + "." + roleFieldKey + " as role" + roleindex);
            }
            // The index advances only after a role has added its condition; a missing mapping
            // throws before any alias is produced.
            roleindex++;
        }

        // Exactly one of calculateAmt and calculateDate is selected, each under its own alias, so
        // a reader must check which column the strategy produced.
        if (StringUtils.isEmpty(calculateAmt)) {
            selectors.add(calculateDate + " as calculateDate");
        } else {
            selectors.add(calculateAmt + " as calculateAmt");
        }

        // billcurrency is selected whether or not an amount field is configured, using the
        // currency field key without entry prefix.
        Field currencyField = entityConfig.getField(CreditElement.ELEMENT_CURRENCY);
        String currencyFilterKey = currencyField.getKey();
        selectors.add(currencyFilterKey + " as billcurrency");

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
        // A bill type without a billno property still gets a billno column, filled with an empty
        // string literal, so the column set stays the same.
        if (dataEntityType != null && dataEntityType.getProperty("billno") != null) {
            selectors.add("billno as billno");
        } else {
            selectors.add("'' as billno");
        }

        String overdueEntry = null;
        String prefix;
        if (!StringUtils.isEmpty(calculateAmt)) {
            // The entry name is the text before the first dot of the amount field, or of the date
            // field when there is no amount; "entry.amount" gives "entry", while a header field
            // "duedate" gives "duedate".
            prefix = calculateAmt.split("[.]")[0];
        } else {
            prefix = calculateDate.split("[.]")[0];
        }
        if (dataEntityType != null) {
            List<EntryProp> entryProps = MetadataUtils.getEntryProps(dataEntityType);
            for (EntryProp entryProp : entryProps) {
                // The prefix counts only if it equals the name of one of the entity's entry
                // properties; a header field never matches, so overdueEntry stays null.
                if (Objects.equals(entryProp.getName(), prefix)) {
                    overdueEntry = prefix;
                    break;
                }
            }
        }

        if (overdueEntry != null) {
            // Rows from an entry carry their line's seq as entryseq, while header-level bills get
            // the constant 1, so every row has an entryseq column.
            selectors.add(overdueEntry + ".seq as entryseq");
        } else {
            selectors.add("1 as entryseq");
        }

        // 业务策略过滤
        Expression expression = billStrategy.getExpression();
        // The condition is built against the same entity metadata fetched for the billno check and
        // is ANDed only when non-empty.
        if (!ObjectUtils.isEmpty(expression.getCondition().getCondition())) {
            FilterCondition filterCondition = expression.getCondition().getCondition().getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }

        // 所需附加字段
        selectors.addAll(extSelectors);

        // 列表查询
        Set<String> duplicateRemovalSelector = new HashSet<>(selectors.size());
        // Exact repeated selector strings, such as an extra selector listed twice, are dropped;
        // set order is unspecified, so columns must be read by alias.
        selectors.stream().forEach(selector -> duplicateRemovalSelector.add(selector));
        Monitor.getDebugDetail(scheme).info(this.getClass(), "filter=", filter.toString());
        // No order-by is passed, so row order is whatever the query engine returns.
        return QueryServiceHelper.queryDataSet("ccm.OverdueQueryHelper.queryoverdueday", assingEntityKey, String.join(",", duplicateRemovalSelector),
                new QFilter[]{filter}, null);

    }
}
