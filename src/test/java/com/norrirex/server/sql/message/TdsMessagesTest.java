/*
 * Sends hand-built TDS packets over a real loopback socket pair and checks both directions. send
 * frames raw payloads for PacketReader to parse into PreLogin, Login7 or RPC. receive reads back
 * what PacketWriter flushed, up to the end-of-message bit, as hex compared with a fixed dump.
 */
package com.norrirex.server.sql.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norrirex.server.sql.SqlSocket;
import com.norrirex.server.sql.lang.Encryption;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenULong;
import com.norrirex.server.sql.lang.GenULongLong;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.PacketHeader;
import com.norrirex.server.sql.lang.PacketReader;
import com.norrirex.server.sql.lang.PacketWriter;
import com.norrirex.server.sql.lang.SqlInt;
import com.norrirex.server.sql.lang.TypeInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TDS messages over a loopback connection as the session reads and writes them: the test is the client,
 * a {@link SqlSocket} without a session the server side.
 */
public class TdsMessagesTest {
    /**
     * formatHex writes lower-case digits, so the expected dumps are lower-case.
     */
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    private Socket client;
    private SqlSocket socket;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, and closing the listener leaves the accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            socket = new SqlSocket(null, listener.accept());
        }
    }

    @After
    public void close() throws Exception {
        socket.close();
        client.close();
    }

    @Test
    public void preLoginIsReadAndAnswered() throws Exception {
        // SqlClient's PRELOGIN: VERSION, ENCRYPTION (off), INSTOPT, THREADID, MARS, TRACEID, FEDAUTHREQUIRED
        send(0x12, 0x01, HEX.parseHex("00 00 24 00 06 01 00 2a 00 01 02 00 2b 00 01 03 00 2c 00 04 04 00 30 00 01"
                + " 05 00 31 00 24 06 00 55 00 01 ff 0f 00 07 d0 00 00 00 00 00 00 00 00 00"), new byte[36], new byte[] {1});
        PreLogin in = new PacketReader(socket).read(new PreLogin(null));
        assertEquals(Encryption.ENCRYPT_OFF, in.getEncryption());
        assertEquals(PreLogin.FedAuthRequired.REQUIRED, in.getFedAuthRequired());

        PacketHeader header = eomHeader();
        PacketWriter w = new PacketWriter(socket, header, 4096);
        PreLogin out = new PreLogin(null);
        out.setMajorVersion(new GenUByte((byte) 14));
        out.setMinorVersion(new GenUByte((byte) 0));
        out.setBuild(new GenUShort((short) 2027));
        out.setSubBuild(new GenUShort((short) 0));
        out.setEncryption(Encryption.ENCRYPT_NOT_SUP);
        out.setInstValidity(new byte[] {0});
        out.setMars(new GenUByte((byte) 0));
        out.setFedAuthRequired(PreLogin.FedAuthRequired.SSPI);
        w.write(out);
        w.flush();
        // Length 0x2c is 8 header bytes plus a 26-byte table and 10 data bytes. Only the five
        // options that were set appear, and build 2027 is written big-endian as 07 eb.
        assertEquals("04 01 00 2c 00 00 01 00"
                + " 00 00 1a 00 06 01 00 20 00 01 02 00 21 00 01 04 00 22 00 01 06 00 23 00 01 ff"
                + " 0e 00 07 eb 00 00 02 00 00 00", receive());
    }

    @Test
    public void login7IsReadAcrossPackets() throws Exception {
        byte[] password = utf16("s3cret");
        for (int i = 0; i < password.length; i++) {
            int b = password[i] & 0xFF;
            // LOGIN7 password scrambling swaps each byte's nibbles and then XORs with 0xA5. For
            // 's', 0x73 becomes 0x37 and then 0x92, and each zero high byte becomes 0xA5.
            password[i] = (byte) ((((b << 4) | (b >>> 4)) & 0xFF) ^ 0xA5);
        }
        byte[] extension = new byte[4];
        // host, user, password, app, server, extension, client library, language, database
        byte[][] values = {utf16("WS1"), utf16("bob"), password, utf16("Power BI"), utf16("gw"), extension,
                utf16("ODBC"), utf16(""), utf16("Sales")};
        ByteBuffer fixed = ByteBuffer.allocate(94).order(ByteOrder.LITTLE_ENDIAN);
        // Fixed-part offsets: the total length at 0 is written last, the version is at 4, the
        // packet size 8000 is at 8, and the option flag bytes are at 24, 25 and 27.
        fixed.putInt(4, 0x74000004).putInt(8, 8000).put(24, (byte) 0xE0).put(25, (byte) 0x03).put(27, (byte) 0x10);
        int offset = 94;
        for (int i = 0; i < values.length; i++) {
            // Each entry is a 2-byte offset at 36+4i and a length in characters, except the
            // extension, whose length is its 4 bytes. WS1 gets offset 94 and length 3, and bob
            // gets offset 100.
            fixed.putShort(36 + 4 * i, (short) offset).putShort(38 + 4 * i, (short) (values[i] == extension ? 4 : values[i].length / 2));
            offset += values[i].length;
        }
        // After the loop, offset is 160, the end of the variable data, which is where featureExt
        // begins.
        ByteBuffer.wrap(extension).order(ByteOrder.LITTLE_ENDIAN).putInt(offset);
        // The bytes are feature id 02, a 4-byte little-endian length of 2, the data 04 01 that
        // getFedAuth returns, and then the FF terminator.
        byte[] featureExt = {0x02, 0x02, 0x00, 0x00, 0x00, 0x04, 0x01, (byte) 0xFF}; // FEDAUTH: MSAL, workflow 1
        byte[] msg = concat(fixed.array(), concat(values), featureExt);
        // The message is 168 bytes, and its length is written at offset 0 only after all parts are
        // joined.
        ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN).putInt(0, msg.length);

        // The cut at byte 60 falls inside the offset table, so the reader must join the non-EOM
        // first packet with the second before it can parse.
        send(0x10, 0x00, Arrays.copyOfRange(msg, 0, 60));
        send(0x10, 0x01, Arrays.copyOfRange(msg, 60, msg.length));
        Login7 login = new PacketReader(socket).read(new Login7(null));
        assertEquals("bob", login.getUserName());
        assertEquals("s3cret", new String(login.getPassword()));
        assertEquals("Power BI", login.getAppName());
        assertEquals("Sales", login.getInitDatabase());
        assertEquals(8000L, login.getPacketSize().longValue());
        assertFalse(login.intSecurity());
        assertArrayEquals(new byte[] {0x04, 0x01}, login.getFedAuth());
    }

    @Test
    public void spExecuteSqlIsReadWithItsParameters() throws Exception {
        ByteArrayOutputStream rpc = new ByteArrayOutputStream();
        // Total length 22, then one 18-byte header of type 2 with an 8-byte zero descriptor and a
        // request count of 1.
        rpc.writeBytes(HEX.parseHex("16 00 00 00 12 00 00 00 02 00 00 00 00 00 00 00 00 00 01 00 00 00")); // ALL_HEADERS
        rpc.writeBytes(HEX.parseHex("ff ff 0a 00 00 00")); // ProcID 10 (sp_executesql), option flags
        byte[] stmt = utf16("select @p0, @p1");
        // The parameter has an empty name and status 0. Type e7 with max length ffff makes the
        // value PLP, and a 5-byte collation follows. The PLP value is an 8-byte total, one chunk
        // with a 4-byte length, and a zero chunk length to end it.
        rpc.writeBytes(HEX.parseHex("00 00 e7 ff ff 09 04 d0 00 34")); // @stmt nvarchar(max): a PLP value
        rpc.writeBytes(le(stmt.length, 8));
        rpc.writeBytes(le(stmt.length, 4));
        rpc.writeBytes(stmt);
        rpc.writeBytes(le(0, 4));
        byte[] params = utf16("@p0 int, @p1 nvarchar(20)");
        // 0x1f40 is 8000 bytes, so this value takes a plain 2-byte length prefix instead of PLP.
        rpc.writeBytes(HEX.parseHex("00 00 e7 40 1f 09 04 d0 00 34")); // @params nvarchar(4000)
        rpc.writeBytes(le(params.length, 2));
        rpc.writeBytes(params);
        // Name length 3 counts the UTF-16 characters of @p0. Type 26 has max length 4, and 42
        // follows its own length byte.
        rpc.writeBytes(HEX.parseHex("03 40 00 70 00 30 00 00 26 04 04 2a 00 00 00")); // @p0 int = 42
        // Max length 0x28 is 40 bytes for nvarchar(20), and value length ffff marks NULL.
        rpc.writeBytes(HEX.parseHex("03 40 00 70 00 31 00 00 e7 28 00 09 04 d0 00 34 ff ff")); // @p1 nvarchar(20) = NULL

        send(0x03, 0x01, rpc.toByteArray());
        RPC call = new PacketReader(socket).read(new RPC(null));
        assertEquals(RPC.ProcID.Sp_ExecuteSql, call.getProcID());
        List<RPC.ParameterData> p = call.getParameters();
        assertEquals(4, p.size());
        assertEquals("select @p0, @p1", p.get(0).getValue().stringValue());
        assertEquals("@p0 int, @p1 nvarchar(20)", p.get(1).getValue().stringValue());
        assertEquals("@p0", p.get(2).getName().getString());
        assertEquals(42, ((SqlInt) p.get(2).getValue()).intValue());
        assertEquals(TypeInfo.DataType.NVARCHARTYPE, p.get(3).getTypeInfo().getType());
        assertNull(p.get(3).getValue());

        // the session declares the parameters from @params
        TypeInfo declared = TypeInfo.parse("nvarchar(20) OUTPUT");
        assertEquals(TypeInfo.DataType.NVARCHARTYPE, declared.getType());
        // The declared length counts bytes, two per nvarchar character, and the OUTPUT suffix does
        // not stop the parse.
        assertEquals(40, declared.getLength().intValue());
    }

    @Test
    public void resultTokensAreWrittenByteByByte() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:tdstokens;shutdown=true", "SA", "");
                Statement stmt = conn.createStatement()) {
            stmt.execute("create table t (id int not null, name varchar(10), n int)");
            stmt.execute("insert into t values (7, 'ab', null)");
            try (ResultSet rs = stmt.executeQuery("select id, name, n from t")) {
                PacketWriter w = new PacketWriter(socket, eomHeader(), 4096);
                ColMetaData md = new ColMetaData(null, rs.getMetaData());
                w.write(md);
                rs.next();
                w.write(new Row(null, md, rs, 1));
                AbstractDone done = AbstractDone.createInstance(null, Token.DONE);
                done.setStatusFlag((short) 0x0010);
                done.setCurCmd(AbstractDone.Command.SELECT);
                done.setRowCount(new GenULongLong(1));
                w.write(done);
                w.flush();
            }
        }
        // varchar(10) goes out as e7 with a max length of 20 bytes and five zero collation bytes.
        // The not-null id has flags 00 00 and the others have 01 00. After d1, the null n is one
        // zero length byte, and 0x54 is 8 header bytes plus 76 token bytes.
        assertEquals("04 01 00 54 00 00 01 00"
                + " 81 03 00"
                + " 00 00 00 00 00 00 26 04 02 49 00 44 00"
                + " 00 00 00 00 01 00 e7 14 00 00 00 00 00 00 04 4e 00 41 00 4d 00 45 00"
                + " 00 00 00 00 01 00 26 04 01 4e 00"
                + " d1 04 07 00 00 00 04 00 61 00 62 00 00"
                + " fd 10 00 c1 00 01 00 00 00 00 00 00 00", receive());
    }

    @Test
    public void longMessagesAreCutIntoPackets() throws Exception {
        // A 12-byte packet leaves 4 payload bytes, so the 18-byte ReturnValue spans five packets
        // with ids 1 to 5. Only the last one, of length 10, carries EOM.
        PacketWriter w = new PacketWriter(socket, eomHeader(), 12);
        ReturnValue handle = new ReturnValue(null);
        handle.setParamOrdinal(new GenUShort((short) 0));
        handle.setStatus(ReturnValue.Status.OUTPUT);
        handle.setUserType(new GenULong(0));
        handle.setTypeInfo(TypeInfo.parse("int"));
        handle.setValue(new SqlInt(3));
        w.write(handle);
        w.flush();
        assertEquals("04 00 00 0c 00 00 01 00 ac 00 00 00"
                + " 04 00 00 0c 00 00 02 00 01 00 00 00"
                + " 04 00 00 0c 00 00 03 00 00 01 00 26"
                + " 04 00 00 0c 00 00 04 00 04 04 03 00"
                + " 04 01 00 0a 00 00 05 00 00 00", receive());
    }

    private static PacketHeader eomHeader() throws Exception {
        return PacketHeader.parse(new byte[] {0x04, PacketHeader.StatusFlag.EOM.getValue(), 0, 8, 0, 0, 1, 0});
    }

    /**
     * The payload goes out as one packet whose big-endian length includes the 8 header bytes, with
     * spid 0 and packet id 1.
     */
    private void send(int type, int status, byte[]... payload) throws Exception {
        byte[] data = concat(payload);
        int len = data.length + 8;
        OutputStream out = client.getOutputStream();
        out.write(new byte[] {(byte) type, (byte) status, (byte) (len >> 8), (byte) len, 0, 0, 1, 0});
        out.write(data);
        out.flush();
    }

    /** The packets the server sent, up to the one with EOM, in hex. */
    private String receive() throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] h = new byte[8];
        do {
            in.readFully(h);
            byte[] data = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
            in.readFully(data);
            all.writeBytes(h);
            all.writeBytes(data);
        } while ((h[1] & 0x01) == 0);
        return HEX.formatHex(all.toByteArray());
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >>> (8 * i));
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
