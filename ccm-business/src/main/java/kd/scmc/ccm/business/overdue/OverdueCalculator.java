package kd.scmc.ccm.business.overdue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期计算器：按信控方案计算各维度值的逾期天数或逾期金额
 */
public interface OverdueCalculator {

    /**
     * 输入信控方案和维度值集合，获得各维度值下的逾期结果
     *
     * @param scheme 信控方案（额度类型 days 或 overdueamt）
     * @param dimensionValues 维度值集合
     * @return 维度值 → 逾期天数或逾期金额；没有逾期单据的维度值不在结果中
     */
    Map<DimensionValue, BigDecimal> calculate(CreditScheme scheme, Set<DimensionValue> dimensionValues);
}
