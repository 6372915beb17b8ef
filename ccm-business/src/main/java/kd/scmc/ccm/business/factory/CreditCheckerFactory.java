/*
 * Chooses the checker implementation from a quota type string.
 */
package kd.scmc.ccm.business.factory;

import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.check.OverdueCreditChecker;
import kd.scmc.ccm.business.check.QuotaCreditChecker;

/**
 * 按信控类型选择信用检查器
 */
public class CreditCheckerFactory {

	/**
	 * "days" / "overdueamt" 比较超期天数/超期金额与档案额度；其他类型（amount, qty, privilegeamt,
	 * privilegeday）比较流水数量/金额与档案余额。
	 */
	public static CreditChecker getCreditChecker(String quotaType) {
		// Returns a new checker on each call; a null or unrecognised type falls back to
		// QuotaCreditChecker.
		if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
			return new OverdueCreditChecker();
		}
		return new QuotaCreditChecker();
	}
}
