package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 币别及汇率辅助类
 */
public class CurrencyHelper {

    /**
     * 取源币别到目标币别在汇率表中指定日期的汇率。
     * Equal currencies give 1 without a lookup; a missing id or table, or a rate the table does
     * not hold, gives null so that the caller decides what an unconvertible amount counts for.
     *
     * @param srcCurrencyId 源币别
     * @param targetCurrencyId 目标币别
     * @param exRateTableId 汇率表
     * @param date 汇率日期
     * @return 汇率，取不到时为null
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        if (srcCurrencyId == null || targetCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return BigDecimal.ONE;
        }
        if (exRateTableId == null || exRateTableId.longValue() == 0L) {
            return null;
        }
        return BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, targetCurrencyId,
                date == null ? new Date() : date);
    }
}
