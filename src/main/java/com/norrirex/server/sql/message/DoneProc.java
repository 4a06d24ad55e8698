package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;

/** The DONE_PROC token: the end of a remote procedure call. */
public class DoneProc extends AbstractDone {

    public DoneProc(SqlSession session) {
        super(Token.DONE_PROC);
    }
}
