/*
 * Evaluates a tokenized formula against one document object with a recursive descent parser.
 * parseSum handles + and -, parseProduct handles * and /, and parseFactor handles unary signs,
 * parentheses, numbers and field names. All three advance the shared pos cursor, which get resets,
 * so evaluation is synchronized per instance.
 */
package kd.scmc.ccm.business.valuegetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 公式取值器：在单据或分录行上计算取值公式（字段标识、数字、+ - * / 和括号），结果为 BigDecimal。
 * 分录字段从传入的分录行取，表头字段经分录行的父对象（单据）取；空值和非数值字段按 0 计算。
 */
public class AmountFormulaValueGetter implements ValueGetter {

	/** 除法保留的小数位数 */
	private static final int DIVIDE_SCALE = 10;

	private final CreditFormula formula;
	private final List<String> tokens;
	private int pos;

	public AmountFormulaValueGetter(CreditFormula formula) {
		this.formula = formula;
		this.tokens = formula.getTokens();
	}

	@Override
	public synchronized Object get(DynamicObject obj) {
		// Reset on each call because pos is instance state left at the end of the previous
		// evaluation.
		pos = 0;
		if (tokens.isEmpty()) {
			return BigDecimal.ZERO;
		}
		BigDecimal value = parseSum(obj);
		// Leftover tokens after a complete expression make the formula invalid; e.g. "a b" stops
		// after a with b unread.
		if (pos < tokens.size()) {
			throw new IllegalArgumentException("Bad formula: " + formula.getExpression());
		}
		return value;
	}

	private BigDecimal parseSum(DynamicObject obj) {
		BigDecimal value = parseProduct(obj);
		while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
			// The loop gives left associativity: 10 - 3 - 2 is (10 - 3) - 2 = 5.
			String op = tokens.get(pos++);
			BigDecimal right = parseProduct(obj);
			value = "+".equals(op) ? value.add(right) : value.subtract(right);
		}
		return value;
	}

	private BigDecimal parseProduct(DynamicObject obj) {
		BigDecimal value = parseFactor(obj);
		while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
			String op = tokens.get(pos++);
			BigDecimal right = parseFactor(obj);
			// Division rounds half up to 10 places, e.g. 1 / 3 gives 0.3333333333; a zero divisor
			// throws ArithmeticException.
			value = "*".equals(op) ? value.multiply(right) : value.divide(right, DIVIDE_SCALE, RoundingMode.HALF_UP);
		}
		return value;
	}

	private BigDecimal parseFactor(DynamicObject obj) {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Bad formula: " + formula.getExpression());
		}
		String token = tokens.get(pos++);
		// Unary signs recurse on the next factor, so -2 * 3 is (-2) * 3 = -6.
		if ("-".equals(token)) {
			return parseFactor(obj).negate();
		}
		if ("+".equals(token)) {
			return parseFactor(obj);
		}
		if ("(".equals(token)) {
			BigDecimal value = parseSum(obj);
			if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
				throw new IllegalArgumentException("Bad formula: " + formula.getExpression());
			}
			return value;
		}
		char first = token.charAt(0);
		if (Character.isDigit(first) || first == '.') {
			return new BigDecimal(token);
		}
		if (Character.isLetter(first) || first == '_') {
			// 分录字段在分录行上取，表头字段在单据上取
			return toDecimal(MetadataUtils.readField(obj, MetadataUtils.getField(formula.getEntityKey(), token)));
		}
		throw new IllegalArgumentException("Bad formula: " + formula.getExpression());
	}

	private static BigDecimal toDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		// Dates and nulls count as zero. Strings are trimmed and parsed, and count as zero when
		// not numeric: " 12.5 " gives 12.5 and "abc" gives 0.
		if (value instanceof Date || value == null) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
