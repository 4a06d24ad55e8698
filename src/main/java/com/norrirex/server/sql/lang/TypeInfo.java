/*
 * Describes one TDS data type and converts its values between wire bytes and Java objects. There
 * are four ways to build an instance: `read` parses TYPE_INFO from a packet, `getTypeInfo` maps
 * catalog type ids, `forJdbcType` maps JDBC result types, and `parse` turns a T-SQL declaration
 * into catalog values and then calls `getTypeInfo`. On input, `readValue` unframes the value bytes
 * according to the type's layout, and `decode` turns them into an `SqlType`. On output,
 * `writeValue` frames the bytes that `encode` makes from a Java object. A length equal to `MAX`
 * switches USHORT-length types to PLP chunk framing, in both directions.
 */
package com.norrirex.server.sql.lang;

import com.norrirex.server.sql.SqlDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TYPE_INFO of the TDS protocol: a data type with its length, precision, scale and collation; it reads
 * and writes the values of its type (TYPE_VARBYTE).
 */
public class TypeInfo {

    /** How the TYPE_INFO and the values of a data type are laid out. */
    enum Layout {
        /**
         * Each layout fixes both the TYPE_INFO header and the value framing. FIXED has no length
         * on the wire, and BYTE_LEN has a one-byte length. SCALED has a scale byte (none for date)
         * and a one-byte value length. USHORT_LEN and LONG_LEN have 2- and 4-byte lengths. XML
         * uses PLP values. UDT is rejected by `read`, `write`, `readValue` and `writeValue`.
         */
        FIXED, BYTE_LEN, SCALED, USHORT_LEN, LONG_LEN, XML, UDT
    }

    /**
     * Each constant holds its TDS type byte, its layout and a size. For FIXED types the size is
     * the value's byte count. For other layouts `read` overwrites the size with the length on the
     * wire, except for SCALED and XML types, which keep it.
     */
    public enum DataType {
        NULLTYPE(0x1F, Layout.FIXED, 0),
        INT1TYPE(0x30, Layout.FIXED, 1),
        BITTYPE(0x32, Layout.FIXED, 1),
        INT2TYPE(0x34, Layout.FIXED, 2),
        INT4TYPE(0x38, Layout.FIXED, 4),
        DATETIM4TYPE(0x3A, Layout.FIXED, 4),
        FLT4TYPE(0x3B, Layout.FIXED, 4),
        MONEYTYPE(0x3C, Layout.FIXED, 8),
        DATETIMETYPE(0x3D, Layout.FIXED, 8),
        FLT8TYPE(0x3E, Layout.FIXED, 8),
        MONEY4TYPE(0x7A, Layout.FIXED, 4),
        INT8TYPE(0x7F, Layout.FIXED, 8),
        GUIDTYPE(0x24, Layout.BYTE_LEN, 16),
        INTNTYPE(0x26, Layout.BYTE_LEN, 0),
        DECIMALTYPE(0x37, Layout.BYTE_LEN, 0),
        NUMERICTYPE(0x3F, Layout.BYTE_LEN, 0),
        BITNTYPE(0x68, Layout.BYTE_LEN, 1),
        DECIMALNTYPE(0x6A, Layout.BYTE_LEN, 0),
        NUMERICNTYPE(0x6C, Layout.BYTE_LEN, 0),
        FLTNTYPE(0x6D, Layout.BYTE_LEN, 0),
        MONEYNTYPE(0x6E, Layout.BYTE_LEN, 0),
        DATETIMNTYPE(0x6F, Layout.BYTE_LEN, 0),
        CHARTYPE(0x2F, Layout.BYTE_LEN, 0),
        VARCHARTYPE(0x27, Layout.BYTE_LEN, 0),
        BINARYTYPE(0x2D, Layout.BYTE_LEN, 0),
        VARBINARYTYPE(0x25, Layout.BYTE_LEN, 0),
        DATENTYPE(0x28, Layout.SCALED, 3),
        TIMENTYPE(0x29, Layout.SCALED, 0),
        DATETIME2NTYPE(0x2A, Layout.SCALED, 0),
        DATETIMEOFFSETNTYPE(0x2B, Layout.SCALED, 0),
        BIGVARBINARYTYPE(0xA5, Layout.USHORT_LEN, 0),
        BIGVARCHARTYPE(0xA7, Layout.USHORT_LEN, 0),
        BIGBINARYTYPE(0xAD, Layout.USHORT_LEN, 0),
        BIGCHARTYPE(0xAF, Layout.USHORT_LEN, 0),
        NVARCHARTYPE(0xE7, Layout.USHORT_LEN, 0),
        NCHARTYPE(0xEF, Layout.USHORT_LEN, 0),
        IMAGETYPE(0x22, Layout.LONG_LEN, 0),
        TEXTTYPE(0x23, Layout.LONG_LEN, 0),
        SSVARIANTTYPE(0x62, Layout.LONG_LEN, 0),
        NTEXTTYPE(0x63, Layout.LONG_LEN, 0),
        UDTTYPE(0xF0, Layout.UDT, 0),
        XMLTYPE(0xF1, Layout.XML, 0);

        private final int value;
        private final Layout layout;
        private final int size;

        DataType(int value, Layout layout, int size) {
            this.value = value;
            this.layout = layout;
            this.size = size;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over all constants; an unknown type byte raises
         * `EnumValueLookupException`, which `read` rewraps as `PacketRWException`.
         */
        static DataType fromValue(int value) throws EnumValueLookupException {
            for (DataType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new EnumValueLookupException(DataType.class, value);
        }

        /**
         * Only these six types have a 5-byte collation after their length. Because CHARTYPE and
         * VARCHARTYPE are not among them, `decode` reads those types with the CP1252 fallback.
         */
        boolean hasCollation() {
            switch (this) {
                case BIGCHARTYPE:
                case BIGVARCHARTYPE:
                case NCHARTYPE:
                case NVARCHARTYPE:
                case TEXTTYPE:
                case NTEXTTYPE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * These four types carry a precision byte and a scale byte after their length byte, in
         * both `read` and `write`.
         */
        boolean isDecimal() {
            return this == DECIMALTYPE || this == NUMERICTYPE || this == DECIMALNTYPE || this == NUMERICNTYPE;
        }
    }

    /** The USHORT max length of the (MAX) types, whose values are PLP. */
    private static final int MAX = 0xFFFF;
    /**
     * A PLP total length of -1 (all 64 bits set) marks SQL NULL in `readPlp` and `writePlp`.
     */
    private static final long PLP_NULL = -1L;
    /**
     * Charset for single-byte text that has no collation.
     */
    private static final Charset CP1252 = Charset.forName("windows-1252");
    /**
     * Day zero for date, datetime2 and datetimeoffset values, which count days as an unsigned
     * 3-byte number.
     */
    private static final LocalDate DATE_BASE = LocalDate.of(1, 1, 1);
    /**
     * Day zero for datetime and smalldatetime values.
     */
    private static final LocalDateTime DATETIME_BASE = LocalDateTime.of(1900, 1, 1, 0, 0);
    /**
     * Group 1 is the type name and group 2 is "max" or a number. Group 3 is an optional second
     * number. The trailing `.*` together with DOTALL takes in any default or OUTPUT. For example,
     * "decimal(18, 2) = 0 OUTPUT" gives "decimal", "18" and "2".
     */
    private static final Pattern DECL_P = Pattern.compile(
            "^\\s*(\\w+)\\s*(?:\\(\\s*(max|\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DataType type;
    /**
     * Byte count of a value or of the longest value. It is `MAX` for PLP types and
     * `Integer.MAX_VALUE` for text, ntext and image as built by `getTypeInfo`.
     */
    private final int length;
    /**
     * Used only by the decimal types.
     */
    private final int precision;
    /**
     * Decimal scale, or the digits of fractional seconds for time, datetime2 and datetimeoffset;
     * `decode` and `time` depend on it.
     */
    private final int scale;
    /**
     * Non-null only for collated types from `read` and for nvarchar from `forJdbcType`; `write`
     * replaces null with five zero bytes.
     */
    private final Collation collation;

    /**
     * Private, so instances come only from the static factories and `read`.
     */
    private TypeInfo(DataType type, int length, int precision, int scale, Collation collation) {
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.collation = collation;
    }

    private TypeInfo(DataType type, int length) {
        this(type, length, 0, 0, null);
    }

    public DataType getType() {
        return type;
    }

    /** The (max) length: the byte count of the value, or of the longest value. */
    public GenULong getLength() {
        return new GenULong(length);
    }

    public GenUByte getPrecision() {
        // The cast keeps the low 8 bits of the precision.
        return new GenUByte((byte) precision);
    }

    /** The bytes of a decimal of the given precision, sign included: 5, 9, 13 or 17. */
    public static byte getDecimalSize(byte precision) {
        // One sign byte plus the magnitude bytes. For example, precision 18 gives 9, and precision
        // 38 gives 17; precision 0 or a negative byte gives 5.
        return (byte) (precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17);
    }

    /**
     * The TDS type of a column or parameter as {@code sys.columns} and {@code sys.all_parameters} describe it
     * (max length of nchar/nvarchar in bytes, -1 for max). A not nullable number, bit or datetime takes
     * the fixed-length type.
     */
    public static TypeInfo getTypeInfo(int systemTypeId, int maxLength, int precision, int scale, boolean nullable)
            throws EnumValueLookupException {
        // A catalog max length of -1 means (max). It becomes `MAX`, so the char and binary cases
        // below use PLP framing.
        int len = maxLength < 0 ? MAX : maxLength;
        switch (systemTypeId) {
            // Each nullable number, bit or datetime type becomes the N variant, which carries a
            // length byte; a non-nullable one becomes the fixed type. For example, 56 with
            // nullable set gives INTNTYPE of length 4.
            case 104:
                return nullable ? new TypeInfo(DataType.BITNTYPE, 1) : new TypeInfo(DataType.BITTYPE, 1);
            case 48:
                return nullable ? new TypeInfo(DataType.INTNTYPE, 1) : new TypeInfo(DataType.INT1TYPE, 1);
            case 52:
                return nullable ? new TypeInfo(DataType.INTNTYPE, 2) : new TypeInfo(DataType.INT2TYPE, 2);
            case 56:
                return nullable ? new TypeInfo(DataType.INTNTYPE, 4) : new TypeInfo(DataType.INT4TYPE, 4);
            case 127:
                return nullable ? new TypeInfo(DataType.INTNTYPE, 8) : new TypeInfo(DataType.INT8TYPE, 8);
            case 59:
                return nullable ? new TypeInfo(DataType.FLTNTYPE, 4) : new TypeInfo(DataType.FLT4TYPE, 4);
            case 62:
                return nullable ? new TypeInfo(DataType.FLTNTYPE, 8) : new TypeInfo(DataType.FLT8TYPE, 8);
            case 60:
                return nullable ? new TypeInfo(DataType.MONEYNTYPE, 8) : new TypeInfo(DataType.MONEYTYPE, 8);
            case 122:
                return nullable ? new TypeInfo(DataType.MONEYNTYPE, 4) : new TypeInfo(DataType.MONEY4TYPE, 4);
            case 61:
                return nullable ? new TypeInfo(DataType.DATETIMNTYPE, 8) : new TypeInfo(DataType.DATETIMETYPE, 8);
            case 58:
                return nullable ? new TypeInfo(DataType.DATETIMNTYPE, 4) : new TypeInfo(DataType.DATETIM4TYPE, 4);
            // Decimal and numeric always take the N types, whatever nullable says. Their length
            // comes from the precision, so decimal(18,2) gets 9.
            case 106:
            case 108:
                return new TypeInfo(systemTypeId == 106 ? DataType.DECIMALNTYPE : DataType.NUMERICNTYPE,
                        getDecimalSize((byte) precision), precision, scale, null);
            case 40:
                return new TypeInfo(DataType.DATENTYPE, 3);
            // The time length follows the scale: scale 7 gives 5 bytes. Datetime2 adds 3 date
            // bytes (8 in all), and datetimeoffset adds 3 date bytes and 2 offset bytes (10 in
            // all).
            case 41:
                return new TypeInfo(DataType.TIMENTYPE, timeLength(scale), 0, scale, null);
            case 42:
                return new TypeInfo(DataType.DATETIME2NTYPE, timeLength(scale) + 3, 0, scale, null);
            case 43:
                return new TypeInfo(DataType.DATETIMEOFFSETNTYPE, timeLength(scale) + 5, 0, scale, null);
            // The catalog length is already in bytes, including for nchar and nvarchar, so it is
            // used unchanged.
            case 175:
                return new TypeInfo(DataType.BIGCHARTYPE, len);
            case 167:
                return new TypeInfo(DataType.BIGVARCHARTYPE, len);
            case 239:
                return new TypeInfo(DataType.NCHARTYPE, len);
            case 231:
                return new TypeInfo(DataType.NVARCHARTYPE, len);
            // These types get the largest int as their length, which `write` sends as a 4-byte
            // length.
            case 35:
                return new TypeInfo(DataType.TEXTTYPE, Integer.MAX_VALUE);
            case 99:
                return new TypeInfo(DataType.NTEXTTYPE, Integer.MAX_VALUE);
            case 34:
                return new TypeInfo(DataType.IMAGETYPE, Integer.MAX_VALUE);
            case 36:
                return new TypeInfo(DataType.GUIDTYPE, 16);
            case 165:
                return new TypeInfo(DataType.BIGVARBINARYTYPE, len);
            case 173:
                return new TypeInfo(DataType.BIGBINARYTYPE, len);
            // Any other id, including one that has a name in `SqlDataType`, is rejected.
            default:
                throw new EnumValueLookupException(SqlDataType.class, systemTypeId);
        }
    }

    /**
     * The TDS type of a result column of the given {@link java.sql.Types} type: numbers, bits, dates and
     * binaries keep their kind, all text and anything else is sent as nvarchar, (max) beyond 4000
     * characters.
     */
    public static TypeInfo forJdbcType(int jdbcType, int precision, int scale, Collation collation) {
        // Each JDBC type maps to a nullable variant, since result columns here carry no
        // nullability.
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return new TypeInfo(DataType.BITNTYPE, 1);
            case Types.TINYINT:
                return new TypeInfo(DataType.INTNTYPE, 1);
            case Types.SMALLINT:
                return new TypeInfo(DataType.INTNTYPE, 2);
            case Types.INTEGER:
                return new TypeInfo(DataType.INTNTYPE, 4);
            case Types.BIGINT:
                return new TypeInfo(DataType.INTNTYPE, 8);
            case Types.REAL:
                return new TypeInfo(DataType.FLTNTYPE, 4);
            case Types.FLOAT:
            case Types.DOUBLE:
                return new TypeInfo(DataType.FLTNTYPE, 8);
            case Types.DECIMAL:
            case Types.NUMERIC: {
                // Precision outside 1 to 38 becomes 38, and scale is clamped to 0 to p. For
                // example, precision 0 with scale 50 gives decimal(38,38), and scale -3 gives 0.
                int p = precision < 1 || precision > 38 ? 38 : precision;
                int s = Math.max(0, Math.min(scale, p));
                return new TypeInfo(jdbcType == Types.DECIMAL ? DataType.DECIMALNTYPE : DataType.NUMERICNTYPE,
                        getDecimalSize((byte) p), p, s, null);
            }
            case Types.DATE:
                return new TypeInfo(DataType.DATENTYPE, 3);
            // All time types use scale 7 (units of 100 ns), so they have the largest lengths: 5, 8
            // and 10 bytes.
            case Types.TIME:
                return new TypeInfo(DataType.TIMENTYPE, timeLength(7), 0, 7, null);
            case Types.TIMESTAMP:
                return new TypeInfo(DataType.DATETIME2NTYPE, timeLength(7) + 3, 0, 7, null);
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return new TypeInfo(DataType.DATETIMEOFFSETNTYPE, timeLength(7) + 5, 0, 7, null);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // Precision is taken as the byte length. A value of 0 or over 8000 becomes `MAX`,
                // so 10000 gives varbinary(max) with PLP values.
                return new TypeInfo(DataType.BIGVARBINARYTYPE, precision > 0 && precision <= 8000 ? precision : MAX);
            default:
                // The length doubles because UTF-16 takes 2 bytes per character: precision 50
                // gives 100. A precision of 0 or over 4000 gives `MAX`.
                return new TypeInfo(DataType.NVARCHARTYPE, precision > 0 && precision <= 4000 ? 2 * precision : MAX, 0, 0,
                        collation);
        }
    }

    /**
     * Parses the T-SQL type of a parameter declaration ({@code int}, {@code nvarchar(4000)},
     * {@code nvarchar(max)}, {@code decimal(18,2)}, ...); a trailing default or OUTPUT is ignored.
     */
    public static TypeInfo parse(String decl) throws PacketRWException {
        // The type name is looked up only after the whole declaration has matched; t is non-null
        // only then, so the group calls below read a real match.
        Matcher m = DECL_P.matcher(decl);
        SqlDataType t = null;
        try {
            // An `IllegalArgumentException` from the name lookup is treated like a failed match,
            // so both give the same error message.
            t = m.matches() ? SqlDataType.fromName(m.group(1)) : null;
        } catch (IllegalArgumentException e) {
            t = null;
        }
        if (t == null) {
            throw new PacketRWException("Unsupported parameter type '%s'.", decl);
        }

        // Start from the type's own defaults, which stand when there is no argument in
        // parentheses, as with plain "int".
        int maxLength = t.getMaxLength().intValue();
        int precision = t.getPrecision().intValue();
        int scale = t.getScale().intValue();
        if (m.group(2) != null) {
            // "max" becomes -1, which `getTypeInfo` turns into `MAX`.
            int n = "max".equalsIgnoreCase(m.group(2)) ? -1 : Integer.parseInt(m.group(2));
            switch (t) {
                // For example, decimal(18,2) gives precision 18, scale 2 and length 9; decimal(10)
                // gets scale 0.
                case DECIMAL:
                case NUMERIC:
                    precision = n;
                    scale = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
                    maxLength = getDecimalSize((byte) precision);
                    break;
                // For these types the single argument is the scale. The byte length then comes
                // from `timeLength` inside `getTypeInfo`, so time(3) gets 4 bytes.
                case TIME:
                case DATETIME2:
                case DATETIMEOFFSET:
                    scale = n;
                    break;
                case NCHAR:
                case NVARCHAR:
                    // Characters become bytes: nvarchar(100) gives 200, and nvarchar(max) stays
                    // -1.
                    maxLength = n < 0 ? -1 : 2 * n;
                    break;
                case CHAR:
                case VARCHAR:
                    maxLength = n;
                    break;
                // Any other type keeps its defaults, even when an argument is written.
                default:
                    break;
            }
        }

        try {
            // Parameters are always treated as nullable, so numbers get the N types with a length
            // byte.
            return getTypeInfo(t.getSystemTypeID().intValue(), maxLength, precision, scale, true);
        } catch (EnumValueLookupException e) {
            throw new PacketRWException("Unsupported parameter type '%s': %s", decl, e.getMessage());
        }
    }

    public static TypeInfo read(PacketReader r) throws PacketRWException, IOException {
        DataType type;
        try {
            type = DataType.fromValue(r.readByte());
        } catch (EnumValueLookupException e) {
            throw new PacketRWException("Invalid TYPE_INFO: %s", e.getMessage());
        }

        // Starts from the constant's size. This stays for FIXED types, and for SCALED and XML
        // types, whose TYPE_INFO has no length.
        int length = type.size;
        int precision = 0;
        int scale = 0;
        Collation collation = null;
        switch (type.layout) {
            case FIXED:
                break;
            case BYTE_LEN:
                // One unsigned length byte; decimals then add precision and scale bytes.
                length = r.readByte();
                if (type.isDecimal()) {
                    precision = r.readByte();
                    scale = r.readByte();
                }
                break;
            case SCALED:
                // Date has no scale; time, datetime2 and datetimeoffset send one scale byte.
                if (type != DataType.DATENTYPE) {
                    scale = r.readByte();
                }
                break;
            case USHORT_LEN:
                length = r.readUShort();
                break;
            case LONG_LEN:
                length = r.readInt();
                break;
            case XML:
                // A nonzero schema-present byte is followed by the XML_INFO names: database,
                // owning schema and schema collection. They are read only to move past them.
                if (r.readByte() != 0) {
                    r.readBVarChar();
                    r.readBVarChar();
                    r.readUSVarChar();
                }
                break;
            // UDT layouts end up here.
            default:
                throw new PacketRWException("Unsupported data type %s.", type);
        }
        if (type.hasCollation()) {
            // A collation is a 4-byte int followed by a sort-id byte, 5 bytes in all.
            collation = new Collation(r.readInt(), r.readByte());
        }
        return new TypeInfo(type, length, precision, scale, collation);
    }

    /**
     * Writes TYPE_INFO in the same layout that `read` parses, except that XML and UDT types are
     * refused.
     */
    public void write(PacketWriter w) throws PacketRWException, IOException {
        w.writeByte(type.value);
        switch (type.layout) {
            case FIXED:
                break;
            case BYTE_LEN:
                w.writeByte(length);
                if (type.isDecimal()) {
                    w.writeByte(precision);
                    w.writeByte(scale);
                }
                break;
            case SCALED:
                if (type != DataType.DATENTYPE) {
                    w.writeByte(scale);
                }
                break;
            case USHORT_LEN:
                w.writeUShort(length);
                break;
            case LONG_LEN:
                w.writeInt(length);
                break;
            default:
                throw new PacketRWException("Writing data type %s is not supported.", type);
        }
        if (type.hasCollation()) {
            // The collation slot is always five bytes, so that the bytes after it stay where the
            // reader expects them.
            w.writeBytes(collation == null ? new byte[5] : collation.toByteArray());
        }
    }

    /** Reads a value of this type (TYPE_VARBYTE) as an RPC parameter carries it; SQL NULL gives null. */
    public SqlType readValue(PacketReader r) throws PacketRWException, IOException {
        byte[] b;
        switch (type.layout) {
            case FIXED:
                // NULLTYPE has no value bytes and reads as SQL NULL; every other fixed type reads
                // exactly its size, with no prefix.
                b = type == DataType.NULLTYPE ? null : r.readBytes(type.size);
                break;
            case BYTE_LEN:
            case SCALED: {
                // A length byte of 0 marks NULL; otherwise that many bytes follow. For example, an
                // int comes as 04 followed by 4 bytes.
                int n = r.readByte();
                b = n == 0 ? null : r.readBytes(n);
                break;
            }
            case USHORT_LEN:
                // (max) types send their values as PLP chunks instead of a USHORT length.
                if (length == MAX) {
                    b = readPlp(r);
                } else {
                    int n = r.readUShort();
                    // A length of 0xFFFF marks NULL for the non-max USHORT types.
                    b = n == 0xFFFF ? null : r.readBytes(n);
                }
                break;
            case LONG_LEN:
                // sql_variant is rejected before any value byte is consumed.
                if (type == DataType.SSVARIANTTYPE) {
                    throw new PacketRWException("Unsupported data type %s.", type);
                }
                int n = r.readInt();
                // A 4-byte length of -1 marks NULL here.
                b = n == -1 ? null : r.readBytes(n);
                break;
            case XML:
                b = readPlp(r);
                break;
            default:
                throw new PacketRWException("Unsupported data type %s.", type);
        }
        // Only non-NULL bytes reach `decode`, so `decode` never sees a null array.
        return b == null ? null : decode(b);
    }

    /**
     * After the 8-byte total length come chunks, each with a 4-byte length, ending with a chunk
     * length of 0. Apart from the NULL test, only the chunk lengths decide how much is read. For
     * example, a 6-byte value comes as total 6, chunk length 6, the 6 bytes, then 0.
     */
    private static byte[] readPlp(PacketReader r) throws PacketRWException, IOException {
        long total = r.readLong();
        if (total == PLP_NULL) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = r.readInt(); n != 0; n = r.readInt()) {
            out.write(r.readBytes(n));
        }
        return out.toByteArray();
    }

    private SqlType decode(byte[] b) throws PacketRWException {
        // All TDS numbers are little-endian. The relative gets below consume the buffer in order,
        // so the days are read before the time, and the high money half before the low.
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case INT1TYPE:
            case INT2TYPE:
            case INT4TYPE:
            case INT8TYPE:
            case INTNTYPE:
                // The byte count, not the type, chooses the class. One byte is unsigned, so 0xFF
                // gives tinyint 255, and an INTNTYPE of 4 bytes gives `SqlInt`.
                switch (b.length) {
                    case 1:
                        return new SqlTinyInt((short) (b[0] & 0xFF));
                    case 2:
                        return new SqlSmallInt(bb.getShort());
                    case 4:
                        return new SqlInt(bb.getInt());
                    case 8:
                        return new SqlBigInt(bb.getLong());
                    // Any other length falls through to the length error at the end.
                    default:
                        break;
                }
                break;
            case BITTYPE:
            case BITNTYPE:
                // Any nonzero byte counts as true.
                return new SqlBit(b[0] != 0);
            case FLT4TYPE:
            case FLT8TYPE:
            case FLTNTYPE:
                if (b.length == 4) {
                    return new SqlReal(bb.getFloat());
                } else if (b.length == 8) {
                    return new SqlFloat(bb.getDouble());
                }
                break;
            case MONEYTYPE:
            case MONEY4TYPE:
            case MONEYNTYPE:
                if (b.length == 4) {
                    // Money counts units of 1/10000. A 4-byte smallmoney of 12345 gives 1.2345.
                    return new SqlDecimal(BigDecimal.valueOf(bb.getInt(), 4));
                } else if (b.length == 8) {
                    // Eight-byte money sends its high 32 bits first. The low half is masked as
                    // unsigned, so high 0 and low 0xFFFFFFFF give 429496.7295.
                    return new SqlDecimal(BigDecimal.valueOf(((long) bb.getInt() << 32) | (bb.getInt() & 0xFFFFFFFFL), 4));
                }
                break;
            case DATETIM4TYPE:
            case DATETIMETYPE:
            case DATETIMNTYPE:
                // Smalldatetime has unsigned days since 1900-01-01 and then minutes, so days 1 and
                // minutes 90 give 1900-01-02 01:30. Datetime has signed days, then 1/300-second
                // ticks scaled to nanoseconds, so 300 ticks are exactly one second.
                if (b.length == 4) {
                    return new SqlDatetime(Timestamp.valueOf(
                            DATETIME_BASE.plusDays(bb.getShort() & 0xFFFF).plusMinutes(bb.getShort() & 0xFFFF)));
                } else if (b.length == 8) {
                    // the time of day counts 1/300 seconds
                    return new SqlDatetime(Timestamp.valueOf(
                            DATETIME_BASE.plusDays(bb.getInt()).plusNanos((bb.getInt() & 0xFFFFFFFFL) * 10_000_000L / 3)));
                }
                break;
            case DECIMALTYPE:
            case NUMERICTYPE:
            case DECIMALNTYPE:
            case NUMERICNTYPE: {
                // The first byte is the sign (0 for negative, anything else for positive). The
                // rest is a little-endian magnitude, which is reversed for `BigInteger`. With
                // scale 2, the bytes 01 39 30 00 00 give 0x3039 = 12345, which is 123.45.
                byte[] mag = new byte[b.length - 1];
                for (int i = 0; i < mag.length; i++) {
                    mag[i] = b[b.length - 1 - i];
                }
                BigInteger u = new BigInteger(1, mag);
                return new SqlDecimal(new BigDecimal(b[0] == 0 ? u.negate() : u, scale));
            }
            case GUIDTYPE:
                if (b.length == 16) {
                    // The first int and the two shorts are little-endian, read at absolute
                    // offsets. The last 8 bytes are read big-endian by a separate buffer with
                    // default byte order.
                    long msb = ((long) bb.getInt(0) << 32) | ((bb.getShort(4) & 0xFFFFL) << 16) | (bb.getShort(6) & 0xFFFFL);
                    return new SqlGuid(new UUID(msb, ByteBuffer.wrap(b, 8, 8).getLong()));
                }
                break;
            case DATENTYPE:
                // Three bytes of days since 0001-01-01.
                return new SqlTemporal(date(b, 0));
            case TIMENTYPE:
                // Every byte belongs to the time, which is counted in units set by this type's
                // scale.
                return new SqlTemporal(time(b, b.length));
            case DATETIME2NTYPE:
                // The time bytes come first; the last 3 bytes are the date.
                return new SqlTemporal(LocalDateTime.of(date(b, b.length - 3), time(b, b.length - 3)));
            case DATETIMEOFFSETNTYPE: {
                int n = b.length - 5;
                // The offset is a signed little-endian 16-bit count of minutes, so bytes C4 FF
                // give -60.
                int minutes = (short) ((b[n + 3] & 0xFF) | (b[n + 4] << 8));
                // The date and time on the wire are UTC and are shifted to the sent offset. For
                // example, 10:00 UTC with 60 minutes gives 11:00+01:00.
                return new SqlTemporal(LocalDateTime.of(date(b, n), time(b, n)).atOffset(ZoneOffset.UTC)
                        .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(minutes * 60)));
            }
            case NCHARTYPE:
            case NVARCHARTYPE:
            case NTEXTTYPE:
            case XMLTYPE:
                // The N types and xml are UTF-16LE.
                return new SqlString(new String(b, StandardCharsets.UTF_16LE));
            case CHARTYPE:
            case VARCHARTYPE:
            case BIGCHARTYPE:
            case BIGVARCHARTYPE:
            case TEXTTYPE:
                // Collated types use the collation's charset; types without a collation fall back
                // to CP1252.
                return new SqlString(new String(b, collation == null ? CP1252 : collation.getCharset()));
            default:
                // Binary, varbinary, image and any other type not listed come back as raw bytes.
                return new SqlBinary(b);
        }
        // Reached only from the branches above whose byte count fits none of their cases.
        throw new PacketRWException("Invalid length %d of a %s value.", b.length, type);
    }

    /**
     * Writes a value of this type (TYPE_VARBYTE) as a ROW or RETURNVALUE token carries it. The value is a
     * Boolean, Number, String, byte[], LocalDate, LocalTime, LocalDateTime or OffsetDateTime, or null.
     */
    public void writeValue(PacketWriter w, Object v) throws PacketRWException, IOException {
        // FIXED values have no prefix, so they cannot express NULL and null is refused.
        switch (type.layout) {
            case FIXED:
                if (v == null) {
                    throw new PacketRWException("NULL is not a value of %s.", type);
                }
                w.writeBytes(encode(v));
                break;
            case BYTE_LEN:
            case SCALED:
                if (v == null) {
                    // A length byte of 0 is the NULL marker that `readValue` expects.
                    w.writeByte(0);
                } else {
                    byte[] b = encode(v);
                    w.writeByte(b.length);
                    w.writeBytes(b);
                }
                break;
            case USHORT_LEN:
                // (max) types always use PLP, even for NULL.
                if (length == MAX) {
                    writePlp(w, v == null ? null : encode(v));
                } else if (v == null) {
                    w.writeUShort(0xFFFF);
                } else {
                    byte[] b = encode(v);
                    // 0xFFFF is reserved for NULL, so a value of 65535 bytes or more cannot be
                    // framed.
                    if (b.length >= 0xFFFF) {
                        throw new PacketRWException("A %s value of %d bytes is too long.", type, b.length);
                    }
                    w.writeUShort(b.length);
                    w.writeBytes(b);
                }
                break;
            // LONG_LEN, XML and UDT values cannot be written.
            default:
                throw new PacketRWException("Writing values of %s is not supported.", type);
        }
    }

    /**
     * Sends the whole value as one chunk: the total, the chunk length, the bytes, and then the 0
     * terminator. An empty value sends total 0 and only the terminator, since a chunk length of 0
     * would end the value.
     */
    private static void writePlp(PacketWriter w, byte[] b) throws IOException {
        if (b == null) {
            w.writeLong(PLP_NULL);
            return;
        }
        w.writeLong(b.length);
        if (b.length > 0) {
            w.writeInt(b.length);
            w.writeBytes(b);
        }
        w.writeInt(0);
    }

    private byte[] encode(Object v) throws PacketRWException {
        // The wire size: a fixed type's own size, otherwise this instance's length. For example,
        // an INTNTYPE of length 2 encodes 2 bytes.
        int n = type.layout == Layout.FIXED ? type.size : length;
        switch (type) {
            case INT1TYPE:
            case INT2TYPE:
            case INT4TYPE:
            case INT8TYPE:
            case INTNTYPE:
                // Any Number becomes a long, and only its n low little-endian bytes are kept. So
                // 300 written with n 1 gives the single byte 44.
                return Arrays.copyOf(le(8).putLong(((Number) v).longValue()).array(), n);
            case BITTYPE:
            case BITNTYPE:
                // Accepts a Boolean, or a Number that counts as true when nonzero.
                return new byte[] {(byte) ((v instanceof Boolean ? (Boolean) v : ((Number) v).intValue() != 0) ? 1 : 0)};
            case FLT4TYPE:
            case FLT8TYPE:
            case FLTNTYPE:
                // A length of 4 writes a float; any other length writes a double.
                return n == 4 ? le(4).putFloat(((Number) v).floatValue()).array()
                        : le(8).putDouble(((Number) v).doubleValue()).array();
            case DECIMALNTYPE:
            case NUMERICNTYPE: {
                // A value that is not a BigDecimal is parsed from its text, so Integer 5 becomes
                // 5. Rounding to the column's scale is HALF_UP, so 1.005 at scale 2 becomes 1.01.
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                BigInteger u = d.setScale(scale, RoundingMode.HALF_UP).unscaledValue();
                byte[] mag = u.abs().toByteArray();
                // The count comes from the bit length rather than from the array, because
                // `toByteArray` can add a leading zero sign byte. For 255 the array is [00, FF],
                // but only 1 byte is significant.
                int significant = (u.abs().bitLength() + 7) / 8;
                // After the sign byte, n-1 bytes are left for the magnitude; decimal(5,2) has
                // length 5 and so allows 4 bytes.
                if (significant > n - 1) {
                    throw new PacketRWException("Value %s does not fit decimal(%d, %d).", d, precision, scale);
                }
                byte[] b = new byte[n];
                // The sign byte is 1 for zero or positive values and 0 for negative ones, matching
                // `decode`.
                b[0] = (byte) (u.signum() < 0 ? 0 : 1);
                // The magnitude is written reversed, so it goes out little-endian, and the unused
                // high bytes stay zero. For example, 12345 gives 01 39 30 00 00.
                for (int i = 0; i < significant; i++) {
                    b[1 + i] = mag[mag.length - 1 - i];
                }
                return b;
            }
            case NCHARTYPE:
            case NVARCHARTYPE:
                // N types are sent as UTF-16LE from the value's text.
                return v.toString().getBytes(StandardCharsets.UTF_16LE);
            case BIGVARBINARYTYPE:
            case BIGBINARYTYPE:
                // The value must already be a byte array.
                return (byte[]) v;
            case DATENTYPE:
                return date((LocalDate) v);
            case TIMENTYPE:
                return time((LocalTime) v);
            case DATETIME2NTYPE: {
                LocalDateTime t = (LocalDateTime) v;
                // Same order as `decode`: the time, then 3 date bytes.
                return concat(time(t.toLocalTime()), date(t.toLocalDate()));
            }
            case DATETIMEOFFSETNTYPE: {
                OffsetDateTime o = (OffsetDateTime) v;
                // The date and time go out as UTC, followed by the offset in minutes,
                // little-endian. So 11:00+01:00 is sent as 10:00 with bytes 3C 00.
                LocalDateTime t = o.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                int minutes = o.getOffset().getTotalSeconds() / 60;
                return concat(time(t.toLocalTime()), date(t.toLocalDate()), new byte[] {(byte) minutes, (byte) (minutes >> 8)});
            }
            // Fixed-length decimal and money, datetime, GUID, the char types and the LONG_LEN
            // types have no encoding.
            default:
                throw new PacketRWException("Writing values of %s is not supported.", type);
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** The byte count of a time of the given scale: 3, 4 or 5. */
    private static int timeLength(int scale) {
        // Scale 0 to 2 gives 3 bytes, 3 to 4 gives 4 bytes, and anything higher gives 5 bytes.
        return scale <= 2 ? 3 : scale <= 4 ? 4 : 5;
    }

    /**
     * Nanoseconds per unit, 10^(9-scale): scale 7 gives 100 and scale 3 gives 1,000,000. A scale
     * of 9 or more gives 1.
     */
    private static long timeUnit(int scale) {
        long unit = 1L;
        for (int i = scale; i < 9; i++) {
            unit *= 10L;
        }
        return unit;
    }

    /** Days since 0001-01-01 in 3 bytes. */
    private static byte[] date(LocalDate d) {
        // The day count goes out little-endian in 3 bytes, so 0001-01-02 gives 01 00 00.
        long days = ChronoUnit.DAYS.between(DATE_BASE, d);
        return new byte[] {(byte) days, (byte) (days >> 8), (byte) (days >> 16)};
    }

    private static LocalDate date(byte[] b, int off) {
        // Reads 3 bytes at `off` as an unsigned little-endian day count.
        return DATE_BASE.plusDays((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16);
    }

    /** Units of 10^-scale seconds since midnight. */
    private byte[] time(LocalTime t) {
        // Division truncates to the unit. At scale 3, 12:00:00.1234567 becomes 43200123
        // milliseconds.
        long v = t.toNanoOfDay() / timeUnit(scale);
        // Keeps the low `timeLength(scale)` bytes of the little-endian count.
        return Arrays.copyOf(le(8).putLong(v).array(), timeLength(scale));
    }

    private LocalTime time(byte[] b, int len) {
        long v = 0L;
        // Reads bytes 0 to len-1 as one little-endian number. At scale 7, the bytes 80 96 98 00 00
        // are 10,000,000 units of 100 ns, which is one second.
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return LocalTime.ofNanoOfDay(v * timeUnit(scale));
    }

    @Override
    public String toString() {
        // The collation is left out of this text.
        return String.format("%s(length = %d, precision = %d, scale = %d)", type, length, precision, scale);
    }
}
