/*
 * Builds the DONE, DONEPROC and DONEINPROC tokens of a response. createInstance picks the subclass
 * from the token, the setters fill in status, command and row count, and write emits 13 bytes: the
 * token byte, two USHORTs and an 8-byte count. Fields left unset go out as zero, so a caller only
 * sets what the reply needs.
 */
package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;
import com.norrirex.server.sql.lang.GenULongLong;
import com.norrirex.server.sql.lang.PacketDataWriter;
import com.norrirex.server.sql.lang.PacketWriter;

import java.io.IOException;

/**
 * DONE, DONEPROC and DONEINPROC: the token, USHORT Status (MORE 0x01, ERROR 0x02, INXACT 0x04, COUNT 0x10,
 * ATTN 0x20, SRVERROR 0x100), USHORT CurCmd and ULONGLONG DoneRowCount.
 */
public abstract class AbstractDone implements PacketDataWriter {

    /** The command a DONE token ends. */
    public enum Command {
        SET(0x00B9),
        SELECT(0x00C1),
        SP(0x00E0);

        private final int value;

        Command(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Fixed per subclass; it is the only thing Done, DoneProc and DoneInProc differ in.
     */
    private final Token token;
    private short statusFlag;
    private Command curCmd;
    private GenULongLong rowCount;

    protected AbstractDone(Token token) {
        this.token = token;
    }

    /**
     * Any token other than the three DONE kinds is rejected with IllegalArgumentException rather
     * than mapped to a default.
     */
    public static AbstractDone createInstance(SqlSession session, Token token) {
        switch (token) {
            case DONE:
                return new Done(session);
            case DONE_PROC:
                return new DoneProc(session);
            case DONE_IN_PROC:
                return new DoneInProc(session);
            default:
                throw new IllegalArgumentException(String.format("%s is not a DONE token.", token));
        }
    }

    public void setStatusFlag(short statusFlag) {
        this.statusFlag = statusFlag;
    }

    public void setCurCmd(Command curCmd) {
        this.curCmd = curCmd;
    }

    public void setRowCount(GenULongLong rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public void write(PacketWriter w) throws IOException {
        w.writeByte(token.getValue());
        w.writeUShort(statusFlag);
        // A null command or row count is sent as 0, so a DONE without the COUNT bit can leave both
        // unset.
        w.writeUShort(curCmd == null ? 0 : curCmd.getValue());
        w.writeLong(rowCount == null ? 0L : rowCount.longValue());
    }

    @Override
    public String toString() {
        return String.format("%s{status = 0x%04X, curCmd = %s, rowCount = %s}",
                getClass().getSimpleName(), statusFlag, curCmd, rowCount);
    }
}
