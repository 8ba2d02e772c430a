-- The FESA database: tables, keys, views and sequence that the tools read and write.
-- Plain DDL that Oracle reads, and H2 too in its Oracle mode (the stand-in of stubs/).
-- Oracle only: the session table fesa_deployment_tmp is a global temporary table,
--   create global temporary table fesa_deployment_tmp (...same columns as fesa_deployment...)
--   on commit delete rows;
-- under H2 the stand-in creates it for each connection (src/main/resources/oracle-session.sql).
-- The routines fesa_util.get_global_device_name and fesa_devices_sync_with_abc are PL/SQL in
-- production; under H2 they are Java aliases (fesa_h2_routines.sql).

-- Filled by other systems; the tools only read them.
create table computers (
  compname        varchar2(60) primary key,
  comptype        varchar2(20),
  plsmachine      varchar2(60),
  directory       varchar2(200),
  tgm_network_id  number(10)
);

create table tgm_networks (
  tgm_network_id    number(10) primary key,
  tgm_network_name  varchar2(60)
);

create table fesa_superuser (
  login_name  varchar2(60) primary key
);

create table fesa_ieplc (
  classname   varchar2(100),
  dataname    varchar2(100),
  seqnum      number(10),
  dataformat  varchar2(60),
  datadim     number(10),
  datatype    varchar2(60)
);

-- Reached in production over the database link UNICOS_AT_EDMSDB.
create table plc_generation_log (
  id                 number(10) primary key,
  plc_name           varchar2(60),
  address            varchar2(60),
  fec_name           varchar2(60),
  manufacturer       varchar2(60),
  type               varchar2(60),
  model              varchar2(60),
  protocol           varchar2(60),
  e_mail             varchar2(100),
  generated_classes  varchar2(400),
  generation_date    date,
  fc                 varchar2(60),
  used_memory        number(10)
);

create sequence device_id_seq;

create table devices (
  device_id             number(10) primary key,
  devicename            varchar2(100) not null unique,
  fecname               varchar2(60),
  servername            varchar2(100),
  classname             varchar2(100),
  install_classversion  number(10),
  accelerator           varchar2(60),
  timing_domain         varchar2(60),
  description           varchar2(400),
  gm_mbno               number(10)
);

-- TestBatchUpdates' table.
create table t1 (
  x  varchar2(30)
);

-- Designs.
create table deviceclasses (
  classname  varchar2(100) primary key
);

create table classversions (
  classname          varchar2(100) not null references deviceclasses (classname),
  version            number(10) not null,
  class_type         varchar2(30),
  description        varchar2(4000),
  framework_version  varchar2(30),
  primary key (classname, version)
);

create table fesa_metamodel (
  classname  varchar2(100) not null,
  version    number(10) not null,
  content    clob,
  primary key (classname, version)
);

create table fesa_role (
  classname    varchar2(100) not null,
  version      number(10) not null,
  login_name   varchar2(60),
  role         varchar2(30),
  access_type  varchar2(30),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_data_type (
  classname             varchar2(100) not null,
  version               number(10) not null,
  data_type_name        varchar2(100),
  underlying_fesa_type  varchar2(60),
  value_data_type       varchar2(60),
  value                 varchar2(400),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_data_type_enum (
  classname       varchar2(100) not null,
  version         number(10) not null,
  data_type_name  varchar2(100),
  enum_symbol     varchar2(100),
  enum_value      varchar2(60),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_custom_event_source (
  classname                 varchar2(100) not null,
  version                   number(10) not null,
  custom_event_source_name  varchar2(100),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_logical_event_or_group (
  classname                 varchar2(100) not null,
  version                   number(10) not null,
  name                      varchar2(100),
  is_group                  varchar2(3),
  type                      varchar2(60),
  custom_event_source_name  varchar2(100),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_field (
  classname               varchar2(100) not null,
  version                 number(10) not null,
  field_scope             varchar2(30),
  field_type              varchar2(30),
  field_name              varchar2(100),
  multiplexing_criterion  varchar2(60),
  persistency             varchar2(30),
  fesa_io_type            varchar2(30),
  primitive_data_type     varchar2(60),
  custom_data_type        varchar2(100),
  logical_event_group     varchar2(100),
  const_dim1              varchar2(100),
  const_dim2              varchar2(100),
  literal_dim1            number(10),
  literal_dim2            number(10),
  default_value           varchar2(4000),
  description             varchar2(4000),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_property (
  classname         varchar2(100) not null,
  version           number(10) not null,
  property_name     varchar2(100),
  property_order    number(10),
  property_scope    varchar2(30),
  property_type     varchar2(60),
  property_subtype  varchar2(60),
  is_readable       varchar2(3),
  is_writable       varchar2(3),
  is_alarm          varchar2(3),
  description       varchar2(4000),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_io_item (
  classname               varchar2(100) not null,
  version                 number(10) not null,
  property_name           varchar2(100),
  io_item_name            varchar2(100),
  io_item_class           varchar2(60),
  io_item_order           number(10),
  multiplexing_criterion  varchar2(60),
  field_name              varchar2(100),
  fesa_io_type            varchar2(30),
  primitive_data_type     varchar2(60),
  custom_data_type        varchar2(100),
  const_dim1              varchar2(100),
  const_dim2              varchar2(100),
  literal_dim1            number(10),
  literal_dim2            number(10),
  min_value               varchar2(100),
  max_value               varchar2(100),
  min_field               varchar2(100),
  max_field               varchar2(100),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_property_action (
  classname               varchar2(100) not null,
  version                 number(10) not null,
  property_name           varchar2(100),
  get_set_type            varchar2(30),
  is_default              varchar2(3),
  server_action_name_ref  varchar2(100),
  partial_setting         varchar2(30),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create table fesa_timing_domain (
  classname             varchar2(100) not null,
  version               number(10) not null,
  timing_domain_name    varchar2(60),
  timing_domain_order   number(10),
  foreign key (classname, version) references classversions (classname, version) on delete cascade
);

create view fesa_classversions as
  select classname, version from classversions;

create view fesa_deviceclasses as
  select classname from deviceclasses;

create view fesa_role_v as
  select classname, version, login_name, role, access_type from fesa_role;

-- Cycle spaces.
create table fesa_cycle_space (
  timing_domain_name      varchar2(60),
  multiplexing_criterion  varchar2(60),
  context_slot_name       varchar2(60),
  context_slot_number     number(10)
);

-- Deployments: a FEC runs one version of each class deployed on it.
create table fesa_deployment (
  fecname            varchar2(60) not null,
  seqno              number(10),
  classname          varchar2(100) not null,
  version            number(10),
  deployment_option  varchar2(60),
  startup            varchar2(30),
  primary key (fecname, classname)
);

-- Instantiation units: a unit needs its class deployed on its FEC.
create table fesa_instantiation (
  fecname    varchar2(60) not null,
  classname  varchar2(100) not null,
  version    number(10) not null,
  content    clob,
  primary key (fecname, classname, version),
  unique (fecname, classname),
  foreign key (fecname, classname) references fesa_deployment (fecname, classname)
);

-- The rows shredded from a unit hang on its stored document: deleting it deletes them.
create table fesa_instantiation_unit (
  fecname    varchar2(60) not null,
  classname  varchar2(100) not null,
  version    number(10) not null,
  primary key (fecname, classname, version),
  foreign key (fecname, classname, version)
    references fesa_instantiation (fecname, classname, version) on delete cascade
);

create table fesa_timing_mapping (
  fecname                      varchar2(60) not null,
  classname                    varchar2(100) not null,
  version                      number(10) not null,
  seqno                        number(10),
  logical_event_or_group_name  varchar2(100),
  timing_type                  varchar2(30),
  timing_code                  number(10),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create table fesa_device (
  fecname             varchar2(60) not null,
  classname           varchar2(100) not null,
  version             number(10) not null,
  device_name         varchar2(100),
  field_scope         varchar2(30),
  accelerator_name    varchar2(60),
  timing_domain_name  varchar2(60),
  is_mux              varchar2(3),
  description         varchar2(400),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create table fesa_device_field (
  fecname            varchar2(60) not null,
  classname          varchar2(100) not null,
  version            number(10) not null,
  device_name        varchar2(100),
  context_slot_name  varchar2(60),
  field_name         varchar2(100),
  field_value        varchar2(4000),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create table fesa_device_hw_address (
  fecname      varchar2(60) not null,
  classname    varchar2(100) not null,
  version      number(10) not null,
  device_name  varchar2(100),
  seqno        number(10),
  type         varchar2(60),
  lun          number(10),
  channel      number(10),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create table fesa_device_interrupt_field (
  fecname           varchar2(60) not null,
  classname         varchar2(100) not null,
  version           number(10) not null,
  device_name       varchar2(100),
  field_name        varchar2(100),
  timing_type       varchar2(30),
  timing_code       number(10),
  simul_event_name  varchar2(100),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create table fesa_device_alarm (
  fecname              varchar2(60) not null,
  classname            varchar2(100) not null,
  version              number(10) not null,
  device_name          varchar2(100),
  alarm_property_name  varchar2(100),
  priority             number(10),
  foreign key (fecname, classname, version)
    references fesa_instantiation_unit (fecname, classname, version) on delete cascade
);

create view fesa_device_instance as
  select fecname, classname, version, device_name, field_name, field_value
    from fesa_device_field;

-- Each alarm of a device, with each fault field its alarm property refers to and each context
-- slot of the device's timing domain for that field's multiplexing criterion. Choice: fault_code
-- numbers a device's rows 1, 2, ... in alarm property, field and slot order.
create view fesa_alarm_def as
  select a.device_name, a.classname, a.version, a.alarm_property_name,
         i.field_name as fault_field_name, d.timing_domain_name, d.accelerator_name,
         f.multiplexing_criterion, c.context_slot_name,
         row_number() over (partition by a.fecname, a.classname, a.version, a.device_name
                            order by a.alarm_property_name, i.io_item_order,
                                     c.context_slot_number) as fault_code
    from fesa_device_alarm a
    join fesa_device d
      on d.fecname = a.fecname and d.classname = a.classname and d.version = a.version
     and d.device_name = a.device_name
    join fesa_io_item i
      on i.classname = a.classname and i.version = a.version
     and i.property_name = a.alarm_property_name and i.io_item_class = 'fault-field-ref-item'
    join fesa_field f
      on f.classname = i.classname and f.version = i.version and f.field_name = i.field_name
    left join fesa_cycle_space c
      on c.timing_domain_name = d.timing_domain_name
     and c.multiplexing_criterion = f.multiplexing_criterion;
