/*
 * Checks the credit log that CreditService.update writes for sm_salorder bills, and the row
 * deletion done by CcmLogClearTask. Each test reloads credit.json first. The helpers write system
 * parameters with plain SQL and read log rows back through QueryServiceHelper. The log assertions
 * rely on the parameter and scheme changes a test makes before its update call.
 */
package kd.scmc.ccm.example;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Engine;
import kd.scmc.ccm.business.log.CcmLogClearTask;
import kd.scmc.ccm.business.service.CreditService;

/** The credit log written during updates (J13) and its clean-up task (J14). */
class CreditLogTest {

	/**
	 * JUnit builds a new instance of the class for each test method by default, so each test gets
	 * its own service.
	 */
	private final CreditService service = new CreditService();

	@BeforeEach
	void setUp() {
		// The expected log ids, bill numbers and archive figures below all come from credit.json.
		TestData.load("credit.json");
	}

	/**
	 * This is an UPDATE, so a key that has no BOS_SYSPARAM row matches zero rows and nothing is
	 * set.
	 */
	private static void param(String key, String value) {
		Engine.execute("UPDATE BOS_SYSPARAM SET FVALUE = ? WHERE FKEY = ?", new Object[] { value, key });
	}

	/**
	 * Only rows of bill type sm_salorder are read, so log rows of other bill types do not change
	 * the counts.
	 */
	private static List<DynamicObject> updateLogs() {
		return QueryServiceHelper.query("ccm_log", "level,opkey,billnos_tag,result,detail,detail_tag",
				new QFilter("billtype", "=", "sm_salorder").toArray());
	}

	/**
	 * With no filters, every ccm_log row is returned; each filter given narrows the id list.
	 */
	private static List<Object> logIds(QFilter... filters) {
		return QueryServiceHelper.queryPrimaryKeys("ccm_log", filters, "id", -1);
	}

	@Test
	void updateWritesOneLogRowWithEmptyDetailAtInfo() {
		// With the default parameters, one audit gives one INFO row whose billnos_tag holds the
		// bill numbers as a JSON array.
		service.update(Main.bills("sm_salorder", "1000"), "audit");
		List<DynamicObject> logs = updateLogs();
		assertEquals(1, logs.size());
		DynamicObject log = logs.get(0);
		assertEquals("INFO", log.getString("level"));
		assertEquals("audit", log.getString("opkey"));
		assertEquals("[\"SO-1\"]", log.getString("billnos_tag"));
		assertEquals("执行完成", log.getString("result"));
		assertEquals("", log.getString("detail_tag"));
	}

	@Test
	void debugStoresCollectedDetailAndIsWriteLogFalseWritesNothing() {
		// With loglevel DEBUG, the update collects detail, and the loop checks that each theme key
		// appears in detail_tag.
		param("loglevel", "DEBUG");
		service.update(Main.bills("sm_salorder", "1000"), "audit");
		String detail = updateLogs().get(0).getString("detail_tag");
		for (String theme : new String[] { "creditscheme=", "creditjournal$$S-AMT=", "archive_before$$S-AMT=",
				"archive_after$$S-QTY=" }) {
			assertTrue(detail.contains(theme), theme);
		}

		// With iswritelog false, the unaudit adds no row, so the count stays at the single row
		// from the audit above.
		param("iswritelog", "false");
		service.update(Main.bills("sm_salorder", "1000"), "unaudit");
		assertEquals(1, updateLogs().size());
	}

	@Test
	void failingUpdateWritesTheExceptionText() {
		// Putting scheme 100 into the initing state makes the update throw, yet a log row is still
		// written.
		Engine.execute("UPDATE CCM_SCHEME SET FBIZSTATE = ? WHERE FID = ?", new Object[] { "initing", 100L });
		assertThrows(KDBizException.class,
				() -> service.update(Main.bills("sm_salorder", "1000"), "audit"));
		// The detail column begins with the exception class name, a colon and the message.
		String detail = updateLogs().get(0).getString("detail");
		assertTrue(detail.startsWith(KDBizException.class.getName() + ": 信用方案Amount正在重算中"), detail);
		// Archive 300 keeps its credit.json figures, so the failed update changed no balance.
		assertEquals("0/1000", TestData.archive(300));
	}

	@Test
	void clearTaskDeletesOnlyDebugLogsOlderThanFifteenDays() {
		// The task gets an empty parameter map; afterwards only ids 1601 and 1602 are left of all
		// the log rows.
		new CcmLogClearTask().execute(RequestContext.get(), new HashMap<>());
		assertEquals(List.of(1601L, 1602L), logIds());
	}

	/**
	 * SYSTEM_RANGE(1, 100000) yields X from 1 to 100000, so the insert adds ids 10001 to 110000.
	 * Rows with X up to 60000 are DEBUG. Each row's time is one year ago plus X seconds, so a
	 * lower id means an older row.
	 */
	@Test
	void aboveHundredThousandLogsTheOldestDebugLogsBeyondFiftyThousandGo() {
		// 60000 debug and 40000 info logs a year old, next to the three of the data file
		Engine.execute("INSERT INTO T_CCM_LOG (FID, FLEVEL, FDATETIME) SELECT X + ?, CASE WHEN X <= ? THEN ? ELSE ? END,"
				+ " DATEADD(SECOND, X, DATEADD(YEAR, ?, CURRENT_TIMESTAMP)) FROM SYSTEM_RANGE(?, ?)",
				new Object[] { 10000L, 60000L, "DEBUG", "INFO", -1, 1L, 100000L });
		new CcmLogClearTask().execute(RequestContext.get(), new HashMap<>());
		// the 10002 oldest debug logs (ids 10001 to 20002) went; the 15-day rule does not apply here
		assertEquals(List.of(1600L, 1601L, 1602L, 20003L), logIds(new QFilter("id", "<=", 20003L)));
		// Removes every log row, including the bulk insert.
		Engine.execute("DELETE FROM T_CCM_LOG", null);
	}
}
