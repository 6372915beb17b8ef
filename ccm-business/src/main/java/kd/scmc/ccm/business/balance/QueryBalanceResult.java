/*
 * Holds one line of a balance query: the scheme and dimension value it belongs to, the archive it
 * was read from, and the quota, temporary quota, used and available figures with their unit. When
 * no figures apply, the line holds only a message. The four figures start at zero, so a
 * message-only line still reads as zeros, and the ids, texts and unit stay null until set.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;

/**
 * 可用额度查询结果：一个信用档案一条；未找到档案或不参与管控时只有提示信息
 */
public class QueryBalanceResult {

    private Long schemeId;

    private String scheme;

    /** 额度类型：amount、qty、days、overdueamt…… */
    private String quotaType;

    private String dimensionValue;

    /**
     * This stays null until an archive is found, and toString uses it to tell a figure line from a
     * message line.
     */
    private Long archiveId;

    /**
     * This is the quota without temporary quota, which is kept apart in tmpQuota.
     */
    private BigDecimal quota;

    private BigDecimal tmpQuota;

    /** 已用：占用减返还；逾期类方案为逾期天数或逾期金额 */
    private BigDecimal used;

    /**
     * This equals quota plus tmpQuota less used, which is the archive's balance.
     */
    private BigDecimal available;

    /** 金额类为方案币别，数量类为计量单位 */
    private Long unitId;

    private String unit;

    /**
     * This is set when no archive was found or when the bill has no dimension values to check.
     */
    private String message;

    public QueryBalanceResult() {
        this.quota = BigDecimal.ZERO;
        this.tmpQuota = BigDecimal.ZERO;
        this.used = BigDecimal.ZERO;
        this.available = BigDecimal.ZERO;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public Long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Long archiveId) {
        this.archiveId = archiveId;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getTmpQuota() {
        return tmpQuota;
    }

    public void setTmpQuota(BigDecimal tmpQuota) {
        this.tmpQuota = tmpQuota;
    }

    public BigDecimal getUsed() {
        return used;
    }

    public void setUsed(BigDecimal used) {
        this.used = used;
    }

    public BigDecimal getAvailable() {
        return available;
    }

    public void setAvailable(BigDecimal available) {
        this.available = available;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // A line without an archive prints only the scheme, the dimension value and the message.
        if (archiveId == null) {
            return "QueryBalanceResult{scheme=" + scheme + ", dimensionValue=" + dimensionValue + ", message=" + message + "}";
        }
        return "QueryBalanceResult{scheme=" + scheme + ", quotaType=" + quotaType + ", dimensionValue=" + dimensionValue
                + ", archiveId=" + archiveId + ", quota=" + quota + ", tmpQuota=" + tmpQuota + ", used=" + used
                + ", available=" + available + ", unit=" + unit + "}";
    }
}
