package kd.scmc.ccm.business.check;

import java.math.BigDecimal;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用检查/更新结果
 * <p>
 * Holds plain values only (no scheme object), so a list of results can be written to JSON and
 * into the credit log as it is.
 */
public class CheckResult {
	/**
	 * A result passes until a checker marks it failed.
	 */
	private boolean success = true;
	/** "error" for a failure the caller must stop on; other kinds are free text. */
	private String messageType;
	private String message;
	/**
	 * Zero when the result is built without a scheme.
	 */
	private long schemeId;
	private String schemeNumber;
	private String entityKey;
	private String billno;
	/** Direction of the journal last looked at: REDUCE or INCREASE. */
	private String direction;
	/**
	 * The balance the failing journal was checked against, before that journal was applied.
	 */
	private BigDecimal balance;
	private BigDecimal amount;
	/** Currency id for amounts, measure unit id for quantities. */
	private long unit;

	public CheckResult() {
	}

	/**
	 * A null scheme leaves the id at zero and the number null, and toString then shows the id.
	 */
	public CheckResult(CreditScheme scheme, String entityKey) {
		if (scheme != null) {
			this.schemeId = scheme.getId();
			this.schemeNumber = scheme.getNumber();
		}
		this.entityKey = entityKey;
	}

	/**
	 * Carries no scheme or bill, only the outcome and its message.
	 */
	public CheckResult(boolean success, String messageType, String message) {
		this.success = success;
		this.messageType = messageType;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setUnit(long unit) {
		this.unit = unit;
	}

	@Override
	public String toString() {
		return "CheckResult{success=" + success + ", scheme=" + (schemeNumber != null ? schemeNumber : schemeId)
				+ ", entityKey=" + entityKey + ", billno=" + billno + ", direction=" + direction + ", balance="
				+ balance + ", amount=" + amount + ", messageType=" + messageType + ", message=" + message + "}";
	}
}
