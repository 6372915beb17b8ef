/*
 * Bundles one main bill's journals under a scheme; the checkers and JournalReader use it as the
 * unit of work.
 */
package kd.scmc.ccm.business.journal;

import java.util.List;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 流水组：一张主单据在一个信用方案下的全部流水
 */
public class JournalGroup {
	private CreditScheme scheme;
	private String mainEntityKey;
	private long mainBillId;
	private String billNo;
	/**
	 * The list is stored by reference, so callers that add to the returned list change the group.
	 */
	private List<Journal> journals;

	public CreditScheme getScheme() {
		return scheme;
	}

	public void setScheme(CreditScheme scheme) {
		this.scheme = scheme;
	}

	public String getMainEntityKey() {
		return mainEntityKey;
	}

	public void setMainEntityKey(String mainEntityKey) {
		this.mainEntityKey = mainEntityKey;
	}

	public void setMainBillId(long mainBillId) {
		this.mainBillId = mainBillId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public List<Journal> getJournals() {
		return journals;
	}

	public void setJournals(List<Journal> journals) {
		this.journals = journals;
	}

	@Override
	public String toString() {
		// Prints only the scheme number, then each journal through Journal.toString.
		return "JournalGroup{scheme=" + (scheme == null ? null : scheme.getNumber()) + ", mainEntityKey="
				+ mainEntityKey + ", mainBillId=" + mainBillId + ", billNo=" + billNo + ", journals=" + journals + "}";
	}
}
