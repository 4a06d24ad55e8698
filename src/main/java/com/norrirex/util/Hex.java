/*
 * Converts a byte array to a text dump and back. Each row holds a four-digit hex row number,
 * sixteen hex byte codes split into two groups of eight, and the printable characters. The decoder
 * reads the hex columns back by fixed position and ignores the row number and character columns.
 */
package com.norrirex.util;

import java.util.Arrays;

/**
 * HEX encodes a byte list to a hex paragraph and decodes it back. The bytes are 
 * lined 16 bytes per line, each line holding a four digit line number, the hex
 * codes of the bytes and their printable characters.
 */
public class Hex {
    /**
     * The row is laid out as 6 columns for the row number and two spaces, 49 columns for the hex
     * codes including the group gap, one more space, 17 columns for the characters including the
     * gap, and the newline: 6+49+1+17+1 = 74.
     */
    private static final int CHAR_PER_ROW = 74;
    
    public static String encodeHexParagraph(byte[] bytes) {
        int len = 0;
        // For example, 20 bytes need 2 rows, or 148 characters; the last row is padded with
        // spaces.
        int lines = bytes.length % 16 == 0 ? bytes.length / 16 : bytes.length / 16 + 1;
        
        len = lines * CHAR_PER_ROW;
        char[] c = new char[len];
        Arrays.fill(c, ' ');
        
        int cursor = 0;
        for (int i = 0; i < lines; i++) {
            // first four hex chars
            cursor = i * CHAR_PER_ROW;
            // Only the low 16 bits of the row index are written, so row numbers wrap after 65535.
            c[cursor ++] = Character.forDigit((i >> 12) & 0x0F, 16);
            c[cursor ++] = Character.forDigit((i >> 8) & 0x0F, 16);
            c[cursor ++] = Character.forDigit((i >> 4) & 0x0F, 16);
            c[cursor ++] = Character.forDigit((i >> 0) & 0x0F, 16);
            
            // spaces
            c[cursor ++] = ' ';
            c[cursor ++] = ' ';
            
            // 16 bytes hex char presentation
            cursor = i * CHAR_PER_ROW + 6;
            for (int j = 0; j < 16 && j < (bytes.length - i * 16); j++) {
                byte b = bytes[i * 16 + j];
                c[cursor ++] = Character.forDigit((b >> 4) & 0x0F, 16); 
                c[cursor ++] = Character.forDigit((b >> 0) & 0x0F, 16);
                c[cursor ++] = ' ';
                
                if (j == 7) {
                    c[cursor ++] = ' ';
                }
            }
            
            // char presentation
            cursor = i * CHAR_PER_ROW + 56;
            for (int j = 0; j < 16 && j < (bytes.length - i * 16); j++) {
                byte b = bytes[i * 16 + j];
                // The byte is signed, so values 128 to 255 are negative and print as a space along
                // with the control codes.
                if (32 <= b && b <= 126) {
                    c[cursor++] = (char) (b & 0xFF);
                } else {
                    c[cursor++] = ' ';
                }
                
                if (j == 7) {
                    c[cursor ++] = ' ';
                }
            }
            
            // LF
            c[(i + 1) * CHAR_PER_ROW - 1] = '\n';
        }
        
        // The final newline is cut off, giving 147 characters for 20 bytes; an empty array gives
        // "".
        return len == 0 ? "" : new String(c, 0, len - 1);
    }
    
    public static byte[] decodeHexParagraph(String text) {
        String[] lines = text.split("\\r?\\n|\\r");
        
        byte[] bb = new byte[16 * lines.length];
        
        int cursor = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
         
            for (int j = 0; j < 16; j++) {
                // Byte j starts at column 6+3j, with one extra column from the ninth byte on,
                // matching the encoder's group gap.
                int index = 6 + j * 3;
                
                // one extra space follows the eighth byte.
                if (j >= 8) {
                    index++;
                }
                
                String hex = line.substring(index, index + 2).trim();
                // Only the last row may end early; a blank slot in any earlier row is an error.
                if ("".equals(hex)) {
                    if (i == lines.length - 1) {
                        break;
                    } else {
                        throw new IllegalArgumentException(String.format("Missing bytes in line %s.", i));
                    }
                }
                
                try {
                    bb[cursor] = (byte) ((Character.digit(hex.charAt(0), 16) << 4) + Character.digit(hex.charAt(1), 16));
                    cursor++;
                } catch (NumberFormatException e) {
                    throw new IllegalAccessError(
                            String.format("Invalid byte code %s found at line %s column %d.", hex, i, j));
                }
            }
        }
        
        // trim unused bytes
        byte[] b = new byte[cursor];
        // The buffer was sized for full rows, so only the bytes actually read are copied out.
        System.arraycopy(bb, 0, b, 0, cursor);
        return b;
    }
}
