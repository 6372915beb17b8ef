/*
 * Carries one row of an overdue-amount credit summary: the dimension and its value, the scheme and
 * the currency each by display text and id, and three amounts for quota overdue, temporary overdue
 * and actual overdue. The amounts start at zero from the constructor, while the text fields and
 * both ids stay null until set.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信控逾期金额统计查询结果实体
 *
 */
public class QueryOverdueAmtResult {

    private String dimension;

    private String dimensionValue;

    private String scheme;

    private Long schemeId;

    /**
     * The currency is kept twice, as text for display and as an id in currencyId. The two setters
     * are independent, so a caller must fill both to keep them in step.
     */
    private String currency;

    private Long currencyId;

    private BigDecimal quotaOverdueAmt;

    private BigDecimal tmpOverdueAmt;

    private BigDecimal actualOverdueAmt;


    /**
     * Figures default to zero and not null, as in QueryAmountSumResult, so a result with no
     * archive or overdue data still shows 0.
     */
    public QueryOverdueAmtResult() {
        this.quotaOverdueAmt = BigDecimal.ZERO;
        this.tmpOverdueAmt = BigDecimal.ZERO;
        this.actualOverdueAmt = BigDecimal.ZERO;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getQuotaOverdueAmt() {
        return quotaOverdueAmt;
    }

    /**
     * The setters for the three amounts take null as given, which undoes the zero default.
     */
    public void setQuotaOverdueAmt(BigDecimal quotaOverdueAmt) {
        this.quotaOverdueAmt = quotaOverdueAmt;
    }

    public BigDecimal getTmpOverdueAmt() {
        return tmpOverdueAmt;
    }

    public void setTmpOverdueAmt(BigDecimal tmpOverdueAmt) {
        this.tmpOverdueAmt = tmpOverdueAmt;
    }

    public BigDecimal getActualOverdueAmt() {
        return actualOverdueAmt;
    }

    public void setActualOverdueAmt(BigDecimal actualOverdueAmt) {
        this.actualOverdueAmt = actualOverdueAmt;
    }
}
