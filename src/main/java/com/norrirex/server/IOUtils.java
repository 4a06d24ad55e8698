/*
 * Stream helper that fills a whole buffer or throws.
 */
package com.norrirex.server;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static void readAllBytes(InputStream in, byte[] b, int timeout) throws IOException {
        int r = 0;
        long l = System.currentTimeMillis();
        // read may return fewer bytes than asked, so c advances by each count until b.length; for
        // 8 bytes, a first read of 5 leaves a request for 3. An empty array returns at once, and
        // elapsed time is checked only before each read.
        for (int c = 0; c < b.length; c += r) {
            if (System.currentTimeMillis() - l > timeout) {
                throw new IOException(String.format("Timed out after %d ms before reading %d bytes.", timeout, b.length));
            }

            r = in.read(b, c, b.length - c);
            if (r == -1) {
                throw new IOException(String.format("End of stream reached after reaching %d bytes, header length is %d.", c, b.length));
            }
        }
    }
}
