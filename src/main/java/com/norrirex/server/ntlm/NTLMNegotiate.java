/*
 * Negotiate message built by readMessage for type code 1; read parses nothing.
 */
package com.norrirex.server.ntlm;

public class NTLMNegotiate extends NTLMMessage {
	NTLMNegotiate() {
	}

	
	public void read(byte[] data) {
	}

	public MessageType getMessageType() {
		return MessageType.NEGOTIATE;
	}
}
