/*
 * Parses a client's LOGIN7 message. read copies the whole remaining payload and checks that it is
 * at least 94 bytes. It then reads fixed fields at absolute offsets and follows offset/length
 * pairs into the variable part. Every lookup goes through bytes(), which throws PacketRWException
 * for ranges outside the message, and the results are exposed by getters for the login handling.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenULong;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A LOGIN7 message (packet type 0x10): a fixed part of 94 bytes (little-endian), whose offset/length pairs
 * point at the variable data. Offsets count from the start of the message, lengths are in characters
 * except for SSPI. The Extension points at a DWORD holding the offset of the FeatureExt list.
 */
public class Login7 implements PacketDataReader {
    private static final int FIXED_LENGTH = 94;
    private static final int F_INT_SECURITY = 0x80;
    private static final int F_EXTENSION = 0x10;
    private static final int FEATURE_FEDAUTH = 0x02;
    private static final int FEATURE_TERMINATOR = 0xFF;

    private GenULong packetSize;
    private boolean intSecurity;
    private GenUByte sqlInterface;
    private String userName;
    private char[] password;
    private String appName;
    private String initDatabase;
    private byte[] sspi;
    private byte[] fedAuth;

    public Login7(SqlSession session) {
    }

    @Override
    public void read(PacketReader r) throws PacketRWException, IOException {
        // All field offsets are relative to this array, so the whole message must be read at once.
        byte[] p = r.readBytes(r.remaining());
        if (p.length < FIXED_LENGTH) {
            throw new PacketRWException("LOGIN7 message of %d bytes is shorter than its fixed part.", p.length);
        }
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);

        packetSize = new GenULong(b.getInt(8));
        intSecurity = (p[25] & F_INT_SECURITY) != 0;
        sqlInterface = new GenUByte((byte) (p[26] & 0x0F));

        // Each of these positions holds a USHORT offset and a USHORT character count; see
        // string().
        userName = string(p, b, 40);
        appName = string(p, b, 48);
        initDatabase = string(p, b, 68);

        int ibPassword = b.getShort(44) & 0xFFFF;
        // Each byte is decoded by XOR with 0xA5 and then a nibble swap. For example, 0xB3 ^ 0xA5 =
        // 0x16, which swaps to 0x61.
        byte[] pwd = bytes(p, ibPassword, 2 * (b.getShort(46) & 0xFFFF));
        for (int i = 0; i < pwd.length; i++) {
            int x = (pwd[i] ^ 0xA5) & 0xFF;
            pwd[i] = (byte) ((x << 4) | (x >>> 4));
        }
        password = new String(pwd, StandardCharsets.UTF_16LE).toCharArray();
        // Clears the decoded byte copy once the password is held in the char array.
        Arrays.fill(pwd, (byte) 0);

        int cbSSPI = b.getShort(80) & 0xFFFF;
        // A USHORT length of 0xFFFF means the real length is the DWORD at 90. SSPI lengths are in
        // bytes, not characters.
        sspi = bytes(p, b.getShort(78) & 0xFFFF, cbSSPI == 0xFFFF ? b.getInt(90) : cbSSPI);

        int cbExtension = b.getShort(58) & 0xFFFF;
        // The list is read only when the extension flag is set and the extension block is large
        // enough to hold its 4-byte pointer.
        if ((p[27] & F_EXTENSION) != 0 && cbExtension >= 4) {
            int i = dword(p, b.getShort(56) & 0xFFFF);
            // Each feature is an id byte, a DWORD length and that many data bytes. The walk stops
            // at the terminator or the end of the message, and a repeated FEDAUTH keeps the last
            // one.
            while (i < p.length && (p[i] & 0xFF) != FEATURE_TERMINATOR) {
                int id = p[i] & 0xFF;
                byte[] data = bytes(p, i + 5, dword(p, i + 1));
                if (id == FEATURE_FEDAUTH) {
                    fedAuth = data;
                }
                i += 5 + data.length;
            }
        }
    }

    private static String string(byte[] p, ByteBuffer b, int pos) throws PacketRWException {
        // Character counts are doubled into bytes, so offset 94 with 5 characters reads bytes 94
        // to 103.
        return new String(bytes(p, b.getShort(pos) & 0xFFFF, 2 * (b.getShort(pos + 2) & 0xFFFF)), StandardCharsets.UTF_16LE);
    }

    private static int dword(byte[] p, int offset) throws PacketRWException {
        return ByteBuffer.wrap(bytes(p, offset, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] bytes(byte[] p, int offset, int length) throws PacketRWException {
        // Rejects a negative offset or length and any range that ends past the message.
        if (offset < 0 || length < 0 || offset + length > p.length) {
            throw new PacketRWException("LOGIN7 field at offset %d, length %d lies beyond the end of the message.", offset, length);
        }
        return Arrays.copyOfRange(p, offset, offset + length);
    }

    public String getAppName() {
        return appName;
    }

    /** True when the client logs in with Windows authentication (SSPI). */
    public boolean intSecurity() {
        return intSecurity;
    }

    public byte[] getSSPI() {
        return sspi;
    }

    /** The data of the FEDAUTH feature extension, or null when the client does not ask for it. */
    public byte[] getFedAuth() {
        return fedAuth;
    }

    public String getUserName() {
        return userName;
    }

    public char[] getPassword() {
        return password;
    }

    public String getInitDatabase() {
        return initDatabase;
    }

    public GenUByte getSqlInterface() {
        return sqlInterface;
    }

    public GenULong getPacketSize() {
        return packetSize;
    }
}
