package kd.scmc.ccm.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Engine;

/** Operations and validators of the credit archive bills (J15-J20), run as the host runs them. */
class ArchiveBillTest {

	/**
	 * Most cases here use the change bill; the apply and temporary archive bills are named at the
	 * call.
	 */
	private static final String CHANGE = "ccm_archive_change";

	@BeforeEach
	void data() {
		// Reloaded before each test, so that one test's saves, audits and status changes start
		// from the same bills as the next.
		TestData.load("archive-bills.json");
	}

	/** J15: a valid change bill is stored with what it carries. */
	@Test
	void saveStoresValidBill() {
		DynamicObject bill = load(CHANGE, 300);
		// Only the first scheme row changes. The value is checked again on a freshly loaded bill,
		// so the 1200 has to come through the save.
		bill.getDynamicObjectCollection("schemeentry").get(0).set("quota_amount", new BigDecimal(1200));
		OperationResult r = OperationServiceHelper.executeOperate("save", CHANGE, new DynamicObject[] { bill },
				OperateOption.create());
		// The collected error text is the assertion message, so a refused save shows why it was
		// refused.
		assertTrue(r.isSuccess(), r.getAllErrorInfo().toString());
		assertDecimal(1200, load(CHANGE, 300).getDynamicObjectCollection("schemeentry").get(0), "quota_amount");
	}

	/** J15: each bill is refused with its message; a coding rule makes an empty number acceptable. */
	@Test
	void saveRefusals() {
		// Each id is a bill in the data file that breaks one rule. The text is a fragment of the
		// expected message, not the whole message.
		refused("save", CHANGE, 310, "\u8bf7\u5f55\u5165\u7f16\u7801");
		refused("save", CHANGE, 320, "\u201cO2\u201d\u4e0d\u662f\u6838\u7b97\u7ec4\u7ec7");
		refused("save", CHANGE, 330, "\u6388\u4fe1\u7ec4\u7ec7\u4e0e\u4fe1\u63a7\u65b9\u6848\u7684\u6388\u4fe1\u7ec4\u7ec7\u4e0d\u4e00\u81f4");
		refused("save", CHANGE, 340, "\u7b2c1\u884c\u5f55\u5165\u7684\u7ef4\u5ea6\u548c\u4fe1\u63a7\u65b9\u6848\u5339\u914d\u4e0d\u5230");
		refused("save", CHANGE, 350, "\u7b2c1\u884c\u7684\u751f\u6548\u65e5\u671f\u8303\u56f4\u7684\u7ed3\u675f\u65e5\u671f");
		// Both orders of the duplicated row pair must appear in the message.
		refused("save", CHANGE, 360, "\u7b2c1\u30012\u884c\u7684\u201c\u7ef4\u5ea6\u6210\u5458\u503c\u201d\u7ec4\u5408\u91cd\u590d",
				"\u7b2c2\u30011\u884c");
		refused("save", CHANGE, 370, "\u201cBG1\u201d\u5df2\u5b58\u5728\u76f8\u540c\u7684\u7ef4\u5ea6\u6210\u5458");
		// an empty member in the middle: BG22 repeats BG20's members, BG21 differs after the empty one
		refused("save", CHANGE, 620, "\u201cBG20\u201d\u5df2\u5b58\u5728\u76f8\u540c\u7684\u7ef4\u5ea6\u6210\u5458");
		// Bill 610 also has an empty member but no repeated combination, so it saves.
		assertTrue(op("save", CHANGE, 610).isSuccess());
		// Order matters here. Bill 310 is refused above while no coding rule exists, and must save
		// once this rule for the change bill is imported.
		Engine.importData(new StringReader("{\"bos_coderule\":[{\"entity\":\"ccm_archive_change\",\"length\":3}]}"));
		assertTrue(op("save", CHANGE, 310).isSuccess());
	}

	/** J16: submit sets status B. */
	@Test
	void submitSetsStatus() {
		assertTrue(op("submit", CHANGE, 300).isSuccess());
		assertEquals("B", load(CHANGE, 300).getString("billstatus"));
	}

	/** J16: a YEAR row crossing another archive of its members, and missing archives, are refused. */
	@Test
	void submitRefusals() {
		// Both fragments must appear in the one refusal.
		refused("submit", CHANGE, 370, "\u7b2c1\u884c\u201c\u7ef4\u5ea6\u6210\u5458\u503c\u201d",
				"\u201c20260101-20261231\u201d\u6709\u4ea4\u53c9");
		refused("submit", CHANGE, 380, "\u7b2c1\u884c\u6863\u6848\u4e0d\u5b58\u5728", "\u7b2c2\u884c\u6863\u6848\u4e0d\u5b58\u5728");
		// A refused submit leaves the status as the data file had it.
		assertEquals("Z", load(CHANGE, 370).getString("billstatus"));
	}

	/** J17: the archive takes grade, whole-day dates and the check type's quota; balance moves by the difference. */
	@Test
	void auditChangesArchive() {
		assertTrue(op("audit", CHANGE, 300).isSuccess());
		DynamicObject archive = load("ccm_archive", 200);
		// Milliseconds are in the pattern so that the end-of-day time can be checked exactly.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertEquals(61L, archive.getLong("grade"));
		assertEquals("2025-02-01 00:00:00.000", f.format(archive.getDate("begindate")));
		// Whole-day dates: the begin date is at 00:00:00.000 and the end date at 23:59:59.999 of
		// its day.
		assertEquals("2025-11-30 23:59:59.999", f.format(archive.getDate("enddate")));
		assertDecimal(1500, archive, "quota");
		assertDecimal(900, archive, "balance");
		assertEquals("C", load(CHANGE, 300).getString("billstatus"));
	}

	/** J18: rows with archive id 0 or an unknown id stop the audit. */
	@Test
	void auditRefusesMissingArchive() {
		// The audit's wording differs from the submit refusal of the same bill, so these fragments
		// are kept separate.
		refused("audit", CHANGE, 380, "\u7b2c1\u884c\u7684\u6863\u6848\u4e0d\u5b58\u5728", "\u7b2c2\u884c\u7684\u6863\u6848\u4e0d\u5b58\u5728");
		assertEquals("Z", load(CHANGE, 380).getString("billstatus"));
	}

	/** J19: under a CUSTOMER dimension each of the three bills needs a grade; other dimensions do not. */
	@Test
	void gradeRequiredUnderCustomerDimension() {
		String message = "\u8bf7\u586b\u5199\u7b2c1\u884c\u4fe1\u7528\u7b49\u7ea7";
		// Only the change bill's message is prefixed with the row's "BG10: ".
		refused("save", CHANGE, 390, "BG10: " + message);
		refused("save", "ccm_archive_apply", 430, message);
		refused("save", "ccm_temp_archive", 500, message);
		// Bill 510 saves without a grade because, by this test's rule, a grade is required only
		// under a CUSTOMER dimension.
		assertTrue(op("save", "ccm_temp_archive", 510).isSuccess());
	}

	/** J20: journals, temporary archive bills and change bills of the archives block unaudit. */
	@Test
	void unauditRefusedWhenLinked() {
		refused("unaudit", "ccm_archive_apply", 400, "\u5b58\u5728\u4fe1\u7528\u6863\u6848\u53d8\u66f4\u7533\u8bf7\u5355");
		refused("unaudit", "ccm_archive_apply", 410, "\u5b58\u5728\u4fe1\u7528\u6d41\u6c34");
		refused("unaudit", "ccm_archive_apply", 420, "\u5b58\u5728\u4e34\u65f6\u6863\u6848\u7533\u8bf7\u5355");
		// Bill 430 has no linked journal or bill, so unaudit goes through and the status drops
		// back to A.
		assertTrue(op("unaudit", "ccm_archive_apply", 430).isSuccess());
		assertEquals("A", load("ccm_archive_apply", 430).getString("billstatus"));
	}

	/**
	 * The operation is run by primary key, so the host loads the bill itself.
	 */
	private static OperationResult op(String operation, String entity, long id) {
		return OperationServiceHelper.executeOperate(operation, entity, new Object[] { id }, OperateOption.create());
	}

	private static void refused(String operation, String entity, long id, String... fragments) {
		OperationResult r = op(operation, entity, id);
		// A refusal means no primary key succeeded. The id is in the message so a failing case can
		// be told apart.
		assertTrue(r.getSuccessPkIds().isEmpty(), id + " passed");
		for (String fragment : fragments) {
			// Fragments are matched as substrings of all error text, so their order and any other
			// messages do not matter.
			assertTrue(r.getAllErrorInfo().toString().contains(fragment), id + ": " + r.getAllErrorInfo().toString());
		}
	}

	private static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	private static void assertDecimal(long expected, DynamicObject obj, String field) {
		// compareTo ignores scale, so 1200 equals 1200.00; equals would not.
		assertEquals(0, BigDecimal.valueOf(expected).compareTo(obj.getBigDecimal(field)), field);
	}
}
