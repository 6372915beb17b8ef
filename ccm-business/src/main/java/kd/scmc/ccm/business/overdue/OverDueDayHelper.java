/*
 * Stores, for each scheme and dimension value, the last non-null bill number cached for that pair,
 * so the overdue-day check can name the bill in its message. Writers and readers share only this
 * process-wide concurrent map and the key from getKey.
 */
package kd.scmc.ccm.business.overdue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期天数辅助类：缓存各维度值最早逾期单据的单据编号，供逾期天数检查的提示使用
 */
public class OverDueDayHelper {

    /**
     * 方案ID:维度值 → 最小逾期日期对应的单据编号。In-process, kept until the next calculation of
     * the same scheme and dimension value replaces it.
     */
    private static final Map<String, String> OVERDUE_DAY_BILLNOS = new ConcurrentHashMap<>();

    private OverDueDayHelper() {
    }

    /**
     * 缓存最小逾期天数对应的单据编号
     */
    public static void cacheOverdueDayDetailBillno(CreditScheme scheme, DimensionValue dimensionValue, String billno) {
        // A null number is ignored, so any number cached earlier for the same key stays.
        if (billno == null) {
            return;
        }
        OVERDUE_DAY_BILLNOS.put(getKey(scheme, dimensionValue), billno);
    }

    /**
     * 取缓存的最小逾期天数对应的单据编号，没有时为null
     */
    public static String getOverdueDayDetailBillno(CreditScheme scheme, DimensionValue dimensionValue) {
        return OVERDUE_DAY_BILLNOS.get(getKey(scheme, dimensionValue));
    }

    private static String getKey(CreditScheme scheme, DimensionValue dimensionValue) {
        // Example: scheme id 5 gives "5:" followed by the dimension value's getValue() text, so
        // dimension values whose getValue() prints the same text share one entry.
        return scheme.getId() + ":" + dimensionValue.getValue();
    }
}
