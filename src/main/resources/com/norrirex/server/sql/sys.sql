-- The sys schema of the TDS session's metadata database: the catalog views the session fills with the
-- BI catalog (databases, schemas, objects, columns) and the system procedures SysProcedures answers.
-- sql_information.sql registers the views of both schemas in sys.system_objects and sys.system_columns.
create schema sys
GO
create table sys.databases (
    name varchar(128) not null,
    database_id integer not null primary key,
    create_date timestamp not null,
    service_broker_guid varchar(36),
    is_current_db integer default 0 not null)
GO
insert into sys.databases (name, database_id, create_date, is_current_db) values
    ('master', 1, current_timestamp, 0),
    ('tempdb', 2, current_timestamp, 0),
    ('model', 3, current_timestamp, 0),
    ('msdb', 4, current_timestamp, 0)
GO
create table sys.schemas (
    schema_id integer not null primary key,
    name varchar(128) not null)
GO
insert into sys.schemas (schema_id, name) values (1, 'dbo'), (2, 'guest'), (3, 'INFORMATION_SCHEMA'), (4, 'sys')
GO
create table sys.objects (
    object_id integer not null primary key,
    name varchar(128) not null,
    schema_id integer not null,
    type varchar(2) not null,
    type_desc varchar(60) not null,
    create_date timestamp not null,
    modify_date timestamp not null)
GO
create table sys.system_objects (
    object_id integer not null primary key,
    name varchar(128) not null,
    schema_id integer not null,
    type varchar(2) not null,
    type_desc varchar(60) not null,
    create_date timestamp not null,
    modify_date timestamp not null)
GO
create view sys.all_objects as
    select object_id, name, schema_id, type, type_desc, create_date, modify_date from sys.system_objects
    union all
    select object_id, name, schema_id, type, type_desc, create_date, modify_date from sys.objects
GO
create table sys.columns (
    object_id integer not null,
    name varchar(128) not null,
    column_id integer not null,
    system_type_id smallint not null,
    user_type_id integer not null,
    max_length smallint not null,
    precision smallint not null,
    scale smallint not null,
    collation_name varchar(128),
    is_nullable boolean not null,
    is_ansi_padded boolean not null,
    primary key (object_id, column_id))
GO
create table sys.system_columns (
    object_id integer not null,
    name varchar(128) not null,
    column_id integer not null,
    system_type_id smallint not null,
    user_type_id integer not null,
    max_length smallint not null,
    precision smallint not null,
    scale smallint not null,
    collation_name varchar(128),
    is_nullable boolean not null,
    is_ansi_padded boolean not null,
    primary key (object_id, column_id))
GO
create view sys.all_columns as
    select object_id, name, column_id, system_type_id, user_type_id, max_length, precision, scale, collation_name, is_nullable, is_ansi_padded from sys.system_columns
    union all
    select object_id, name, column_id, system_type_id, user_type_id, max_length, precision, scale, collation_name, is_nullable, is_ansi_padded from sys.columns
GO
create table sys.all_parameters (
    object_id integer not null,
    name varchar(128) not null,
    parameter_id integer not null,
    system_type_id smallint not null,
    user_type_id integer not null,
    max_length smallint not null,
    precision smallint not null,
    scale smallint not null,
    is_output boolean not null,
    is_cursor_ref boolean not null,
    is_readonly boolean not null,
    is_nullable boolean not null,
    primary key (object_id, parameter_id))
GO
create procedure sys.sp_tables(in table_name varchar(384), in table_owner varchar(384), in table_qualifier varchar(128), in table_type varchar(100), in fUsePattern boolean)
    language java reads sql data dynamic result sets 1
    external name 'CLASSPATH:com.norrirex.server.sql.SysProcedures.sp_tables'
GO
create procedure sys.sp_pkeys(in table_name varchar(128), in table_owner varchar(128), in table_qualifier varchar(128))
    language java reads sql data dynamic result sets 1
    external name 'CLASSPATH:com.norrirex.server.sql.SysProcedures.sp_pkeys'
GO
create procedure sys.sp_fkeys(in pktable_name varchar(128), in pktable_owner varchar(128), in pktable_qualifier varchar(128), in fktable_name varchar(128), in fktable_owner varchar(128), in fktable_qualifier varchar(128))
    language java reads sql data dynamic result sets 1
    external name 'CLASSPATH:com.norrirex.server.sql.SysProcedures.sp_fkeys'
GO
insert into sys.system_objects (object_id, name, schema_id, type, type_desc, create_date, modify_date) values
    (-1001, 'sp_tables', 4, 'P', 'SQL_STORED_PROCEDURE', current_timestamp, current_timestamp),
    (-1002, 'sp_pkeys', 4, 'P', 'SQL_STORED_PROCEDURE', current_timestamp, current_timestamp),
    (-1003, 'sp_fkeys', 4, 'P', 'SQL_STORED_PROCEDURE', current_timestamp, current_timestamp)
GO
-- system_type_id 231 nvarchar (user_type_id 256 sysname), 167 varchar, 104 bit; max_length in bytes
insert into sys.all_parameters (object_id, name, parameter_id, system_type_id, user_type_id, max_length, precision, scale, is_output, is_cursor_ref, is_readonly, is_nullable) values
    (-1001, '@table_name', 1, 231, 231, 768, 0, 0, false, false, false, true),
    (-1001, '@table_owner', 2, 231, 231, 768, 0, 0, false, false, false, true),
    (-1001, '@table_qualifier', 3, 231, 256, 256, 0, 0, false, false, false, true),
    (-1001, '@table_type', 4, 167, 167, 100, 0, 0, false, false, false, true),
    (-1001, '@fUsePattern', 5, 104, 104, 1, 1, 0, false, false, false, true),
    (-1002, '@table_name', 1, 231, 256, 256, 0, 0, false, false, false, true),
    (-1002, '@table_owner', 2, 231, 256, 256, 0, 0, false, false, false, true),
    (-1002, '@table_qualifier', 3, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@pktable_name', 1, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@pktable_owner', 2, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@pktable_qualifier', 3, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@fktable_name', 4, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@fktable_owner', 5, 231, 256, 256, 0, 0, false, false, false, true),
    (-1003, '@fktable_qualifier', 6, 231, 256, 256, 0, 0, false, false, false, true)
GO
