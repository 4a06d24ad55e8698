-- The SESSION schema of a PostgreSQL session's metadata database (HSQLDB).
-- It holds the connection's own temporary tables only: PgSession declares the one-row table
-- SESSION.DUAL itself before it loads this script.
-- Character literals are VARCHAR, as PostgreSQL's text literals are, so that a CASE of literals
-- in a client's catalog query or in a pg_information view gives unpadded text.
-- Statements end with a line GO.
SET DATABASE SQL CHARACTER LITERAL FALSE
GO
