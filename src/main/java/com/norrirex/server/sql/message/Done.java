package com.norrirex.server.sql.message;

import com.norrirex.server.sql.SqlSession;

/** The DONE token: the end of a statement of a batch. */
public class Done extends AbstractDone {

    public Done(SqlSession session) {
        super(Token.DONE);
    }
}
