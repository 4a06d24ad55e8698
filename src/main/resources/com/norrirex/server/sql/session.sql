-- The SESSION schema of the TDS session's metadata database: the one-row table DUAL. Character literals
-- are VARCHAR, so that a CASE of literals (SysProcedures, the catalog views) gives unpadded text.
set database sql character literal false
GO
create schema session
GO
create table session.dual (dummy varchar(1) not null)
GO
insert into session.dual (dummy) values ('X')
GO
