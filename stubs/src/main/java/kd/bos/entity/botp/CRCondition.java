// Stand-in for the host platform, written from the callers.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/**
 * A condition as stored in JSON:
 * {"filterCondition": {"filterRow": [{"fieldName": "billstatus", "compareType": "=", "value": ["C"], "logic": "and"}]}}.
 */
public class CRCondition {

	private FilterCondition filterCondition;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}
}
