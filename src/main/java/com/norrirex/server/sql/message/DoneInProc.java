package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;

/** The DONE_IN_PROC token: the end of a statement inside a remote procedure call. */
public class DoneInProc extends AbstractDone {

    public DoneInProc(SqlSession session) {
        super(Token.DONE_IN_PROC);
    }
}
