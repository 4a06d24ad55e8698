package com.norrirex.server.sql.lang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The 5-byte SQL collation: a little-endian DWORD (bits 0-19 LCID, 20 IgnoreCase, 21 IgnoreAccent,
 * 22 IgnoreKana, 23 IgnoreWidth, 24 Binary, 25 Binary2, 26 UTF8, 28-31 version) and a BYTE sort id.
 */
public class Collation {
    private static final int LCID_MASK = 0x000FFFFF;
    private static final int IGNORE_CASE = 0x00100000;
    private static final int IGNORE_KANA = 0x00400000;
    private static final int IGNORE_WIDTH = 0x00800000;
    private static final int UTF8 = 0x04000000;
    private static final Charset CP1252 = Charset.forName("windows-1252");

    private int info;
    private int sortId;

    public Collation() {
    }

    Collation(int info, int sortId) {
        this.info = info;
        this.sortId = sortId;
    }

    public void setLcid(LCID lcid) {
        info = (info & ~LCID_MASK) | (lcid.getValue() & LCID_MASK);
    }

    public void setIgnoreCase(boolean ignoreCase) {
        setFlag(IGNORE_CASE, ignoreCase);
    }

    public void setIgnoreWidth(boolean ignoreWidth) {
        setFlag(IGNORE_WIDTH, ignoreWidth);
    }

    public void setIgnoreKana(boolean ignoreKana) {
        setFlag(IGNORE_KANA, ignoreKana);
    }

    public void setSortId(SortId sortId) {
        this.sortId = sortId.getValue();
    }

    private void setFlag(int flag, boolean on) {
        info = on ? info | flag : info & ~flag;
    }

    /**
     * The character set of non-Unicode text in this collation. Only UTF-8 and the Latin-1 code page
     * (cp1252) of the server's own collation are told apart; other code pages are read as cp1252.
     */
    public Charset getCharset() {
        return (info & UTF8) != 0 ? StandardCharsets.UTF_8 : CP1252;
    }

    public byte[] toByteArray() {
        return new byte[] {(byte) info, (byte) (info >>> 8), (byte) (info >>> 16), (byte) (info >>> 24), (byte) sortId};
    }
}
