/*
 * Turns raw bytes into NTLM message objects. readMessage drops everything before the NTLMSSP
 * signature and reads the little-endian type code at offset 8. It then builds the matching
 * subclass and passes it the trimmed bytes through read. The static helpers decode little-endian
 * integers from arrays or streams, and UTF-16LE strings from checked slices, for subclasses to
 * use.
 */
package com.norrirex.server.ntlm;

import com.norrirex.server.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class NTLMMessage {
	public static enum MessageType {NEGOTIATE, CHALLENGE, AUTHENTICATE};
	private static final Charset CS_UTF16LE = Charset.forName("UTF-16LE");
	private static final char[] SIGNATURE = "NTLMSSP\0".toCharArray();
	
	NTLMMessage() {
	}

	public abstract NTLMMessage.MessageType getMessageType();
	abstract void read(byte[] data);
		
	public static NTLMMessage readMessage(byte[] data) {
		NTLMMessage msg;
		
		data = trimMessage(data);
		
		// 12 bytes cover the 8-byte signature plus the 4-byte type code read right after it.
		if (data.length < 12) {
			throw new IllegalArgumentException("Invalidate NTLM message, message is too short.");
		}
		
		byte[] b = new byte[4];
		System.arraycopy(data, 8, b, 0, b.length);
		switch((int)readUInt(b)) {
			case 1:
				msg = new NTLMNegotiate();
				break;
			case 2:
				msg = new NTLMChallenge();
				break;
			case 3:
				msg = new NTLMAuthenticate();
				break;
			default:
				throw new IllegalArgumentException(String.format("Invalidate message type %s does not match %s.", 
						new String(data, 0, 8), new String(SIGNATURE)));
		}
		
		msg.read(data);
		
		return msg;
	}

	/**
	 * Little-endian: bytes {0x34, 0x12} give 0x1234.
	 */
	static int readUShort(byte[] b) {
		return ((b[1] &0xFF) << 8) | (b[0] & 0xFF);
	}
	
	static int readUShort(InputStream in) throws IOException {
		byte[] b = new byte[2];
		IOUtils.readAllBytes(in, b, 3000);
    return ((b[1] & 0xFF) << 8) | (b[0] & 0xFF);
	}

	static long readUInt(byte[] b) {
		return (((b[3] &0xFF) << 24) | ((b[2] &0xFF) << 16) | ((b[1] &0xFF) << 8) | (b[0] & 0xFF));
	}
	
	static long readUInt(InputStream in) throws IOException {
		byte[] b = new byte[4];
		IOUtils.readAllBytes(in, b, 3000);
		return (((b[3] &0xFF) << 24) | ((b[2] &0xFF) << 16) | ((b[1] &0xFF) << 8) | (b[0] & 0xFF));
	}
	
	static String readString(byte[] data, int offset, int length) throws IOException {
		// Comparing offset with data.length - length, instead of adding offset and length, keeps
		// the check from overflowing int.
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IllegalArgumentException("Invalidate NTLM message, field lies outside the message.");
		}
		return CS_UTF16LE.decode(ByteBuffer.wrap(data, offset, length)).toString();
	}
	
	public static byte[] trimMessage(byte[] data) {
		int index = -1;
		boolean found;
		// Tries every start position where the whole 8-byte signature still fits; the first match
		// wins.
		for(int i=0; i<data.length-SIGNATURE.length+1; i++) {
			found = true;
			for(int j=0; j<SIGNATURE.length; j++) {
				if (data[i+j] != (byte)SIGNATURE[j]) {
					found = false;
					break;
				}
			}
			
			if (found) {
				index = i;
				break;
			}
		}
		
		if (index == -1) {
			throw new IllegalArgumentException(String.format("Invalidate NTLM message, signature %s not found.",
					new String(SIGNATURE)));
		}
		
		// Keeps the bytes from the signature to the end, so every later offset counts from the
		// signature.
		byte[] b = new byte[data.length - index];
		System.arraycopy(data, index, b, 0, b.length);
		
		return b;
	}
}
