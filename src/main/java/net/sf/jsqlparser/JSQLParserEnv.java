package net.sf.jsqlparser;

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
