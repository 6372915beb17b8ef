/*
 * Checks how CreditServiceFacade.getScheme reads schemes, how SchemeValidator judges them, which
 * reverse operations each bill strategy derives, and what the privilege journal command builds,
 * all on credit.json. Schemes 150 and 160 show that validate also looks at a scheme's business
 * state, while checkSetting only looks at its settings.
 */
package kd.scmc.ccm.example;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.scheme.SchemeValidator;

/** Scheme reading and validation (J11), privilege journals (J12). */
class CreditSchemeTest {

	private final CreditServiceFacade facade = new CreditServiceFacade();
	private final SchemeValidator validator = new SchemeValidator();

	@BeforeEach
	void setUp() {
		TestData.load("credit.json");
	}

	@Test
	void validSchemePassesValidation() {
		// Scheme 100 passes both validate and checkSetting.
		assertTrue(validator.validate(facade.getScheme(100)).isSuccess());
		assertTrue(validator.checkSetting(facade.getScheme(100)).isSuccess());
	}

	@Test
	void initingSchemeAndMissingRoleMappingAreRefused() {
		// Scheme 150 fails validate because it is in the initing state.
		CheckResult initing = validator.validate(facade.getScheme(150));
		assertFalse(initing.isSuccess());
		assertEquals("信用方案Initing正在重算中，请稍后再试。", initing.getMessage());
		assertTrue(validator.checkSetting(facade.getScheme(150)).isSuccess(), "checkSetting ignores bizstate");

		// the stand-in's display name of an entity is its key
		String expected = "信用控制管理：请先通过【单据注册】配置“im_saloutbill”的“Material”字段映射，再进行操作。";
		// For scheme 160, validate and checkSetting return the same missing-mapping message.
		assertEquals(expected, validator.validate(facade.getScheme(160)).getMessage());
		CheckResult setting = validator.checkSetting(facade.getScheme(160));
		assertFalse(setting.isSuccess());
		assertEquals(expected, setting.getMessage());
	}

	@Test
	void reverseOpsAreUnOpsAndOpsOfTheOppositeList() {
		// Strategies are indexed in the order the scheme returns them.
		List<BillStrategy> strategies = facade.getScheme(170).getBillStrategies();
		// forwardaction increase: reduce ops are the opposite list; unsubmit is an un-* op
		assertEquals("submit", strategies.get(0).getUpdateOp());
		// The un-* op comes first, followed by the ops of the opposite list.
		assertEquals(Arrays.asList("unsubmit", "audit"), strategies.get(0).getReverseOps());
		// forwardaction reduce: increase ops are the opposite list
		assertEquals("audit", strategies.get(1).getUpdateOp());
		// No un-* op appears here, only the ops of the opposite list.
		assertEquals(Arrays.asList("close"), strategies.get(1).getReverseOps());
	}

	/** The example's "privilege" command: PrivilegeJournalBuilder.buildJournals under an audit context. */
	@Test
	@SuppressWarnings("unchecked")
	void privilegeBillGivesOneReduceJournal() throws Exception {
		// Main.run returns a plain Object, hence the cast. Its arguments are scheme 140, entity
		// ccm_privilegebill, op audit and bill 1300.
		List<JournalGroup> groups = (List<JournalGroup>) Main.run("privilege",
				List.of("140", "ccm_privilegebill", "audit", "1300"));
		assertEquals(1, groups.size());
		assertEquals(1, groups.get(0).getJournals().size());
		Journal journal = groups.get(0).getJournals().get(0);
		assertEquals("REDUCE", journal.getDirection());
		assertEquals("privilegeamt", journal.getQuotaType());
		assertEquals("10", journal.getDimensionValue().getValue());
		assertEquals("SO-1", journal.getBillNo());
		// compareTo ignores scale, so an amount of 500.00 still equals 500.
		assertEquals(0, new BigDecimal(500).compareTo(journal.getAmount()));
	}
}
