/* Stand-in for the host's selector check: a selector may hold only names, literals, comparison and logical operators. */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectorSecurityValidator {
	/** The host language's operators, with the expression library's (commons-jexl3) spelling. */
	static final java.util.Map<String, String> OPERATORS = java.util.Map.of("EQ", "eq", "NEQ", "ne", "GT", "gt",
			"GTE", "ge", "LT", "lt", "LTE", "le", "AND", "and", "OR", "or", "NOT", "not");
	private static final Set<Character> QUOTES = Set.of('\'', '"');

	public static boolean isSafeSelector(String selector) throws ParseException {
		List<String> tokens = tokens(selector);
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			char c = t.charAt(0);
			if (Character.isLetter(c) || c == '_') {
				if (i + 1 < tokens.size() && tokens.get(i + 1).equals("(")) return false;
			} else if (!Character.isDigit(c) && !QUOTES.contains(c) && c != '(' && c != ')') {
				return false;
			}
		}
		return true;
	}

	/** Splits a selector into names, numbers, quoted strings, parentheses and single other characters. */
	static List<String> tokens(String s) throws ParseException {
		List<String> tokens = new ArrayList<>();
		int depth = 0;
		for (int i = 0; i < s.length();) {
			char c = s.charAt(i);
			int start = i++;
			if (Character.isWhitespace(c)) continue;
			if (Character.isLetter(c) || c == '_') {
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
			} else if (Character.isDigit(c)) {
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
			} else if (QUOTES.contains(c)) {
				while (i < s.length() && s.charAt(i) != c) i++;
				if (i++ == s.length()) throw new ParseException("Unterminated string in selector: " + s);
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth < 0) {
				throw new ParseException("Unbalanced parentheses in selector: " + s);
			}
			tokens.add(s.substring(start, i));
		}
		if (depth != 0) throw new ParseException("Unbalanced parentheses in selector: " + s);
		return tokens;
	}
}
