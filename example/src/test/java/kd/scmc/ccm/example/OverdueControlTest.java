/*
 * Checks overdue-days and overdue-amount control in CreditService.check,
 * RuleBasedOverdueCalculator run through Main.run("overdue"), and the two overdue bill query
 * helpers, on t2.json. Check results are reduced to "pass", "none" or the failure message.
 * Calculator and query results are put into TreeMaps or sorted row strings, so the assertions do
 * not depend on iteration order. Some tests change data first (a scheme flag, due dates, exchange
 * rates) and then read the new outcome.
 */
package kd.scmc.ccm.example;

import static kd.scmc.ccm.example.TestData.n;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Engine;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.OverdueQueryHelper;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.overdue.RuleBasedOverdueCalculator;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * J9 overdue control and J10 overdue bill queries (data t2.json): customer 10 owes AR-1 300 CNY due 45 days
 * ago and AR-2 100 USD (rate 5) due 5 days ago, AR-4 is not due yet; customer 11 owes AR-3 300 CNY due 10 days ago.
 * Schemes 125 (days) and 135 (amount) go by unified customer code: code 900 holds customer 70 (AR-70 300 CNY due
 * 25 days ago) and customer 71 (AR-71 100 CNY due 5 days ago), code 901 holds customer 72 (AR-72 40 CNY, 12 days);
 * SO-7 is an order of customer 70, SO-8 of customer 72.
 */
class OverdueControlTest {

	private final CreditServiceFacade facade = new CreditServiceFacade();

	@BeforeEach
	void load() {
		TestData.load("t2.json");
	}

	/**
	 * A null result means the scheme produced nothing for that bill, which is shown as "none".
	 * Success becomes "pass", and any other result gives its message.
	 */
	private static String outcome(List<CheckResult> results, long schemeId, String billno) {
		CheckResult r = TestData.result(results, schemeId, billno);
		return r == null ? "none" : r.isSuccess() ? "pass" : r.getMessage();
	}

	/** The example's "overdue" command: RuleBasedOverdueCalculator.calculate for the comma-listed values. */
	@SuppressWarnings("unchecked")
	private static Map<String, String> calculate(long schemeId, String values) throws Exception {
		// The TreeMap sorts by dimension value, so toString gives a stable form such as "{10=45,
		// 11=10}".
		Map<String, String> out = new TreeMap<>();
		for (Map.Entry<DimensionValue, BigDecimal> e : ((Map<DimensionValue, BigDecimal>) Main.run("overdue",
				List.of(String.valueOf(schemeId), values))).entrySet()) {
			out.put(e.getKey().getValue(), n(e.getValue()));
		}
		return out;
	}

	@Test
	void checkFailsBeyondOverdueQuotas() {
		// SO-5 carries customer 10's figures: 45 − 30 = 15 days over, and 800 − 500 = 300 over.
		// SO-6's 10 days and 300 stay within both quotas.
		List<CheckResult> results = new CreditService().check(Main.bills("sm_salorder", "1040,1050"), "submit");
		assertEquals("单据在信控方案“Days”中对应的逾期天数超出额度，逾期天数为45天（最早逾期单据AR-1），可逾期天数为30天，超出15天。",
				outcome(results, 120L, "SO-5"));
		assertEquals("单据在信控方案“OAmt”中对应的逾期金额超出额度，逾期金额为¥800.00，可逾期金额为¥500.00，超出¥300.00。",
				outcome(results, 130L, "SO-5"));
		assertEquals("pass", outcome(results, 120L, "SO-6"));
		assertEquals("pass", outcome(results, 130L, "SO-6"));
	}

	@Test
	void singleCurrencyControlCountsSchemeCurrencyOnly() throws Exception {
		// Scheme 130 is loaded, singlecurcontrol is set to true, and the scheme is saved before
		// the check. The USD bill AR-2 then drops out, leaving 300 ≤ 500, so the check passes and
		// the calculator gives 300.
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(130L, "ccm_scheme");
		scheme.set("singlecurcontrol", true);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		assertEquals("pass", outcome(new CreditService().check(Main.bills("sm_salorder", "1040"), "submit"), 130L, "SO-5"));
		assertEquals("{10=300}", calculate(130L, "10").toString());
	}

	@Test
	void eachCustomerOnTheSameEarliestDateIsNamedWithItsOwnBill() {
		// Gives bill 1102 the due date of bill 1100, so both customers have the same earliest
		// overdue date. SO-6's message still names its own customer's bill, AR-3.
		Engine.execute("UPDATE AR_FINARBILL SET FDUEDATE = (SELECT FDUEDATE FROM AR_FINARBILL WHERE FID = ?) WHERE FID = ?",
				new Object[] { 1100L, 1102L });
		List<CheckResult> results = new CreditService().check(Main.bills("sm_salorder", "1040,1050"), "submit");
		assertEquals("单据在信控方案“Days”中对应的逾期天数超出额度，逾期天数为45天（最早逾期单据AR-3），可逾期天数为30天，超出15天。",
				outcome(results, 120L, "SO-6"));
	}

	@Test
	void calculatorGivesDaysAndConvertedAmounts() throws Exception {
		// Customer 10 gets 45 days from AR-1, because AR-2 is 5 days overdue and AR-4 is not yet
		// due. Its amount is 300 + 100 × 5 = 800. Customer 11 has 10 days and 300.
		assertEquals("{10=45, 11=10}", calculate(120L, "10,11").toString());
		assertEquals("{10=800, 11=300}", calculate(130L, "10,11").toString());
	}

	@Test
	void amountWithoutExchangeRateCountsZero() throws Exception {
		// With every bd_exrate row gone, the USD bill adds nothing. The calculator and
		// queryOverdueAmt then both give 300 for customer 10.
		Engine.delete("bd_exrate", new QFilter[0]);
		assertEquals("{10=300}", calculate(130L, "10").toString());
		assertEquals("300", n(new CreditService().queryOverdueAmt("CUS", Arrays.asList("10")).get(0).getActualOverdueAmt()));
	}

	@Test
	void oldestBillOfAnyCustomerOfAUnifiedCodeGivesTheDays() throws Exception {
		// Code 900 takes the oldest bill of its members, customer 70's 25 days over customer 71's
		// 5. Against a quota of 20 that is 5 days over.
		assertEquals("{900=25}", calculate(125L, "900").toString());
		assertEquals("单据在信控方案“UDays”中对应的逾期天数超出额度，逾期天数为25天（最早逾期单据AR-70），可逾期天数为20天，超出5天。",
				outcome(new CreditService().check(Main.bills("sm_salorder", "1060"), "submit"), 125L, "SO-7"));
	}

	@Test
	void eachUnifiedCodeAskedTogetherGetsItsOwnMembersBills() {
		Map<String, String> figures = new TreeMap<>();
		CreditService service = new CreditService();
		for (QueryDaySumResult r : service.queryDaySum("UNI", Arrays.asList("900", "901"))) {
			figures.put(r.getDimensionValue(), n(r.getMaxOverdueDay()));
		}
		for (QueryOverdueAmtResult r : service.queryOverdueAmt("UNI", Arrays.asList("900", "901"))) {
			// Days go in first, then merge appends the amount. For 900 that is 25 and 300 + 100 =
			// 400; for 901 it is 12 and 40.
			figures.merge(r.getDimensionValue(), n(r.getActualOverdueAmt()), (days, amount) -> days + " " + amount);
		}
		assertEquals("{900=25 400, 901=12 40}", figures.toString());
		List<CheckResult> results = service.check(Main.bills("sm_salorder", "1060,1070"), "submit");
		assertEquals("单据在信控方案“UDays”中对应的逾期天数超出额度，逾期天数为25天（最早逾期单据AR-70），可逾期天数为20天，超出5天。",
				outcome(results, 125L, "SO-7"));
		// SO-8 belongs to code 901, whose 12 days stay within the quota of 20.
		assertEquals("pass", outcome(results, 125L, "SO-8"));
		CreditScheme days = facade.getScheme(125L);
		// Asking for both codes together lists the bills of all three members. The regex keeps
		// only the billno value of each row.
		assertEquals(Arrays.asList("AR-70", "AR-71", "AR-72"), rows(new OverdueQueryHelper().queryOverdueBills(days,
				days.getDimension(), Main.values(days, "900,901"), days.getBillStrategies().get(0), new ArrayList<>()))
				.stream().map(row -> row.replaceAll(".*billno=(\\S+).*", "$1")).collect(Collectors.toList()));
	}

	private static List<String> rows(DataSet dataSet) {
		// Field names are sorted, so every row lists its fields in alphabetical order.
		List<String> fields = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		fields.sort(null);
		List<String> rows = new ArrayList<>();
		for (Row row : dataSet) {
			StringBuilder line = new StringBuilder();
			for (String field : fields) {
				Object v = row.get(field);
				// Dates become a day difference from now plus "d", so rows do not change with the
				// run date. A bill due 10 days ago shows as "calculateDate=10d".
				line.append(field).append('=').append(v instanceof BigDecimal ? n((BigDecimal) v) : v instanceof Date ? DateUtils.getDiffDays((Date) v, new Date()) + "d" : v).append(' ');
			}
			// trim drops the trailing space that the loop appends after the last field.
			rows.add(line.toString().trim());
		}
		// Rows are sorted so the comparison does not depend on the DataSet's row order.
		rows.sort(null);
		return rows;
	}

	@Test
	void overdueBillQueriesListOverdueRows() {
		CreditScheme amounts = facade.getScheme(130L);
		List<DimensionValue> customer10 = Main.values(amounts, "10");
		// The amount scheme lists one row per overdue bill entry. calculateAmt stays in the bill's
		// own currency, which is why the USD bill shows 100. AR-4, not yet due, does not appear.
		assertEquals(Arrays.asList("billcurrency=1 billno=AR-1 calculateAmt=300 entryseq=1 role0=10",
				"billcurrency=2 billno=AR-2 calculateAmt=100 entryseq=1 role0=10"),
				rows(new OverdueQueryHelper().queryOverdueBills(amounts, amounts.getDimension(), customer10,
						amounts.getBillStrategies().get(0), new ArrayList<>())));
		// The analysis helper returns each bill's customer master id and unsettled amount with its
		// currency.
		assertEquals(Arrays.asList("billcurrency=1 customer.masterid=10 unsettleamt=300",
				"billcurrency=2 customer.masterid=10 unsettleamt=100"),
				rows(new AnalyseSumOverdueBillQueryHelper().queryOverdueDayBills(amounts, amounts.getDimension(), customer10,
						amounts.getBillStrategies().get(0), new ArrayList<>())));

		CreditScheme days = facade.getScheme(120L);
		List<String> dayRows = rows(new OverdueQueryHelper().queryOverdueBills(days, days.getDimension(),
				Main.values(days, "11"), days.getBillStrategies().get(0), new ArrayList<>()));
		// The days scheme's rows carry calculateDate in place of calculateAmt.
		assertEquals(Arrays.asList("billcurrency=1 billno=AR-3 calculateDate=10d entryseq=1 role0=11"), dayRows);
		List<String> analyseRows = rows(new AnalyseSumOverdueBillQueryHelper().queryOverdueDayBills(days, days.getDimension(),
				Main.values(days, "11"), days.getBillStrategies().get(0), new ArrayList<>()));
		// For the days scheme, the analysis rows hold only the customer and the due date.
		assertEquals(Arrays.asList("customer.masterid=11 duedate=10d"), analyseRows);
	}
}
