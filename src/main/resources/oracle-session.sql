-- Run by the Oracle stand-in (stubs/) on each connection it opens: the session's own tables,
-- which Oracle keeps as global temporary tables (see src/main/sql/fesa_schema.sql). Rows are
-- private to the transaction and gone at commit.
create local temporary table if not exists fesa_deployment_tmp (
  fecname            varchar2(60) not null,
  seqno              number(10),
  classname          varchar2(100) not null,
  version            number(10),
  deployment_option  varchar2(60),
  startup            varchar2(30)
) on commit delete rows transactional;
