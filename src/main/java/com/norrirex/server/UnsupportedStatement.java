/*
 * A statement whose type is always UNSUPPORTED and which keeps the keyword that made it
 * unsupported; toString prints the type followed by that keyword in parentheses.
 */
package com.norrirex.server;

public class UnsupportedStatement extends AStatement {
	private final String unsupportedKeyword;
	
	UnsupportedStatement(ASession parentSession, String query, String unsupportedKeyword) {
		super(parentSession, query);
		this.unsupportedKeyword = unsupportedKeyword;
	}
	
	public String getUnsupportedKeyword() {
		return unsupportedKeyword;
	}
	
	public final Type getType() {
		return Type.UNSUPPORTED;
	}
	
	public String toString() {
		return String.format("%s(%s)", getType(), unsupportedKeyword);
	}
}
