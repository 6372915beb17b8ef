/*
 * Wraps the platform exchange-rate lookup with a map kept for the life of one instance. The map is
 * keyed by source currency, target currency, rate table and date, so a repeated request skips the
 * service.
 */
package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.common.util.CompositeKey;

/**
 * 带缓存的汇率读取：同一实例内相同币别、汇率表和日期的汇率只查一次
 */
public class CacheableExchangeRateLoader {

	private final Map<CompositeKey, BigDecimal> cache = new HashMap<>(16);

	/**
	 * @return 原币到目标币的汇率；同一币别为 1；汇率表没有维护时为 null
	 */
	public BigDecimal getRate(long srcCurrencyId, long targetCurrencyId, long exchangeRateTableId, Date date) {
		if (srcCurrencyId == targetCurrencyId) {
			return BigDecimal.ONE;
		}
		// Date compares by millisecond, so two times on the same day make separate entries and
		// separate lookups.
		CompositeKey key = new CompositeKey(srcCurrencyId, targetCurrencyId, exchangeRateTableId, date);
		// containsKey is used rather than a null check, so a rate the service returns as null is
		// cached too and not queried again.
		if (!cache.containsKey(key)) {
			cache.put(key, BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, srcCurrencyId, targetCurrencyId, date));
		}
		return cache.get(key);
	}
}
