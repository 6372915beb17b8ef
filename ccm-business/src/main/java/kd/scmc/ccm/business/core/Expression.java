/*
 * One value rule of a bill strategy: a direction, a condition with the filter built from it, and a
 * formula with the value getter that evaluates it.
 */
package kd.scmc.ccm.business.core;

import kd.scmc.ccm.business.filter.BillConditionFilter;
import kd.scmc.ccm.business.valuegetter.ValueGetter;

/**
 * 单据策略的一条取值规则：满足条件（filter）的单据或分录行，按取值公式（valueGetter）以 direction 方向生成流水。
 */
public class Expression {

	private Direction direction;
	private CreditCondition condition;
	/**
	 * Decides which bills or entry rows the rule applies to; it is built from the condition field,
	 * and the two are expected to agree.
	 */
	private BillConditionFilter filter;
	private CreditFormula formula;
	/**
	 * Evaluates the formula on a matching bill or row to give the journal amount.
	 */
	private ValueGetter valueGetter;

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public CreditCondition getCondition() {
		return condition;
	}

	public void setCondition(CreditCondition condition) {
		this.condition = condition;
	}

	public BillConditionFilter getFilter() {
		return filter;
	}

	public void setFilter(BillConditionFilter filter) {
		this.filter = filter;
	}

	public CreditFormula getFormula() {
		return formula;
	}

	public void setFormula(CreditFormula formula) {
		this.formula = formula;
	}

	public ValueGetter getValueGetter() {
		return valueGetter;
	}

	public void setValueGetter(ValueGetter valueGetter) {
		this.valueGetter = valueGetter;
	}
}
