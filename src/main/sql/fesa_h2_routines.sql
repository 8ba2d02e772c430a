-- The routines of the FESA database as H2 Java aliases, for the Oracle stand-in (stubs/); in
-- production they are PL/SQL. Their work is done by cern.fesa.dms.dbms.FesaDBMSRoutines.
create schema fesa_util;
create alias fesa_util.get_global_device_name for 'cern.fesa.dms.dbms.FesaDBMSRoutines.getGlobalDeviceName';
create alias fesa_devices_sync_with_abc for 'cern.fesa.dms.dbms.FesaDBMSRoutines.devicesSyncWithAbc';
