package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 币别及汇率辅助类
 */
public class CurrencyHelper {

    /**
     * 取源币别到目标币别在汇率表中指定日期的汇率，汇率表没有维护时为null
     *
     * @param srcCurrencyId 源币别
     * @param targetCurrencyId 目标币别
     * @param exRateTableId 汇率表
     * @param date 汇率日期
     * @return 汇率，取不到时为null
     */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        // The platform call takes the rate table first, then the source and target currencies.
        return BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurrencyId, targetCurrencyId, date);
    }
}
