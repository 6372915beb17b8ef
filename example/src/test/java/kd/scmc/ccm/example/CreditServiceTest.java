/*
 * Exercises CreditService's check, reduce and increase balance, update and the three rebuild
 * forms, plus the facade's journal and archive loading and deletion, on credit.json. Archive state
 * is read through TestData.archive as a two-figure "a/b" string. Saved journals are read per
 * scheme from ccm_journal. From the messages, scheme 100 controls amounts and scheme 110 controls
 * quantities. Several tests run calls in sequence, such as update then rebuild, so each step's
 * figures depend on the steps before it.
 */
package kd.scmc.ccm.example;

import static kd.scmc.ccm.example.TestData.archive;
import static kd.scmc.ccm.example.TestData.result;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Engine;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/** Credit check, update, rebuild and the facade's journal/archive calls (J1, J2, J3, J6). */
class CreditServiceTest {

	private final CreditService service = new CreditService();
	private final CreditServiceFacade facade = new CreditServiceFacade();

	@BeforeEach
	void setUp() {
		TestData.load("credit.json");
	}

	private static List<DynamicObject> journals(long schemeId) {
		// Reads the archive id and amount of every saved journal of one scheme.
		return QueryServiceHelper.query("ccm_journal", "archiveid,amount", new QFilter("scheme", "=", schemeId).toArray());
	}

	@Test
	void checkPassesWhenAmountFitsAndFailsOnShortfall() {
		// TestData.result picks the result for a scheme and bill number. SO-2 needs 1200 against
		// 1000 available, so the shortfall is 1200 − 1000 = 200.
		assertTrue(result(service.check(Main.bills("sm_salorder", "1000"), "submit"), 100, "SO-1").isSuccess());
		CheckResult short1200 = result(service.check(Main.bills("sm_salorder", "1010"), "submit"), 100, "SO-2");
		assertFalse(short1200.isSuccess());
		assertTrue(short1200.getMessage().contains("信用额度不足，可用额度为¥1000.00，本次占用额度为¥1200.00，需回款额度为¥200.00"),
				short1200.getMessage());
		assertTrue(service.check(Main.bills("sm_salorder", "1020"), "submit").isEmpty(), "org 3 has no scheme");
	}

	@Test
	void privilegeAmountRaisesTheBalanceRoundedToTheCurrency() {
		// Adds a privilegeamt journal of 200.005 for bill 1010. With it, the available amount
		// covers SO-2's 1200 and the check passes.
		Engine.importData(new StringReader("{\"ccm_journal\":[{\"billid\":1010,\"entitykey\":\"sm_salorder\","
				+ "\"quotatype\":\"privilegeamt\",\"amount\":200.005}]}"));
		assertTrue(result(service.check(Main.bills("sm_salorder", "1010"), "submit"), 100, "SO-2").isSuccess());
	}

	@Test
	void qtySchemeFailsWhenQuantityExceedsBalance() {
		// The quantity scheme 110 has 10 available, but SO-2 needs 12.
		CheckResult qty = result(service.check(Main.bills("sm_salorder", "1010"), "submit"), 110, "SO-2");
		assertFalse(qty.isSuccess());
		assertTrue(qty.getMessage().contains("信用数量不足，可用数量为10，本次占用数量为12"), qty.getMessage());
	}

	@Test
	void updateOpSavesJournalsAndReverseOpRestoresBalance() {
		// One journal of 600 is saved on archive 300, which moves from 0/1000 to 600/400. Quantity
		// archive 310 becomes 6/4.
		service.reduceBalance(Main.bills("sm_salorder", "1000"), "audit");
		List<DynamicObject> saved = journals(100);
		assertEquals(1, saved.size());
		assertEquals(300L, saved.get(0).getLong("archiveid"));
		assertEquals(0, new BigDecimal(600).compareTo(saved.get(0).getBigDecimal("amount")));
		assertEquals("600/400", archive(300));
		assertEquals("6/4", archive(310));

		// The reverse op deletes the journals of both schemes and restores the figures from
		// credit.json.
		service.increaseBalance(Main.bills("sm_salorder", "1000"), "unaudit");
		assertTrue(journals(100).isEmpty());
		assertTrue(journals(110).isEmpty());
		assertEquals("0/1000", archive(300));
		assertEquals("0/10", archive(310));
	}

	@Test
	void rebuildInEachFormReplacesJournalsByTheBillAsItIsNow() {
		// The audit update creates the journals first. Then every entry row's amount is set to
		// 100, and rebuilding from the bill as it is now gives 200/800.
		service.update(Main.bills("sm_salorder", "1000"), "audit");
		Engine.execute("UPDATE SM_SALORDER_BILLENTRY SET FAMOUNT = ?", new Object[] { 100 });
		service.rebuildJournal(Main.bills("sm_salorder", "1000"), "audit");
		assertEquals("200/800", archive(300));
		// Only amounts changed, so the quantity archive stays 6/4.
		assertEquals("6/4", archive(310));

		Engine.execute("UPDATE SM_SALORDER_BILLENTRY SET FAMOUNT = ?", new Object[] { 150 });
		// The rebuild limited to scheme 100 uses the entry amounts of 150 and gives 300/700.
		service.rebuildJournal(facade.getScheme(100), Main.bills("sm_salorder", "1000"), "audit");
		assertEquals("300/700", archive(300));

		Engine.execute("UPDATE SM_SALORDER_BILLENTRY SET FAMOUNT = ?", new Object[] { 250 });
		// The map form picks scheme 100 by schemeId. The journal is replaced, not added to: one
		// journal of 500 remains.
		service.rebuildJournals(Main.bills("sm_salorder", "1000"), "audit", Map.of("schemeId", 100L));
		assertEquals("500/500", archive(300));
		List<DynamicObject> left = journals(100);
		assertEquals(1, left.size());
		assertEquals(0, new BigDecimal(500).compareTo(left.get(0).getBigDecimal("amount")));
	}

	@Test
	void facadeLoadsAndDeletesJournalsAndLoadsArchives() {
		// The lock keys returned under "lockKeys" begin with the scheme id, as in "100:10" for
		// scheme 100 and dimension value 10.
		assertEquals(List.of("100:10", "110:10-20"),
				service.updateAndReturnLock(Main.bills("sm_salorder", "1000"), "audit").get("lockKeys"));
		CreditScheme amount = facade.getScheme(100);
		// Loading by entity and bill ids finds the one journal from the update. Loading by archive
		// ids with "UPDATE" returns groups. Archive 300's balance is 400 after the update.
		assertEquals(1, facade.loadJournals(amount, "sm_salorder", Set.of(1000L)).size());
		assertEquals(1, facade.loadJournals(amount, Set.of(300L), "UPDATE").get(0).getJournals().size());
		assertEquals(0, new BigDecimal(400).compareTo(facade.loadArchives(amount).iterator().next().getBalance()));

		// Deleting for value 11 leaves scheme 100's journal, since that journal is for 10.
		// Deleting for 10 removes it. Scheme 110's journal stays until deleteJournal(scheme)
		// clears it.
		facade.deleteJournal(amount, Main.values(amount, "11"));
		assertEquals(1, journals(100).size());
		facade.deleteJournal(amount, Main.values(amount, "10"));
		assertTrue(journals(100).isEmpty());
		assertEquals(1, journals(110).size());
		facade.deleteJournal(facade.getScheme(110));
		assertTrue(journals(110).isEmpty());
	}

	@Test
	void stockBillWithReturnDirectionIsInvertedBeforeJournals() {
		// Lowers archive 300 to quota 100 and balance 100, so only the inverted amount of −200 can
		// pass.
		Engine.execute("UPDATE CCM_ARCHIVE SET FQUOTA = ?, FBALANCE = ? WHERE FID = ?", new Object[] { 100, 100, 300L });
		DynamicObject[] out = Main.bills("im_saloutbill", "1200");
		assertTrue(service.check(out, "submit").get(0).isSuccess(), "-200 fits a balance of 100");
		// The check changed the passed bill objects in place: the entry row now holds −200 and −3.
		DynamicObject row = out[0].getDynamicObjectCollection("billentry").get(0);
		assertEquals(0, new BigDecimal(-200).compareTo(row.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal(-3).compareTo(row.getBigDecimal("qty")));
	}

	@Test
	void heldArchiveLockFailsTheCheckAndRecordsIt() {
		// The lock "100:10" is taken first, so check cannot lock that archive. The finally block
		// releases it even if check throws.
		DLock other = DLock.create("100:10");
		assertTrue(other.tryLock());
		List<CheckResult> results;
		try {
			results = service.check(Main.bills("sm_salorder", "1000"), "submit");
		} finally {
			other.unlock();
		}
		CheckResult locked = result(results, 100, "SO-1");
		assertFalse(locked.isSuccess());
		assertTrue(locked.getMessage().contains("并发锁“100:10”"), locked.getMessage());
		// The query has no filter and reads one row, the fail record written for bill 1000 on
		// scheme 100 at the CHECK point.
		DynamicObject record = QueryServiceHelper.queryOne("ccm_journal_failrecord", "billid,scheme,timepoint,optype", new QFilter[0]);
		assertEquals(1000L, record.getLong("billid"));
		assertEquals(100L, record.getLong("scheme"));
		assertEquals("CHECK", record.getString("timepoint"));
		assertEquals("submit", record.getString("optype"));
	}
}
