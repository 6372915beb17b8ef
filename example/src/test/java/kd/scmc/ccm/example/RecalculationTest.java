/*
 * Recalculates scheme 100 through CreditServiceFacade in several ways: a preview that saves
 * nothing, a full recalculation, a partial one, a traceless recalculation from a begin date with
 * its confirmation, and a scheme load that fails. figures turns archives into sorted
 * "value=reducesum/balance" text, and stored reads the archives as saved. Each test therefore
 * compares what a call returned with what the database holds afterwards.
 */
package kd.scmc.ccm.example;

import static kd.scmc.ccm.example.TestData.n;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * J7 recalculation and J8 traceless recalculation of scheme 100 (data t2.json): the strategy's recalculation
 * counts audited orders (status C): SO-1 of customer 10 (600, 20 days ago) and SO-3 of customer 11 (100, 2 days
 * ago). Archive 300 (customer 10) is stored wrong with reducesum 999; archive 301 (customer 11) has 300.
 */
class RecalculationTest {

	private final CreditServiceFacade facade = new CreditServiceFacade();
	private CreditScheme scheme;

	@BeforeEach
	void load() {
		TestData.load("t2.json");
		// The scheme is read again after each data reload, so it matches the t2.json just loaded.
		scheme = facade.getScheme(100L);
	}

	/** dimension value → "reducesum/balance" */
	private static String figures(Collection<CreditArchive> archives) {
		Map<String, String> out = new TreeMap<>();
		for (CreditArchive a : archives) {
			out.put(a.getDimensionValue().getValue(), n(a.getReduceSum()) + "/" + n(a.getBalance()));
		}
		return out.toString();
	}

	private String stored() {
		return figures(facade.loadArchives(scheme).values());
	}

	private static int journalCount() {
		// Counts journal rows of every scheme; no filter is applied.
		return QueryServiceHelper.query("ccm_journal", "id", new QFilter[0]).size();
	}

	@Test
	void previewShowsRealUsageAndSavesNothing() {
		// 301 holds a temporary quota of 200: balance 1000 + 200 - 100
		assertEquals("{10=600/400, 11=100/1100}", figures(facade.recalculatePreview(scheme, "ALL", null)));
		// The saved figures are still 999/1 (1000 − 999) and 300/900 (1000 + 200 − 300).
		assertEquals("{10=999/1, 11=300/900}", stored());
		assertEquals(0, journalCount());

		// The detail preview for customer 10 lists the single journal that recalculation counts,
		// SO-1 for 600.
		List<Journal> detail = facade.recalculateDetailPreview(scheme, Main.values(scheme, "10").get(0));
		assertEquals(1, detail.size());
		assertEquals("SO-1 600", detail.get(0).getBillNo() + " " + n(detail.get(0).getAmount()));
	}

	@Test
	void recalculateStoresArchivesAndJournals() {
		// "ALL" with null values corrects both archives and saves journals for SO-1 and SO-3.
		facade.recalculate(scheme, "ALL", null);
		assertEquals("{10=600/400, 11=100/1100}", stored());
		// The TreeSet sorts the bill numbers and removes duplicates before they are joined.
		assertEquals("SO-1 SO-3", String.join(" ", new TreeSet<>(
				QueryServiceHelper.query("ccm_journal", "billno", new QFilter[0]).stream().map(r -> r.getString("billno")).toList())));
	}

	@Test
	void rangeOfOneValueLeavesOthersUntouched() {
		// "PART" with value 11 returns and saves only archive 11. Archive 10 stays at its wrong
		// 999/1, and one journal, SO-3's, is saved.
		assertEquals("{11=100/1100}", figures(facade.recalculate(scheme, "PART", Main.values(scheme, "11"))));
		assertEquals("{10=999/1, 11=100/1100}", stored());
		assertEquals(1, journalCount());
	}

	@Test
	void tracelessRecalculationCountsBillsFromBeginDateAndConfirmStoresPreview() {
		Calendar begin = Calendar.getInstance();
		// The begin date is 10 days ago, so SO-1 (20 days ago) is not counted and archive 10
		// becomes 0/1000. SO-3 (2 days ago) is counted, giving 100/1100.
		begin.add(Calendar.DATE, -10);
		Map<Long, List<CreditArchive>> preview = facade.recalculateNew(scheme, "ALL", null, begin.getTime());
		assertEquals(1, preview.size());
		// The preview map holds one entry, keyed by the record id that recalculateConfirm takes.
		Long recordId = preview.keySet().iterator().next();
		assertEquals("{10=0/1000, 11=100/1100}", figures(preview.get(recordId)));
		assertEquals("{10=999/1, 11=300/900}", stored());

		// Confirming stores the previewed figures but writes no journals.
		assertTrue(facade.recalculateConfirm(recordId, scheme, "ALL", null));
		assertEquals(figures(preview.get(recordId)), stored());
		assertEquals(0, journalCount());
		// a record is confirmed once
		assertFalse(facade.recalculateConfirm(recordId, scheme, "ALL", null));
	}

	@Test
	void recalculationRowWithOnlyFormulaStopsSchemeLoad() {
		// Scheme 150 in t2.json cannot be loaded: getScheme throws with the strategy name in the
		// message.
		KDBizException e = assertThrows(KDBizException.class, () -> facade.getScheme(150L));
		assertEquals("信用管理：单据策略“Bad”的重算配置中只配置了过滤条件或取值公式，请检查。", e.getMessage());
	}
}
