/*
 * Carries one row of a day-based credit summary: the dimension and its value, the scheme by name
 * and id, and three day figures for quota, temporary quota and maximum overdue days. The
 * constructor sets the figures to zero, while the text fields and the scheme id stay null until a
 * setter fills them.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信控逾期天数统计查询结果实体
 *
 */
public class QueryDaySumResult {

    private String dimension;

    private String dimensionValue;

    private String scheme;

    /**
     * This is a boxed Long, so a result whose scheme was never set holds null here, not 0.
     */
    private Long schemeId;

    private BigDecimal quotaDay;

    private BigDecimal quotaTmpDay;

    private BigDecimal maxOverdueDay;


    /**
     * Figures default to zero and not null, as in QueryAmountSumResult, so a result with no
     * archive or overdue data still shows 0.
     */
    public QueryDaySumResult() {
        this.quotaDay = BigDecimal.ZERO;
        this.quotaTmpDay = BigDecimal.ZERO;
        this.maxOverdueDay = BigDecimal.ZERO;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public BigDecimal getQuotaDay() {
        return quotaDay;
    }

    /**
     * There is no null check here, so passing null replaces the zero default, and a reader of
     * getQuotaDay must then handle null.
     */
    public void setQuotaDay(BigDecimal quotaDay) {
        this.quotaDay = quotaDay;
    }

    public BigDecimal getQuotaTmpDay() {
        return quotaTmpDay;
    }

    public void setQuotaTmpDay(BigDecimal quotaTmpDay) {
        this.quotaTmpDay = quotaTmpDay;
    }

    public BigDecimal getMaxOverdueDay() {
        return maxOverdueDay;
    }

    public void setMaxOverdueDay(BigDecimal maxOverdueDay) {
        this.maxOverdueDay = maxOverdueDay;
    }
}
