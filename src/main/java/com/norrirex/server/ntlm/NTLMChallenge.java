/*
 * Challenge message built by readMessage for type code 2; read parses nothing.
 */
package com.norrirex.server.ntlm;

public class NTLMChallenge extends NTLMMessage {
	NTLMChallenge() {	
	}
	
	public void read(byte[] data) {
	}

	public MessageType getMessageType() {
		return MessageType.CHALLENGE;
	}
}
