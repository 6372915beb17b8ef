/*
 * Carries the current credit operation's entity, operation key, action and log info on a
 * ThreadLocal, so code deep in a check can read them without parameters.
 */
package kd.scmc.ccm.business.core;

import kd.scmc.ccm.business.log.CcmLogInfo;

/**
 * 信用上下文：当前信用操作的单据实体、操作与信用动作，绑定在当前线程上。
 * creditAction 取值 "CHECK"、"UPDATE"、"QUERYBALANCE"。
 */
public class CreditContext {

	/**
	 * One context per thread; code that runs on another thread sees null unless it sets its own.
	 */
	private static final ThreadLocal<CreditContext> CURRENT = new ThreadLocal<>();

	private String entityKey;
	private String operateKey;
	private String creditAction;
	private CcmLogInfo logInfo;

	/**
	 * 把上下文绑定到当前线程，之后同一线程的 get() 取到它
	 */
	public static void set(CreditContext context) {
		CURRENT.set(context);
	}

	/**
	 * @return 当前线程的上下文，没有绑定时为 null
	 */
	public static CreditContext get() {
		// Callers such as OverdueCreditChecker.isReverse dereference this directly, so a context
		// must be set first.
		return CURRENT.get();
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getCreditAction() {
		return creditAction;
	}

	public void setCreditAction(String creditAction) {
		this.creditAction = creditAction;
	}

	public CcmLogInfo getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(CcmLogInfo logInfo) {
		this.logInfo = logInfo;
	}
}
