package net.sf.jsqlparser;

import java.util.Locale;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

public class JSQLParserEnv {
	public static char LEFT_QUOTE = '"';
	public static char RIGHT_QUOTE = '"';
	public static String CONCAT_OP = "||";
	
	public static CastSyntax CAST_SYNTAX = CastSyntax.AS;

	/**
	 * Utility method to customize left and right quotes for quoted identifier.
	 * 
	 * @param quotes
	 *            the user defined quote starting with left quote followed by
	 *            right quote.
	 */
	public static void setQuotes(String quotes) {
		LEFT_QUOTE = quotes.charAt(0);
		RIGHT_QUOTE = quotes.charAt(1);
	}

	/**
	 * The name an identifier stands for: a quoted one without its quotes (a
	 * doubled right quote inside stands for one); an unquoted one that the
	 * parser reads folded to upper case, as SQL does. Names the program gives
	 * are taken as they are.
	 */
	public static String name(String identifier) {
		if (identifier == null)
			return null;
		if (identifier.length() > 1 && identifier.charAt(0) == LEFT_QUOTE
				&& identifier.charAt(identifier.length() - 1) == RIGHT_QUOTE)
			return identifier.substring(1, identifier.length() - 1).replace("" + RIGHT_QUOTE + RIGHT_QUOTE, "" + RIGHT_QUOTE);
		return typed(identifier) != null ? identifier.toUpperCase(Locale.ROOT) : identifier;
	}

	/**
	 * {@code identifier} if the parser reads it unquoted (it is then written back
	 * as it was typed), else null.
	 */
	public static String typed(String identifier) {
		if (identifier == null || identifier.isEmpty() || identifier.charAt(0) == LEFT_QUOTE)
			return null;
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> c != JSQLParserEnv.class && c != Table.class && c != Column.class && c != Alias.class)
						.findFirst().orElse(null));
		return caller == CCJSqlParser.class ? identifier : null;
	}

	/**
	 * Writes the name {@code name} as an identifier: unquoted when it is a
	 * regular upper case identifier, else quoted, so that it keeps its spelling.
	 */
	public static String identifier(String name) {
		if (name.isEmpty() || name.matches("[A-Z_][A-Z0-9_]*"))
			return name;
		return LEFT_QUOTE + name.replace("" + RIGHT_QUOTE, "" + RIGHT_QUOTE + RIGHT_QUOTE) + RIGHT_QUOTE;
	}

	/**
	 * Utility method to customize concatenation operend for parsing and
	 * formatting the string type expression in JSQLParser.
	 * <p>
	 * TODO: current setting of concatenation operend only commit to one dialect
	 * at a time, as it is global to all parsing and formatting operations.
	 * 
	 * @param concatOp
	 *            the concatenation operend to use.
	 */
	public static void setConcatOperend(String concatOp) {
		JSQLParserEnv.CONCAT_OP = concatOp;
	}
	
	public static void setCastSyntax(CastSyntax syntax) {
		JSQLParserEnv.CAST_SYNTAX = syntax;
	}
	
	public static enum CastSyntax {
		AS, COMMA
	}
}
