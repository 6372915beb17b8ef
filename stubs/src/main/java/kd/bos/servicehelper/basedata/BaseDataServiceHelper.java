// Stand-in for the host platform, written from the callers.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Base data services, read from host base data rows. */
public class BaseDataServiceHelper {

	/**
	 * The rate of the bd_exrate row of the table from source (orgcur) to target (cur) currency
	 * in force on the date (effectdate on or before it, expirydate empty or on or after it; the
	 * latest effectdate wins), or null when there is none.
	 */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId, Date date) {
		QFilter filter = new QFilter("exratetable", "=", exRateTableId);
		filter.and(new QFilter("orgcur", "=", srcCurrencyId)).and(new QFilter("cur", "=", targetCurrencyId));
		filter.and(new QFilter("effectdate", "<=", date));
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		filter.and(new QFilter("expirydate", "is null", null).or(new QFilter("expirydate", ">=", day.getTime())));
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[] { filter },
				"effectdate desc");
		return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
	}
}
