/*
 * Reads and writes PRELOGIN messages. While the session is in SSL_NEG, read keeps the raw payload;
 * otherwise it walks the option table and takes only the encryption and FEDAUTHREQUIRED values.
 * write either echoes a stored TLS payload or lays out the option table from the version,
 * encryption and optional fields set through the setters. The same object can serve both
 * directions, and a non-null sslPayload, whether read or set, takes precedence when writing.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.Encryption;
import com.norrirex.server.sql.lang.EnumValueLookupException;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.PacketDataReader;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketRWException;
import com.norrirex.server.sql.lang.PacketReader;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A PRELOGIN message (packet type 0x12): a table of options (BYTE token, USHORT offset, USHORT length,
 * both big-endian, offsets from the start of the payload) ended by 0xFF, then the option data. While the
 * session negotiates TLS ({@code SSL_NEG}) the payload is raw TLS records instead, in both directions.
 */
public class PreLogin implements PacketDataReader, PacketDataWriter {
    private static final int VERSION = 0x00;
    private static final int ENCRYPTION = 0x01;
    private static final int INSTOPT = 0x02;
    private static final int MARS = 0x04;
    private static final int FEDAUTHREQUIRED = 0x06;
    private static final int NONCEOPT = 0x07;
    private static final int TERMINATOR = 0xFF;

    /** The FEDAUTHREQUIRED option. */
    public enum FedAuthRequired {
        SSPI(0x00),
        REQUIRED(0x01);

        private final int value;

        FedAuthRequired(int value) {
            this.value = value;
        }

        /**
         * Unknown values throw EnumValueLookupException, which read turns into a
         * PacketRWException.
         */
        static FedAuthRequired fromValue(int value) throws EnumValueLookupException {
            for (FedAuthRequired f : values()) {
                if (f.value == value) {
                    return f;
                }
            }
            throw new EnumValueLookupException(FedAuthRequired.class, value);
        }
    }

    private final SqlSession session;
    private GenUByte majorVersion;
    private GenUByte minorVersion;
    private GenUShort build;
    private GenUShort subBuild;
    private Encryption encryption;
    private byte[] instValidity;
    private GenUByte mars;
    private FedAuthRequired fedAuthRequired;
    private byte[] nonce;
    /**
     * When non-null, write sends these bytes unchanged instead of an option table; setting it back
     * to null restores the table.
     */
    private byte[] sslPayload;

    public PreLogin(SqlSession session) {
        this.session = session;
    }

    @Override
    public void read(PacketReader r) throws PacketRWException, IOException {
        byte[] p = r.readBytes(r.remaining());
        // Without a session the payload is always parsed as an option table.
        if (session != null && session.getState() == SqlSession.State.SSL_NEG) {
            sslPayload = p;
            return;
        }

        // Each entry is 5 bytes. A table that runs to the end of the message without a terminator
        // ends the loop without error.
        for (int i = 0; i < p.length && (p[i] & 0xFF) != TERMINATOR; i += 5) {
            // A partial entry of fewer than 5 bytes before the end is rejected.
            if (i + 5 > p.length) {
                throw new PacketRWException("Invalid PRELOGIN option table.");
            }
            int token = p[i] & 0xFF;
            // Offset and length are big-endian, unlike the little-endian fields of LOGIN7.
            int offset = ((p[i + 1] & 0xFF) << 8) | (p[i + 2] & 0xFF);
            int length = ((p[i + 3] & 0xFF) << 8) | (p[i + 4] & 0xFF);
            // Offsets count from the start of the payload, so the option data must fit inside it.
            if (offset + length > p.length) {
                throw new PacketRWException("PRELOGIN option 0x%02X lies beyond the end of the message.", token);
            }
            try {
                // Zero-length options and all other tokens are skipped; if a token repeats, the
                // last entry wins.
                if (token == ENCRYPTION && length > 0) {
                    encryption = Encryption.fromValue(p[offset] & 0xFF);
                } else if (token == FEDAUTHREQUIRED && length > 0) {
                    fedAuthRequired = FedAuthRequired.fromValue(p[offset] & 0xFF);
                }
            } catch (EnumValueLookupException e) {
                throw new PacketRWException("Invalid PRELOGIN: %s", e.getMessage());
            }
        }
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        if (sslPayload != null) {
            w.writeBytes(sslPayload);
            return;
        }

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Version, build, subBuild and encryption must be set before write, or these dereferences
        // throw NullPointerException.
        int build = this.build.intValue();
        int subBuild = this.subBuild.intValue();
        // Each row is the option token followed by its data bytes, and null rows are options left
        // out. The VERSION row carries major, minor, then build and subBuild big-endian.
        byte[][] options = {
                {VERSION, (byte) majorVersion.intValue(), (byte) minorVersion.intValue(),
                        (byte) (build >> 8), (byte) build, (byte) (subBuild >> 8), (byte) subBuild},
                {ENCRYPTION, (byte) encryption.getValue()},
                instValidity == null ? null : concat(INSTOPT, instValidity),
                mars == null ? null : new byte[] {MARS, (byte) mars.intValue()},
                fedAuthRequired == null ? null : new byte[] {FEDAUTHREQUIRED, (byte) fedAuthRequired.value},
                nonce == null ? null : concat(NONCEOPT, nonce)};

        int count = 0;
        for (byte[] o : options) {
            count += o == null ? 0 : 1;
        }
        // Data starts after 5 bytes per present option plus the terminator byte. With VERSION (6
        // data bytes), ENCRYPTION (1) and MARS (1), count is 3, so data starts at 16, the offsets
        // are 16, 22 and 23, and the payload is 24 bytes.
        int offset = count * 5 + 1;
        for (byte[] o : options) {
            if (o != null) {
                int length = o.length - 1;
                table.write(new byte[] {o[0], (byte) (offset >> 8), (byte) offset, (byte) (length >> 8), (byte) length});
                data.write(o, 1, length);
                // Entries and data stay in the same order, so each offset is the previous one plus
                // its length.
                offset += length;
            }
        }
        table.write(TERMINATOR);
        w.writeBytes(table.toByteArray());
        w.writeBytes(data.toByteArray());
    }

    /**
     * Prefixes the token so variable-length options share the row layout of the fixed ones.
     */
    private static byte[] concat(int token, byte[] b) {
        byte[] o = new byte[b.length + 1];
        o[0] = (byte) token;
        System.arraycopy(b, 0, o, 1, b.length);
        return o;
    }

    public void setMajorVersion(GenUByte majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(GenUByte minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setBuild(GenUShort build) {
        this.build = build;
    }

    public void setSubBuild(GenUShort subBuild) {
        this.subBuild = subBuild;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }

    public void setInstValidity(byte[] instValidity) {
        this.instValidity = instValidity;
    }

    public void setMars(GenUByte mars) {
        this.mars = mars;
    }

    /** The FEDAUTHREQUIRED option, or null when the message has none. */
    public FedAuthRequired getFedAuthRequired() {
        return fedAuthRequired;
    }

    public void setFedAuthRequired(FedAuthRequired fedAuthRequired) {
        this.fedAuthRequired = fedAuthRequired;
    }

    /** The NONCEOPT option; null leaves it out. */
    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public byte[] getSslPayload() {
        return sslPayload;
    }

    public void setSslPayload(byte[] sslPayload) {
        this.sslPayload = sslPayload;
    }
}
