-- The SQL_INFORMATION schema of the TDS session's metadata database: INFORMATION_SCHEMA of SQL Server
-- (the session renames it, as HSQLDB keeps that name for itself), over the BI catalog in sys.
create schema SQL_INFORMATION
GO
create view SQL_INFORMATION.SCHEMATA as
    select cast('{@CURRENT_DATABASE}' as varchar(128)) as CATALOG_NAME, s.name as SCHEMA_NAME, cast('dbo' as varchar(128)) as SCHEMA_OWNER
    from sys.schemas as s
GO
create view SQL_INFORMATION.TABLES as
    select cast('{@CURRENT_DATABASE}' as varchar(128)) as TABLE_CATALOG, s.name as TABLE_SCHEMA, o.name as TABLE_NAME,
        cast(case o.type when 'V' then 'VIEW' else 'BASE TABLE' end as varchar(10)) as TABLE_TYPE
    from sys.objects as o
        join sys.schemas as s on (o.schema_id = s.schema_id)
GO
create view SQL_INFORMATION.COLUMNS as
    select cast('{@CURRENT_DATABASE}' as varchar(128)) as TABLE_CATALOG, s.name as TABLE_SCHEMA, o.name as TABLE_NAME,
        c.name as COLUMN_NAME, c.column_id as ORDINAL_POSITION,
        cast(case when c.is_nullable then 'YES' else 'NO' end as varchar(3)) as IS_NULLABLE,
        cast(case c.system_type_id
            when 104 then 'bit' when 48 then 'tinyint' when 52 then 'smallint' when 56 then 'int' when 127 then 'bigint'
            when 59 then 'real' when 62 then 'float' when 106 then 'decimal' when 108 then 'numeric'
            when 60 then 'money' when 122 then 'smallmoney' when 175 then 'char' when 167 then 'varchar' when 35 then 'text'
            when 239 then 'nchar' when 231 then 'nvarchar' when 99 then 'ntext' when 40 then 'date' when 41 then 'time'
            when 42 then 'datetime2' when 61 then 'datetime' when 58 then 'smalldatetime' when 43 then 'datetimeoffset'
            when 36 then 'uniqueidentifier' end as varchar(128)) as DATA_TYPE,
        case when c.system_type_id in (175, 167) then c.max_length when c.system_type_id in (239, 231) then c.max_length / 2 end as CHARACTER_MAXIMUM_LENGTH,
        case when c.system_type_id in (48, 52, 56, 127, 59, 62, 106, 108, 60, 122) then c.precision end as NUMERIC_PRECISION,
        case when c.system_type_id in (48, 52, 56, 127, 106, 108, 60, 122) then c.scale end as NUMERIC_SCALE,
        c.collation_name as COLLATION_NAME
    from sys.columns as c
        join sys.objects as o on (c.object_id = o.object_id)
        join sys.schemas as s on (o.schema_id = s.schema_id)
GO
-- The views of sys and SQL_INFORMATION describe themselves in sys.system_objects and sys.system_columns
-- as system tables, with the SQL Server types of their columns.
insert into sys.system_objects (object_id, name, schema_id, type, type_desc, create_date, modify_date)
    select -rownum(), case t.table_schema when 'SYS' then lower(t.table_name) else t.table_name end,
        case t.table_schema when 'SYS' then 4 else 3 end, 'S', 'SYSTEM_TABLE', current_timestamp, current_timestamp
    from information_schema.tables as t
    where t.table_schema in ('SYS', 'SQL_INFORMATION')
GO
insert into sys.system_columns (object_id, name, column_id, system_type_id, user_type_id, max_length, precision, scale, collation_name, is_nullable, is_ansi_padded)
    select o.object_id, case c.table_schema when 'SYS' then lower(c.column_name) else c.column_name end, c.ordinal_position,
        case c.data_type when 'INTEGER' then 56 when 'SMALLINT' then 52 when 'BIGINT' then 127 when 'BOOLEAN' then 104 when 'TIMESTAMP' then 61 else 231 end,
        case c.data_type when 'INTEGER' then 56 when 'SMALLINT' then 52 when 'BIGINT' then 127 when 'BOOLEAN' then 104 when 'TIMESTAMP' then 61 else 231 end,
        case c.data_type when 'INTEGER' then 4 when 'SMALLINT' then 2 when 'BIGINT' then 8 when 'BOOLEAN' then 1 when 'TIMESTAMP' then 8 else 2 * coalesce(c.character_maximum_length, 4000) end,
        case c.data_type when 'INTEGER' then 10 when 'SMALLINT' then 5 when 'BIGINT' then 19 when 'BOOLEAN' then 1 when 'TIMESTAMP' then 23 else 0 end,
        case c.data_type when 'TIMESTAMP' then 3 else 0 end,
        case when c.data_type in ('INTEGER', 'SMALLINT', 'BIGINT', 'BOOLEAN', 'TIMESTAMP') then null else 'SQL_Latin1_General_CP1_CI_AS' end,
        c.is_nullable = 'YES', false
    from information_schema.columns as c
        join sys.system_objects as o on (o.name = c.table_name and o.schema_id = case c.table_schema when 'SYS' then 4 else 3 end)
    where c.table_schema in ('SYS', 'SQL_INFORMATION')
GO
