/*
 * Builds, for one scheme and a set of dimension values, the query parts for reading overdue source
 * bills: a QFilter, the role field paths used to group results and read back dimension values, and
 * the select list. All the work happens in the constructor. It reads the bill strategy of the
 * entity in the thread's CreditContext, so a context must be set first. The filter ANDs an
 * org-scope condition, one "in" condition per dimension role and the strategy's own condition.
 */
package kd.scmc.ccm.business.overdue;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 逾期单据查询条件生成器：按方案和维度值，生成逾期取数单据（单据策略的取数实体）的分组字段、过滤条件和查询字段。
 * The date and amount conditions are left to the caller, which knows the quota type.
 */
public class OverdueBillQueryConditionGenerator {

    /** 逾期单据上各维度角色的字段全名，顺序同方案维度的角色，用于分组和回读维度值 */
    private List<String> billRoleFields = new LinkedList<>();
    /**
     * Never null after construction, because it falls back to an "id is not null" condition when
     * no other condition was added.
     */
    private QFilter filter;
    private List<String> selectors = new LinkedList<>();
    /** 统一客户标识，没有时为0 */
    private Long cusunicodeId = 0L;

    /**
     * Roles are handled in the dimension's role order, so billRoleFields lines up with that order.
     * A role with no field mapping on the overdue entity throws KDBizException.
     */
    public OverdueBillQueryConditionGenerator(CreditScheme scheme, Collection<DimensionValue> dimensionValues) {
        BillStrategy billStrategy = scheme.getBillStrategy(CreditContext.get().getEntityKey());
        String assingEntityKey = billStrategy.getAssingEntityKey();
        EntityConfig entityConfig = new CreditServiceFacade().getConfig(assingEntityKey);
        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);

        // 组织范围过滤：单组织方案只取其组织范围内的单据
        List<Long> orgScopes = scheme.getOrgScopes();
        // A null or empty org scope adds no org condition, so bills of every org qualify.
        if (orgScopes != null && !orgScopes.isEmpty()) {
            filter = new QFilter(fullName(entityConfig.getOrgField(), entityConfig.getOrgField().getKey()), "in", orgScopes);
        }

        // 维度及角色过滤，字段同时作为分组和查询字段
        for (Role role : scheme.getDimension().getRoles()) {
            String roleType = role.getRoleType();
            Field roleField = entityConfig.getRoleField(roleType);
            if (roleField == null) {
                String displayName = assEntityType.getDisplayName().getLocaleValue();
                throw new KDBizException(String.format(ResManager.loadKDString("逾期单据“%1$s”没有配置“%2$s”维度的字段映射，请前往“单据注册”界面进行配置。",
                        "OverdueBillQueryConditionGenerator_0", "scmc-ccm-business", new Object[0]), displayName, role.getRoleName()));
            }
            // Ids are pooled from all dimension values, so a single condition covers them all.
            // Dimension values with no value for this role add nothing.
            Set<Long> roleIds = new HashSet<>(dimensionValues.size());
            for (DimensionValue dimensionValue : dimensionValues) {
                Object value = dimensionValue.getValue(role);
                if (value == null) {
                    continue;
                }
                // 统一客户标识：维度值是统一码时单据上是其下的客户；没有统一码的客户维度值就是客户
                if ("CUSUNICODE".equals(roleType)) {
                    // The code's entry rows list its customer ids. When any rows come back, those
                    // customers stand in for the code in the filter, and cusunicodeId keeps the
                    // code; with several codes, the last one processed wins.
                    DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "entry.e_customer",
                            new QFilter[]{new QFilter("id", "=", Long.valueOf(value.toString()))});
                    if (!cusunicodes.isEmpty()) {
                        cusunicodeId = Long.valueOf(value.toString());
                        for (DynamicObject cusunicode : cusunicodes) {
                            roleIds.add(cusunicode.getLong("entry.e_customer"));
                        }
                        continue;
                    }
                }
                // Reached when the role is not CUSUNICODE or the code query returned no rows. The
                // value itself is then used as the id, so its text must parse as a long.
                roleIds.add(Long.valueOf(value.toString()));
            }

            // 基础资料带masterid时：引用字段按masterid取数（与计算器回读一致）；整型字段把masterid换成对应的id过滤
            String roleFieldKey = roleField.getKey();
            String roleBDEntityKey = role.getBasedataEntityKey();
            MainEntityType roleBDEntityType = roleBDEntityKey == null ? null : MetadataServiceHelper.getDataEntityType(roleBDEntityKey);
            // Applies only when the role's base data has a masterid property. A reference field
            // filters on its ".masterid" path so masterids match directly. A big-int field holds
            // plain ids, so the masterids are swapped for every id that carries them, and are left
            // as they are if none is found.
            if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                Object property = assEntityType.getProperty(roleField.getKey());
                if (property instanceof BasedataProp) {
                    roleFieldKey += ".masterid";
                } else if (property instanceof BigIntProp && !roleIds.isEmpty()) {
                    DynamicObjectCollection ids = QueryServiceHelper.query(roleBDEntityKey, "id",
                            new QFilter[]{new QFilter("masterid", "in", roleIds)});
                    if (!ids.isEmpty()) {
                        roleIds.clear();
                        for (DynamicObject id : ids) {
                            roleIds.add(id.getLong("id"));
                        }
                    }
                }
            }
            String roleFullName = fullName(roleField, roleFieldKey);
            QFilter roleFilter = new QFilter(roleFullName, "in", roleIds);
            // Conditions are ANDed in role order. The path stored for grouping includes any
            // ".masterid" suffix, which keeps grouping and filtering on the same key.
            filter = filter == null ? roleFilter : filter.and(roleFilter);
            billRoleFields.add(roleFullName);
        }
        selectors.addAll(billRoleFields);

        // 单据策略的取数过滤条件
        Expression expression = billStrategy.getExpression();
        // The strategy condition is compiled against the overdue entity's metadata and ANDed after
        // the org and role conditions.
        if (expression != null && expression.getCondition() != null
                && !ObjectUtils.isEmpty(expression.getCondition().getCondition())) {
            FilterCondition filterCondition = expression.getCondition().getCondition().getFilterCondition();
            FilterBuilder filterBuilder = new FilterBuilder(assEntityType, filterCondition);
            filterBuilder.buildFilter();
            filter = filter == null ? filterBuilder.getQFilter() : filter.and(filterBuilder.getQFilter());
        }
        if (filter == null) {
            filter = new QFilter("id", "is not null", null);
        }
    }

    private static String fullName(Field field, String key) {
        return field.getEntryKey() == null ? key : field.getEntryKey() + "." + key;
    }

    public List<String> getBillRoleFields() {
        return billRoleFields;
    }

    public QFilter getFilter() {
        return filter;
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public Long getCusunicodeId() {
        return cusunicodeId;
    }
}
