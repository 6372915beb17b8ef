/*
 * Checks CreditService's available-balance queries, by bill and by scheme, and its per-dimension
 * analysis sums of amounts, overdue days and overdue amounts against t2.json. Expected figures are
 * joined into one space-separated string built with TestData.n. A single assertEquals therefore
 * compares several figures, and a mismatch shows all of them together.
 */
package kd.scmc.ccm.example;

import static kd.scmc.ccm.example.TestData.n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.service.CreditService;

/** J4 available balance and J5 analysis sums (data t2.json). */
class CreditQueryTest {

	private final CreditService service = new CreditService();

	@BeforeEach
	void load() {
		// Each test starts from t2.json; every figure asserted below is derived from that data.
		TestData.load("t2.json");
	}

	/**
	 * Expected and actual are both "quota tmp used available". For example, 1000 quota plus 200
	 * temporary minus 300 used gives "1000 200 300 900".
	 */
	private static void assertBalance(QueryBalanceResult r, String quota, String tmp, String used, String available) {
		assertEquals(quota + " " + tmp + " " + used + " " + available,
				n(r.getQuota()) + " " + n(r.getTmpQuota()) + " " + n(r.getUsed()) + " " + n(r.getAvailable()));
	}

	@Test
	void balanceOfBillAndOfSchemeCountTemporaryQuota() {
		// The bill lookup yields exactly one result, for archive 301 in CNY.
		List<QueryBalanceResult> byBill = service.queryBalance(Main.bills("sm_salorder", "1020")[0]);
		assertEquals(1, byBill.size());
		assertEquals(Long.valueOf(301), byBill.get(0).getArchiveId());
		assertEquals("CNY", byBill.get(0).getUnit());
		assertBalance(byBill.get(0), "1000", "200", "300", "900");

		// The LinkedHashSet keeps "11" before "12", so result 0 belongs to 11 and result 1 to 12.
		// Result 1 carries a message in place of figures, because 12 has no valid archive.
		List<QueryBalanceResult> byScheme = service.queryBalancebyScheme(100L, new LinkedHashSet<>(Arrays.asList("11", "12")));
		assertEquals(2, byScheme.size());
		assertBalance(byScheme.get(0), "1000", "200", "300", "900");
		assertEquals("信控方案“Amt”中没有维度值“12”的有效信用档案。", byScheme.get(1).getMessage());

		// overdue scheme: used is the overdue amount (300 CNY + 100 USD at 5)
		QueryBalanceResult overdue = service.queryBalancebyScheme(130L, new LinkedHashSet<>(Arrays.asList("10"))).get(0);
		// Used is 300 + 100 × 5 = 800, and available is 500 − 800 = −300; the negative value is
		// returned as it is.
		assertBalance(overdue, "500", "0", "800", "-300");
	}

	@Test
	void billOfOrgWithoutSchemeIsNotControlled() {
		// An org with no scheme yields one result that carries a message, not an empty list.
		List<QueryBalanceResult> results = service.queryBalance(Main.bills("sm_salorder", "1030")[0]);
		assertEquals(1, results.size());
		assertEquals("该组织不参与信用管控。", results.get(0).getMessage());
	}

	@Test
	void amountSumPerDimensionValue() {
		// The expected string is chosen by dimension value. For 10, 1000 − 999 leaves 1 available.
		// For 11, 1000 + 200 − 300 leaves 900. Both show an increase of 0 in CNY.
		List<QueryAmountSumResult> sums = service.queryAmountSum("CUS", Arrays.asList("10", "11"));
		assertEquals(2, sums.size());
		for (QueryAmountSumResult r : sums) {
			String figures = n(r.getQuotaAmt()) + " " + n(r.getQuotaTmpAmt()) + " " + n(r.getReduceAmt()) + " "
					+ n(r.getIncreaseAmt()) + " " + n(r.getAvailableQuotaAmt()) + " " + r.getCurrency();
			assertEquals("10".equals(r.getDimensionValue()) ? "1000 0 999 0 1 CNY" : "1000 200 300 0 900 CNY", figures);
		}
	}

	@Test
	void overdueDaysAndAmountSums() {
		for (QueryDaySumResult r : service.queryDaySum("CUS", Arrays.asList("10", "11"))) {
			// Both customers have a quota of 30 days. Their largest overdue days are 45 for 10 and
			// 10 for 11.
			assertEquals("30", n(r.getQuotaDay()));
			assertEquals("10".equals(r.getDimensionValue()) ? "45" : "10", n(r.getMaxOverdueDay()));
		}
		List<QueryOverdueAmtResult> amounts = service.queryOverdueAmt("CUS", Arrays.asList("10", "11"));
		assertEquals(2, amounts.size());
		for (QueryOverdueAmtResult r : amounts) {
			// The quota is 500 for both. Actual overdue is 800 for 10 (300 CNY + 100 USD × 5) and
			// 300 for 11.
			assertEquals("500", n(r.getQuotaOverdueAmt()));
			assertEquals("10".equals(r.getDimensionValue()) ? "800" : "300", n(r.getActualOverdueAmt()));
		}
	}

	@Test
	void unknownDimensionGivesEmptyLists() {
		// For the unknown dimension "NONE", all three sums return empty lists.
		List<String> values = Arrays.asList("10");
		assertTrue(service.queryAmountSum("NONE", values).isEmpty());
		assertTrue(service.queryDaySum("NONE", values).isEmpty());
		assertTrue(service.queryOverdueAmt("NONE", values).isEmpty());
	}
}
