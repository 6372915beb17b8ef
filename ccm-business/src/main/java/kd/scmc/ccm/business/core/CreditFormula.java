/*
 * Splits a value formula into tokens once, at construction, and on first request resolves the
 * tokens that name fields into bill fields through MetadataUtils.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 取值公式：单据实体标识和公式文本（无公式时为 null）。公式由字段标识、数字、+ - * / 和括号组成，如 "qty*price"。
 */
public class CreditFormula {

	private final String entityKey;
	private final String expression;
	private final List<String> tokens;
	/** 公式引用的字段，首次取用时解析一次 */
	private List<Field> fields;

	public CreditFormula(String entityKey, String expression) {
		this.entityKey = entityKey;
		this.expression = expression;
		// Tokenised eagerly, so getTokens is cheap; a null expression yields an empty token list
		// and no fields.
		this.tokens = tokenize(expression);
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getExpression() {
		return expression;
	}

	/**
	 * @return 公式引用的字段（含所在分录），按出现顺序，不去重
	 */
	public List<Field> getFields() {
		List<Field> result = fields;
		if (result == null) {
			result = new ArrayList<>();
			for (String token : tokens) {
				// Only tokens that begin with a letter or underscore are field names; numbers,
				// operators and brackets are skipped.
				if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
					result.add(MetadataUtils.getField(entityKey, token));
				}
			}
			fields = result;
		}
		return result;
	}

	/**
	 * @return 公式的记号：字段标识（可含“.”）、数字、运算符和括号，空白被跳过
	 */
	public List<String> getTokens() {
		return tokens;
	}

	/**
	 * 把公式拆成记号：字段标识（可含“.”）、数字、运算符和括号，空白被跳过
	 */
	private static List<String> tokenize(String expression) {
		List<String> tokens = new ArrayList<>();
		String text = expression == null ? "" : expression;
		int i = 0;
		// Trace for "qty * price + 1.5": the tokens are "qty", "*", "price", "+" and "1.5".
		// Whitespace is dropped, and "a.b" stays one identifier token.
		while (i < text.length()) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (Character.isLetter(c) || c == '_') {
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
						|| text.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isDigit(c) || c == '.') {
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
			} else {
				// Any other character, such as an operator or bracket, becomes a single-character
				// token.
				i++;
			}
			tokens.add(text.substring(start, i));
		}
		return tokens;
	}
}
