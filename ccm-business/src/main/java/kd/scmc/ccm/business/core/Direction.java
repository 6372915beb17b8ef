package kd.scmc.ccm.business.core;

/**
 * 流水方向：REDUCE 占用额度，INCREASE 返还额度。
 */
public enum Direction {
	/**
	 * An Expression carries exactly one of these, so all its journals share one direction.
	 */
	REDUCE, INCREASE
}
