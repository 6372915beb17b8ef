/*
 * Holds one row of a credit amount summary: the dimension and its value as text, the scheme and
 * currency each as text plus id, and five BigDecimal amounts. It has no logic beyond getters and
 * setters, so callers fill it one field at a time.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信控金额统计查询结果实体
 *
 */
public class QueryAmountSumResult {

    private String dimension;

    private String dimensionValue;

    private String scheme;

    /**
     * schemeId and currencyId keep a numeric id beside the text fields scheme and currency;
     * nothing here keeps the two in step.
     */
    private Long schemeId;

    private String currency;

    private Long currencyId;

    private BigDecimal quotaAmt;

    private BigDecimal quotaTmpAmt;

    private BigDecimal reduceAmt;

    private BigDecimal increaseAmt;

    private BigDecimal availableQuotaAmt;


    /**
     * The five amounts start at BigDecimal.ZERO, so an unset amount reads as zero rather than null
     * and can be added to directly. The text and id fields stay null until set.
     */
    public QueryAmountSumResult() {
        this.quotaAmt = BigDecimal.ZERO;
        this.quotaTmpAmt = BigDecimal.ZERO;
        this.reduceAmt = BigDecimal.ZERO;
        this.increaseAmt = BigDecimal.ZERO;
        this.availableQuotaAmt = BigDecimal.ZERO;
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

    public BigDecimal getQuotaAmt() {
        return quotaAmt;
    }

    /**
     * Setters store the argument as given, so passing null replaces the zero default and the
     * matching getter then returns null.
     */
    public void setQuotaAmt(BigDecimal quotaAmt) {
        this.quotaAmt = quotaAmt;
    }

    public BigDecimal getQuotaTmpAmt() {
        return quotaTmpAmt;
    }

    public void setQuotaTmpAmt(BigDecimal quotaTmpAmt) {
        this.quotaTmpAmt = quotaTmpAmt;
    }

    public BigDecimal getReduceAmt() {
        return reduceAmt;
    }

    public void setReduceAmt(BigDecimal reduceAmt) {
        this.reduceAmt = reduceAmt;
    }

    public BigDecimal getIncreaseAmt() {
        return increaseAmt;
    }

    public void setIncreaseAmt(BigDecimal increaseAmt) {
        this.increaseAmt = increaseAmt;
    }

    public BigDecimal getAvailableQuotaAmt() {
        return availableQuotaAmt;
    }

    public void setAvailableQuotaAmt(BigDecimal availableQuotaAmt) {
        this.availableQuotaAmt = availableQuotaAmt;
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
}
