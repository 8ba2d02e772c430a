-- Rows of the tables that other systems fill, for the tests and the README's examples.
insert into fesa_superuser values ('zoe');
insert into fesa_superuser values ('adam');
insert into tgm_networks values (1, 'CTN');
insert into computers values ('cfv-test-01', 'DSC', 'CPS', '/dsc/cfv-test-01', 1);
insert into computers values ('cfv-test-02', 'DSC', 'SPS', '/dsc/cfv-test-02', null);
insert into computers values ('cs-gw-01', 'GW', null, null, null);
insert into devices (device_id, devicename, fecname, classname, gm_mbno) values (device_id_seq.nextval, 'PTV1', 'cfv-test-01', 'PTIM-V', 17);
insert into fesa_ieplc values ('PLCX ', ' temp ', 1, 'float', 1, 'ana');
insert into fesa_ieplc values ('PLCX', 'level', 2, 'int', 2, 'dig');
insert into plc_generation_log values (1, 'plc1', 'plc1.example', 'cfv-test-01', 'siemens', 's7', '300', 'tcp', 'a@b.c', 'ClassA', DATE '2024-01-01', 'fc1', 100);
insert into plc_generation_log values (2, 'plc1', 'plc1.example', 'cfv-test-01', 'siemens', 's7', '300', 'tcp', 'a@b.c', 'ClassA', DATE '2024-02-01', 'fc1', 120);
insert into plc_generation_log values (3, 'plc2', 'plc2.example', 'cfv-test-01', 'schneider', 'm', '340', 'modbus', 'x@y.z', 'ClassC', DATE '2024-03-01', 'fc2', 50);
insert into computers values ('psdsc05', 'DSC', 'CPS', '/dsc/psdsc05', 1);
