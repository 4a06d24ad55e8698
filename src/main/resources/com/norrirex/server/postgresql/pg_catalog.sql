-- The pg_catalog schema of a PostgreSQL session's metadata database (HSQLDB).
-- PgSession fills pg_database, pg_namespace, pg_class, pg_attribute and pg_settings with the
-- BI server's databases, schemas, tables and columns (object ids from 32768 on), and reads the
-- catalog's own tables back from the rows below (object ids under 32768, every atttypid a type
-- of PgType). The other tables are those the catalog queries of PostgreSQL clients join.
-- Statements end with a line GO.
CREATE SCHEMA pg_catalog
GO
CREATE TABLE pg_catalog.pg_database (
  oid INTEGER NOT NULL PRIMARY KEY,
  datname VARCHAR(511) NOT NULL
)
GO
-- nspdatabase: the database of the schema (not a PostgreSQL column)
CREATE TABLE pg_catalog.pg_namespace (
  oid INTEGER NOT NULL PRIMARY KEY,
  nspname VARCHAR(511) NOT NULL,
  nspdatabase INTEGER
)
GO
CREATE TABLE pg_catalog.pg_class (
  oid INTEGER NOT NULL PRIMARY KEY,
  relname VARCHAR(511) NOT NULL,
  relnamespace INTEGER NOT NULL,
  relkind CHAR(1) NOT NULL,
  relhasoids BOOLEAN DEFAULT FALSE NOT NULL,
  relhasrules BOOLEAN DEFAULT FALSE NOT NULL,
  relhassubclass BOOLEAN DEFAULT FALSE NOT NULL
)
GO
CREATE TABLE pg_catalog.pg_attribute (
  attrelid INTEGER NOT NULL,
  attname VARCHAR(511) NOT NULL,
  atttypid INTEGER NOT NULL,
  attlen SMALLINT NOT NULL,
  attnum SMALLINT NOT NULL,
  atttypmod INTEGER DEFAULT -1 NOT NULL,
  attnotnull BOOLEAN DEFAULT FALSE NOT NULL,
  atthasdef BOOLEAN DEFAULT FALSE NOT NULL,
  attidentity CHAR(1) DEFAULT '' NOT NULL,
  attisdropped BOOLEAN DEFAULT FALSE NOT NULL,
  PRIMARY KEY (attrelid, attnum)
)
GO
CREATE TABLE pg_catalog.pg_type (
  oid INTEGER NOT NULL PRIMARY KEY,
  typname VARCHAR(511) NOT NULL,
  typnamespace INTEGER NOT NULL,
  typlen SMALLINT NOT NULL,
  typtype CHAR(1) NOT NULL,
  typnotnull BOOLEAN DEFAULT FALSE NOT NULL,
  typbasetype INTEGER DEFAULT 0 NOT NULL,
  typtypmod INTEGER DEFAULT -1 NOT NULL
)
GO
CREATE TABLE pg_catalog.pg_attrdef (
  oid INTEGER NOT NULL PRIMARY KEY,
  adrelid INTEGER NOT NULL,
  adnum SMALLINT NOT NULL,
  adbin VARCHAR(8000)
)
GO
CREATE TABLE pg_catalog.pg_description (
  objoid INTEGER NOT NULL,
  classoid INTEGER NOT NULL,
  objsubid INTEGER NOT NULL,
  description VARCHAR(8000) NOT NULL
)
GO
-- indkey, conkey and confkey hold one column number: the session reads indkey[i] as indkey
CREATE TABLE pg_catalog.pg_index (
  indexrelid INTEGER NOT NULL PRIMARY KEY,
  indrelid INTEGER NOT NULL,
  indisunique BOOLEAN NOT NULL,
  indisprimary BOOLEAN NOT NULL,
  indkey SMALLINT
)
GO
CREATE TABLE pg_catalog.pg_constraint (
  oid INTEGER NOT NULL PRIMARY KEY,
  conname VARCHAR(511) NOT NULL,
  connamespace INTEGER NOT NULL,
  contype CHAR(1) NOT NULL,
  conrelid INTEGER NOT NULL,
  confrelid INTEGER NOT NULL,
  conkey SMALLINT,
  confkey SMALLINT
)
GO
CREATE TABLE pg_catalog.pg_settings (
  name VARCHAR(8000) NOT NULL,
  setting VARCHAR(8000)
)
GO
-- pg_get_expr(expression, relation): the text of a column default; clients call it unqualified
CREATE FUNCTION PUBLIC.pg_get_expr(expr VARCHAR(8000), relid INTEGER) RETURNS VARCHAR(8000)
  RETURN expr
GO
INSERT INTO pg_catalog.pg_namespace (oid, nspname) VALUES (11, 'pg_catalog')
GO
INSERT INTO pg_catalog.pg_type (oid, typname, typnamespace, typlen, typtype) VALUES
  (16, 'bool', 11, 1, 'b'),
  (18, 'char', 11, 1, 'b'),
  (19, 'name', 11, 511, 'b'),
  (20, 'int8', 11, 8, 'b'),
  (21, 'int2', 11, 2, 'b'),
  (22, 'int2vector', 11, -1, 'b'),
  (23, 'int4', 11, 4, 'b'),
  (24, 'regproc', 11, 4, 'b'),
  (25, 'text', 11, -1, 'b'),
  (26, 'oid', 11, 4, 'b'),
  (194, 'pg_node_tree', 11, -1, 'b'),
  (700, 'float4', 11, 4, 'b'),
  (701, 'float8', 11, 8, 'b'),
  (1005, '_int2', 11, -1, 'b'),
  (1042, 'bpchar', 11, -1, 'b'),
  (1043, 'varchar', 11, -1, 'b'),
  (1082, 'date', 11, 4, 'b'),
  (1083, 'time', 11, 8, 'b'),
  (1114, 'timestamp', 11, 8, 'b'),
  (1184, 'timestamptz', 11, 8, 'b'),
  (1700, 'numeric', 11, -1, 'b')
GO
INSERT INTO pg_catalog.pg_class (oid, relname, relnamespace, relkind) VALUES
  (1247, 'pg_type', 11, 'r'),
  (1249, 'pg_attribute', 11, 'r'),
  (1259, 'pg_class', 11, 'r'),
  (1262, 'pg_database', 11, 'r'),
  (2604, 'pg_attrdef', 11, 'r'),
  (2606, 'pg_constraint', 11, 'r'),
  (2609, 'pg_description', 11, 'r'),
  (2610, 'pg_index', 11, 'r'),
  (2615, 'pg_namespace', 11, 'r'),
  (12001, 'pg_settings', 11, 'v')
GO
INSERT INTO pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum, attnotnull) VALUES
  (1262, 'oid', 26, 4, 1, TRUE),
  (1262, 'datname', 19, 511, 2, TRUE),
  (2615, 'oid', 26, 4, 1, TRUE),
  (2615, 'nspname', 19, 511, 2, TRUE),
  (2615, 'nspdatabase', 26, 4, 3, FALSE),
  (1259, 'oid', 26, 4, 1, TRUE),
  (1259, 'relname', 19, 511, 2, TRUE),
  (1259, 'relnamespace', 26, 4, 3, TRUE),
  (1259, 'relkind', 18, 1, 4, TRUE),
  (1259, 'relhasoids', 16, 1, 5, TRUE),
  (1259, 'relhasrules', 16, 1, 6, TRUE),
  (1259, 'relhassubclass', 16, 1, 7, TRUE),
  (1249, 'attrelid', 26, 4, 1, TRUE),
  (1249, 'attname', 19, 511, 2, TRUE),
  (1249, 'atttypid', 26, 4, 3, TRUE),
  (1249, 'attlen', 21, 2, 4, TRUE),
  (1249, 'attnum', 21, 2, 5, TRUE),
  (1249, 'atttypmod', 23, 4, 6, TRUE),
  (1249, 'attnotnull', 16, 1, 7, TRUE),
  (1249, 'atthasdef', 16, 1, 8, TRUE),
  (1249, 'attidentity', 18, 1, 9, TRUE),
  (1249, 'attisdropped', 16, 1, 10, TRUE),
  (1247, 'oid', 26, 4, 1, TRUE),
  (1247, 'typname', 19, 511, 2, TRUE),
  (1247, 'typnamespace', 26, 4, 3, TRUE),
  (1247, 'typlen', 21, 2, 4, TRUE),
  (1247, 'typtype', 18, 1, 5, TRUE),
  (1247, 'typnotnull', 16, 1, 6, TRUE),
  (1247, 'typbasetype', 26, 4, 7, TRUE),
  (1247, 'typtypmod', 23, 4, 8, TRUE),
  (2604, 'oid', 26, 4, 1, TRUE),
  (2604, 'adrelid', 26, 4, 2, TRUE),
  (2604, 'adnum', 21, 2, 3, TRUE),
  (2604, 'adbin', 194, -1, 4, FALSE),
  (2609, 'objoid', 26, 4, 1, TRUE),
  (2609, 'classoid', 26, 4, 2, TRUE),
  (2609, 'objsubid', 23, 4, 3, TRUE),
  (2609, 'description', 25, -1, 4, TRUE),
  (2610, 'indexrelid', 26, 4, 1, TRUE),
  (2610, 'indrelid', 26, 4, 2, TRUE),
  (2610, 'indisunique', 16, 1, 3, TRUE),
  (2610, 'indisprimary', 16, 1, 4, TRUE),
  (2610, 'indkey', 22, -1, 5, FALSE),
  (2606, 'oid', 26, 4, 1, TRUE),
  (2606, 'conname', 19, 511, 2, TRUE),
  (2606, 'connamespace', 26, 4, 3, TRUE),
  (2606, 'contype', 18, 1, 4, TRUE),
  (2606, 'conrelid', 26, 4, 5, TRUE),
  (2606, 'confrelid', 26, 4, 6, TRUE),
  (2606, 'conkey', 1005, -1, 7, FALSE),
  (2606, 'confkey', 1005, -1, 8, FALSE),
  (12001, 'name', 25, -1, 1, TRUE),
  (12001, 'setting', 25, -1, 2, FALSE)
GO
