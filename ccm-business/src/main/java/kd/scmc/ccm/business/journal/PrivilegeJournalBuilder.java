/*
 * Turns each bill into a credit journal group that holds a single journal, which reduces the
 * scheme's quota by the bill's privileged amount. The scheme is fixed at construction. The action,
 * operation and main entity key come from CreditContext.get() at build time, so that context must
 * be set before building. The org, dimension value and source bill fields are read straight from
 * the bill's own fields.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.scheme.CreditScheme;

public class PrivilegeJournalBuilder implements JournalBuilder {
	private CreditScheme scheme;
	
	public PrivilegeJournalBuilder(CreditScheme scheme){
		this.scheme = scheme;
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		List<JournalGroup> journalGroups = new LinkedList<JournalGroup>();
		for(DynamicObject bill : bills){
			JournalGroup journalGroup = buildJournals(bill);
			journalGroups.add(journalGroup);
		}
		return journalGroups;
	}
	
	/**
	 * The group's main entity key comes from the bill's own entity type, while its one journal
	 * takes its main entity key from the credit context instead.
	 */
	private JournalGroup buildJournals(DynamicObject bill) {
		JournalGroup journalGroup = new JournalGroup();
		journalGroup.setScheme(this.scheme);
		journalGroup.setBillNo(bill.getString("billno"));
		journalGroup.setMainBillId(bill.getLong("id"));
		journalGroup.setMainEntityKey(bill.getDataEntityType().getName());
		
		List<Journal> journals = new ArrayList<Journal>();
		journalGroup.setJournals(journals);
		Journal journal = createJournal(bill);
		journals.add(journal);
		
		return journalGroup;
	}

	/**
	 * The journal points at the source bill through srcbillentity, srcbillno and srcbillid, not at
	 * the bill passed in. The dimension value is set from a single string field rather than
	 * resolved per role.
	 */
	private Journal createJournal(DynamicObject bill) {
		CreditContext creditContext = CreditContext.get();
		Journal journal = new Journal();
		// The org field must be filled; its id is read without a null check.
		journal.setOrg(bill.getDynamicObject("org").getLong("id"));
		journal.setScheme(this.scheme);
		Dimension dimension = this.scheme.getDimension();
		DimensionValue dimensionValue = new DimensionValue(dimension);
		dimensionValue.setValue(bill.getString("dimensionvalue"));
		journal.setDimensionValue(dimensionValue);
		journal.setMainBillId(bill.getLong("id"));
		journal.setMainEntityKey(creditContext.getEntityKey());
		journal.setEntityKey(bill.getDynamicObject("srcbillentity").getString("number"));
		journal.setBillNo(bill.getString("srcbillno"));
		journal.setBillId(bill.getLong("srcbillid"));
		journal.setAction(creditContext.getCreditAction());
		journal.setOp(creditContext.getOperateKey());
		QuotaType quotaType = this.scheme.getQuotaType();
		journal.setQuotaType(quotaType.getQuotaType());
		BigDecimal amount = bill.getBigDecimal("privilegedamount");
		// For check type KZFW011 the privileged days replace the privileged amount. The unit and
		// rate still come from the scheme currency.
		String checktype = this.scheme.getRawScheme().getString("checktype.number");
		if ("KZFW011".equals(checktype)) {
			amount = bill.getBigDecimal("privilegedday");
		}
		
		// Precision is only set for the privilegeamt quota type; for any other quota type it is
		// left unset.
		if("privilegeamt".equals(quotaType.getQuotaType()) ){
			journal.setOriginalUnitPrecision(this.scheme.getCurrencyPrecision());
			journal.setUnitPrecision(this.scheme.getCurrencyPrecision());
		}
		
		// The direction is always REDUCE and the rate is fixed at one, so the original and
		// converted amounts are the same value.
		journal.setDirection("REDUCE");
		journal.setOriginalAmount(amount);
		journal.setAmount(amount);
		journal.setOriginalUnit(this.scheme.getCurrency());
		journal.setUnit(this.scheme.getCurrency());
		journal.setConversionRate(BigDecimal.ONE);
		
		return journal;
	}
}
