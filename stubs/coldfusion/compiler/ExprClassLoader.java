/*
 * Stand-in for the host's expression compiler: a channel selector in the host language is
 * rewritten to commons-jexl3's spelling and compiled; the caller evaluates it with a JexlContext.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;

public class ExprClassLoader {
	private static final JexlEngine engine = new JexlBuilder().strict(false).silent(false).create();

	public static JexlExpression compileStatementForWebSokcet(String selector) {
		StringBuilder expr = new StringBuilder();
		try {
			for (String token : SelectorSecurityValidator.tokens(selector)) {
				expr.append(SelectorSecurityValidator.OPERATORS.getOrDefault(token.toUpperCase(), token)).append(' ');
			}
			return engine.createExpression(expr.toString());
		} catch (ParseException | RuntimeException e) {
			throw new ApplicationException("Invalid selector: " + selector, e);
		}
	}
}
