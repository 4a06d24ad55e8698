/*
 * Decodes an NTLM AUTHENTICATE message, keeping only the domain and user name; the getters return
 * null until read has run.
 */
package com.norrirex.server.ntlm;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class NTLMAuthenticate extends NTLMMessage {
	private String domain;
	private String userName;
	
	NTLMAuthenticate() {
	}
	
	public String getDomain() {
		return domain;
	}
	
	public String getUserName() {
		return userName;
	}

	public void read(byte[] data) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			// Offset 28 starts the domain descriptor: a 2-byte length, a skipped 2-byte maximum
			// length, then a 4-byte offset into data; the user-name descriptor follows directly.
			in.skip(28);
			
			int len = readUShort(in);
			in.skip(2);
			int offset = (int)readUInt(in);
			domain = (len > 0 ? readString(data, offset, len) : null);
			
			len = readUShort(in);
			in.skip(2);
			offset = (int)readUInt(in);
			userName = (len > 0 ? readString(data, offset, len) : null);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read NTML message from byte array.", e);
		}
	}
	
	public MessageType getMessageType() {
		return MessageType.AUTHENTICATE;
	}
}
