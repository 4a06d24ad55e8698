-- The pg_information schema of a PostgreSQL session's metadata database (HSQLDB), which stands
-- in for information_schema (HSQLDB owns INFORMATION_SCHEMA; queries on information_schema are
-- sent here). Its views read the pg_catalog tables, so the BI server's objects show in them.
-- The rows at the end describe the views in pg_catalog, with the information_schema domains as
-- their column types. Statements end with a line GO.
CREATE SCHEMA pg_information
GO
CREATE VIEW pg_information.schemata (catalog_name, schema_name) AS
  SELECT d.datname, n.nspname
  FROM pg_catalog.pg_namespace n
  LEFT JOIN pg_catalog.pg_database d ON d.oid = n.nspdatabase
GO
CREATE VIEW pg_information.tables (table_catalog, table_schema, table_name, table_type) AS
  SELECT d.datname, n.nspname, c.relname, CASE c.relkind WHEN 'v' THEN 'VIEW' ELSE 'BASE TABLE' END
  FROM pg_catalog.pg_class c
  JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
  LEFT JOIN pg_catalog.pg_database d ON d.oid = n.nspdatabase
GO
CREATE VIEW pg_information.columns (table_catalog, table_schema, table_name, column_name, ordinal_position,
    is_nullable, data_type) AS
  SELECT d.datname, n.nspname, c.relname, a.attname, a.attnum,
    CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END,
    CASE t.typname
      WHEN 'bool' THEN 'boolean'
      WHEN 'int2' THEN 'smallint'
      WHEN 'int4' THEN 'integer'
      WHEN 'int8' THEN 'bigint'
      WHEN 'float4' THEN 'real'
      WHEN 'float8' THEN 'double precision'
      WHEN 'bpchar' THEN 'character'
      WHEN 'varchar' THEN 'character varying'
      WHEN 'time' THEN 'time without time zone'
      WHEN 'timestamp' THEN 'timestamp without time zone'
      WHEN 'timestamptz' THEN 'timestamp with time zone'
      ELSE t.typname END
  FROM pg_catalog.pg_attribute a
  JOIN pg_catalog.pg_class c ON c.oid = a.attrelid
  JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
  JOIN pg_catalog.pg_type t ON t.oid = a.atttypid
  LEFT JOIN pg_catalog.pg_database d ON d.oid = n.nspdatabase
  WHERE a.attnum > 0 AND NOT a.attisdropped
GO
INSERT INTO pg_catalog.pg_namespace (oid, nspname) VALUES (12000, 'pg_information')
GO
INSERT INTO pg_catalog.pg_type (oid, typname, typnamespace, typlen, typtype, typbasetype, typtypmod) VALUES
  (12661, 'cardinal_number', 12000, 4, 'd', 23, -1),
  (12663, 'character_data', 12000, -1, 'd', 1043, -1),
  (12664, 'sql_identifier', 12000, -1, 'd', 1043, -1),
  (12668, 'time_stamp', 12000, 8, 'd', 1184, -1),
  (12669, 'yes_or_no', 12000, -1, 'd', 1043, 7)
GO
INSERT INTO pg_catalog.pg_class (oid, relname, relnamespace, relkind) VALUES
  (12002, 'schemata', 12000, 'v'),
  (12003, 'tables', 12000, 'v'),
  (12004, 'columns', 12000, 'v')
GO
INSERT INTO pg_catalog.pg_attribute (attrelid, attname, atttypid, attlen, attnum) VALUES
  (12002, 'catalog_name', 12664, -1, 1),
  (12002, 'schema_name', 12664, -1, 2),
  (12003, 'table_catalog', 12664, -1, 1),
  (12003, 'table_schema', 12664, -1, 2),
  (12003, 'table_name', 12664, -1, 3),
  (12003, 'table_type', 12663, -1, 4),
  (12004, 'table_catalog', 12664, -1, 1),
  (12004, 'table_schema', 12664, -1, 2),
  (12004, 'table_name', 12664, -1, 3),
  (12004, 'column_name', 12664, -1, 4),
  (12004, 'ordinal_position', 12661, 4, 5),
  (12004, 'is_nullable', 12669, -1, 6),
  (12004, 'data_type', 12663, -1, 7)
GO
