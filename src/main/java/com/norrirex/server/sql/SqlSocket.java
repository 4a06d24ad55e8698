/*
 * Frames a packet protocol over one client socket and can relay it through a loopback TLS tunnel
 * when the peer negotiates encryption. Each packet has a PacketHeader whose bytes 2 and 3 give the
 * total length, followed by the body. In TLS mode, the raw TLS records from the peer go into a
 * plain loopback socket (clt*), and a local SSLSocket (svr*) on the other end decrypts them.
 * Plaintext written to that SSLSocket comes back on the loopback socket as TLS records, which are
 * forwarded to the peer. The usual order is startTlsTunnel, then tlsExchange for the handshake,
 * then setTlsEnabled(true) before packet traffic.
 */
package com.norrirex.server.sql;

import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.PacketHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class SqlSocket implements Closeable {
    private static final Logger LOG = Logger.getLogger(SqlSocket.class);

    /**
     * When true, nextPacket and writePacket go through the tunnel instead of the raw socket
     * streams; it also makes startTlsTunnel do nothing.
     */
    private boolean tlsEnabled;
    private final SqlSession session;
    private final Socket socket;
    private final BufferedInputStream in;
    private final BufferedOutputStream out;
    /**
     * Plain loopback end of the tunnel: it carries encrypted records in both directions and is
     * never TLS itself.
     */
    private Socket cltSocket;
    private BufferedInputStream cltIn;
    private BufferedOutputStream cltOut;
    /**
     * Set by the accept thread, so these stay null until that thread has accepted and wrapped the
     * connection.
     */
    private SSLSocket svrSocket;
    private BufferedInputStream svrIn;
    private BufferedOutputStream svrOut;
    /**
     * Written by the accept thread and rethrown by the next tlsExchange call, because that thread
     * cannot throw to the caller.
     */
    private IOException handshakeException;

    public SqlSocket(SqlSession session, Socket socket) throws IOException {
        this.session = session;
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        tlsEnabled = false;
    }

    Socket getSocket() {
        return socket;
    }

    /**
     * Accepting and handshaking run on a separate thread, because startHandshake blocks until
     * handshake bytes are relayed in through tlsExchange on the caller's thread.
     */
    void startTlsTunnel() throws IOException {
        if (!tlsEnabled) {
            SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            // Port 0 asks the system for a free ephemeral port. The backlog of 1 on loopback is
            // enough for the one connection made below.
            final SSLServerSocket sslServerSocket = (SSLServerSocket) factory.createServerSocket(
                    0, 1, InetAddress.getByName("127.0.0.1"));
            final int port = sslServerSocket.getLocalPort();

            Thread serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {
                        svrSocket = (SSLSocket) sslServerSocket.accept();
                        svrIn = new BufferedInputStream(svrSocket.getInputStream());
                        svrOut = new BufferedOutputStream(svrSocket.getOutputStream());
                        svrSocket.setUseClientMode(false);
                        svrSocket.startHandshake();
                    } catch (IOException e) {
                        handshakeException = e;
                        
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(e.getMessage(), e);
                        } else {
                            LOG.error(e.getMessage());
                        }
                    } finally {
                        try {
                            // The listener is closed after the first accept, whether it succeeded
                            // or failed, so the tunnel serves exactly one connection.
                            sslServerSocket.close();
                        } catch (IOException e) {
                            LOG.error(
                                    String.format("%s: Failed to close server socket of internal TSL tunnel", SqlSocket.this),
                                    LOG.isDebugEnabled() ? e : null);
                        }
                    }
                }
            });
            serverThread.start();
            cltSocket = new Socket("127.0.0.1", port);
            cltIn = new BufferedInputStream(cltSocket.getInputStream());
            cltOut = new BufferedOutputStream(cltSocket.getOutputStream());
        }
    }

    void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    /**
     * Feeds the peer's handshake bytes to the local TLS server, then collects the records it
     * answers with. The records are returned header and body together, ready to send to the peer.
     */
    byte[] tlsExchange(byte[] in) throws IOException {
        if (handshakeException != null) {
            throw handshakeException;
        }
        cltOut.write(in);
        cltOut.flush();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(session.getPacketSize() * 2);

        byte tlsType = 0;
        do {
            byte[][] tmp = readTlsPayload(cltIn, "cltIn");
            tlsType = tmp[0][0];
            buffer.write(tmp[0]);
            buffer.write(tmp[1]);
            Thread.yield();
        } while (cltIn.available() > 0 || tlsType == 20);

        buffer.flush();
        return buffer.toByteArray();
    }

    void closeTlsTunnel() {
        if (svrOut != null) {
            close(svrIn, "server side input stream of internal TSL tunnel");
            close(svrOut, "server side output stream of internal TSL tunnel");
            close(svrSocket, "server side socket of internal TSL tunnel");
        }
        if (cltOut != null) {
            close(cltIn, "client side input stream of internal TSL tunnel");
            close(cltOut, "client side output stream of internal TSL tunnel");
            close(cltSocket, "client side socket of internal TSL tunnel");
        }
    }

    /**
     * mark(2) lets the byte be read and then pushed back, so the next packet read still sees it.
     * At end of stream, read returns -1, which casts to the same byte as 0xFF.
     */
    byte peekFirstByte() throws IOException {
        in.mark(2);
        byte b = (byte) in.read();
        in.reset();
        return b;
    }

    // Returns header and data respectively
    public byte[][] nextPacket() throws IOException {
        BufferedInputStream dynaIn = null;

        // One TLS record from the peer is relayed into the tunnel. The plaintext header and body
        // are then read from the decrypting side, blocking until enough has been decrypted.
        if (tlsEnabled) {
            byte[][] tmp = readTlsPayload(in, "in");
            cltOut.write(tmp[0]);
            cltOut.write(tmp[1]);
            cltOut.flush();
            Thread.yield();
            dynaIn = svrIn;
        } else {
            dynaIn = in;
        }

        byte[] header = new byte[PacketHeader.SIZE];
        readBytes(dynaIn, header);

        // packet length is big-endian in header bytes 2 and 3 and includes the header itself
        int length =
                ((header[2] & 0xFF) << 8)
                        | (header[3] & 0xFF);

        // Example: bytes 2 and 3 of 0x01 and 0x00 give 256 in total, so the body is 256 minus the
        // header size. The most a header can express is 65535.
        length -= PacketHeader.SIZE;

        if (length < 0) {
            throw new IOException(
                    String.format(
                            "Invalid packet length %d, minimum is %d.",
                            length + PacketHeader.SIZE, header.length));
        }

        byte[] data = new byte[length];
        readBytes(dynaIn, data);
        return new byte[][] {header, data};
    }

    public void writePacket(PacketHeader header, byte[] data) throws IOException {
        if (tlsEnabled) {
            svrOut.write(header.toByteArray());
            svrOut.write(data);
            svrOut.flush();
            // At least one encrypted record is forwarded. Further records are forwarded while the
            // loopback side still has buffered bytes, since one write may yield several records.
            do {
                byte[][] tmp = readTlsPayload(cltIn, "cltIn");
                out.write(tmp[0]);
                out.write(tmp[1]);
            } while (cltIn.available() > 0);
        } else {
            out.write(header.toByteArray());
            out.write(data);
        }

        // IDs advance modulo 255 starting at 1, so 1 becomes 2, 254 becomes 255 and 255 wraps to
        // 1; zero is never produced.
        header.setPacketID(new GenUByte((byte) (header.getPacketID().intValue() % 255 + 1)));
    }

    /**
     * Only the outgoing socket stream is flushed. In TLS mode, writePacket has already flushed the
     * tunnel side, so the forwarded records leave here.
     */
    public void flush(PacketHeader header) throws IOException {
        out.flush();
    }

    private byte[][] readTlsPayload(BufferedInputStream dynaIn, String source)
            throws IOException {
        byte[] header = new byte[5];
        byte[] data = null;

        readBytes(dynaIn, header);
        // A TLS record header is 5 bytes: content type, a 2-byte version, then a 2-byte big-endian
        // body length.
        data = new byte[(((header[3] & 0xFF) << 8) | (header[4] & 0xFF))];
        readBytes(dynaIn, data);
        return new byte[][] {header, data};
    }

    /**
     * Blocks until a byte or end of stream arrives. reset puts the byte back, and any IOException
     * counts as dead.
     */
    boolean isAlive() {
        in.mark(1);

        try {
            if (in.read() == -1) {
                return false;
            } else {
                in.reset();
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() {
        closeTlsTunnel();
        close(in, "input stream");
        close(out, "output stream");
        close(socket, "socket");
    }

    private void readBytes(BufferedInputStream in, byte[] b) throws IOException {
        if (b.length == 0) {
            return;
        }

        int cursor = 0;
        int len = -1;
        int attempts = 0;

        // Loops until the buffer is full, because a single read may return fewer bytes than asked.
        do {
            attempts++;
            len = in.read(b, cursor, b.length - cursor);

            if (len == -1) {
                throw new IOException(
                        String.format(
                                "Reached EOF after reading %d bytes, target byte length is %d.",
                                cursor, b.length));
            } else if (len == 0) {
                // attempts counts every read, successful ones included, so a zero-length read
                // fails once 10 reads have happened in total. Each zero-length read before that
                // waits 100 ms.
                if (attempts >= 10) {
                    throw new IOException(
                            String.format(
                                    "Timeout after reading %d bytes, target byte length is %d.",
                                    cursor, b.length));
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else {
                cursor += len;
                if (cursor == b.length) {
                    return;
                }
            }
        } while (true);
    }

    /**
     * The close helpers log failures instead of throwing, so close can release every resource in
     * turn. The stack trace is kept only when debug logging is on.
     */
    private void close(InputStream in, String name) {
        try {
            in.close();
        } catch (IOException e) {
            LOG.error(
                    String.format("%s: Failed to close %s", this, name), LOG.isDebugEnabled() ? e : null);
        }
    }

    private void close(OutputStream out, String name) {
        try {
            out.close();
        } catch (IOException e) {
            LOG.error(
                    String.format("%s: Failed to close %s", this, name),
                    LOG.isDebugEnabled() ? e : null);
        }
    }

    private void close(Socket s, String name) {
        try {
            s.close();
        } catch (IOException e) {
            LOG.error(
                    String.format("%s: Failed to close %s", this, name), LOG.isDebugEnabled() ? e : null);
        }
    }

    @Override
    public String toString() {
        return String.format(
                "%s{remoteAddress = %s}", getClass().getSimpleName(), socket.getRemoteSocketAddress());
    }
}
