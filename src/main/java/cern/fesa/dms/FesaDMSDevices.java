/*
 * Static JDBC helpers over the devices table and the fesa_util database package.
 * checkClashingDevices and getGlobalDeviceName open and close their own connection. getDeviceInfo,
 * delete, insert and syncDevices run on a connection from the caller and leave commit, rollback
 * and closing to it. Each SQLException is rethrown as FesaDMSException carrying only its message,
 * except the duplicate-key case in insert. FEC names are lower-cased in SQL on both insert and
 * delete, so rows written by one are found by the other.
 */
package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public class FesaDMSDevices {

    /**
     * Throws if any of the given names already exist as devices; the message lists each clashing
     * name on its own line.
     */
    static void checkClashingDevices(String[] deviceNames)
            throws FesaDMSException {
        OraclePreparedStatement pstmt = null;
        Connection conn = null;

        try {

            conn =
                FesaDBMSToolkit.getConnection();
            OracleConnection oc =
                FesaDBMSToolkit.getOracleConnection(conn);

            // All names are bound as one Oracle collection of type TEXT_TABLE_TYPE, so a single
            // query checks the whole list. The descriptor needs the underlying OracleConnection
            // rather than the generic one.
            ARRAY varNames =
                new ARRAY(ArrayDescriptor.createDescriptor("TEXT_TABLE_TYPE",
                                                           oc), oc,
                          deviceNames);

            String query =
                "select * from table( cast( fesa_util.find_devices(?) as text_table_type)) v";

            pstmt =
(OraclePreparedStatement)oc.prepareStatement(query);
            pstmt.setARRAY(1, varNames);

            ResultSet rset = pstmt.executeQuery();
            StringBuffer result = new StringBuffer();
            while (rset.next()) {
                // Each returned row is a clashing name prefixed with a newline, so two clashes A
                // and B give a message ending in ":\nA\nB". An empty buffer means there is no
                // clash.
                result.append("\n" + rset.getString(1));
            }

            if (result.length() > 0)
                throw new FesaDMSException("The names of the devices you are trying to save clash with the existing instances:"+result.toString());
            
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    static FesaDMSDeviceInfo getDeviceInfo(Connection conn, String deviceName)
        throws FesaDMSException {

        PreparedStatement pstmt = null;
        String className = null;
        int classVersion = -1;
        String fecName = null;
        FesaDMSDeviceInfo info = null;

        try {
            String query =
                "select classname, install_classversion, fecname from devices " +
                "where devicename = ? ";
        
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, deviceName);
        
            ResultSet rset = pstmt.executeQuery();
            // Only the first matching row is read; when no device has that name the method returns
            // null and the -1 version is never used.
            if (rset.next()) {
                className = rset.getString(1);
                classVersion = rset.getInt(2);
                fecName = rset.getString(3);
                info =
                    new FesaDMSDeviceInfo(className, classVersion,
                                                    fecName);
            }
            return info;
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    public static String getGlobalDeviceName(String className, 
                                             String fecName) 
        throws FesaDMSException {

        CallableStatement pstmt = null;
        Connection conn = null;

        try {
            conn = FesaDBMSToolkit.getConnection();
            String query = "{ ? = call fesa_util.get_global_device_name (?, ?) }";
        
            pstmt = conn.prepareCall(query);
            // Slot 1 is the function's VARCHAR return value, read after execution; slots 2 and 3
            // are its class and FEC arguments.
            pstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
            pstmt.setString(2, className);
            pstmt.setString(3, fecName);

            pstmt.executeUpdate();
        
            return pstmt.getString(1);
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
            FesaDBMSToolkit.closeConnection(conn);
        }
    }
    
    static void delete(Connection conn, String fecName, String className)
            throws FesaDMSException {

        PreparedStatement pstmt = null;

        try {
            // Removes only rows of that FEC and class whose class is also listed in
            // fesa_deviceclasses. The FEC name is lower-cased the same way insert stores it, while
            // the class name must match exactly.
            String query =
                "delete from devices d where d.fecname = lower(?) and d.classname = ? " +
                "and exists (select 'x' from fesa_deviceclasses c where c.classname = d.classname)";
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, fecName);
            pstmt.setString(2, className);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
        
    }

    static boolean insert(Connection conn, String deviceName, String fecName,
                          String serverName, String className,
                          int classVersion, String accelerator,
                          String timingDomain, String description)
            throws FesaDMSException {

        PreparedStatement pstmt = null;

        try {
            // device_id comes from device_id_seq, and the FEC name is lower-cased to match delete.
            String query =
                "insert into devices (device_id, devicename, fecname, servername, " +
                "classname, install_classversion, accelerator, timing_domain, description) " +
                "values (device_id_seq.nextval, ?, lower(?), ?, ?, ?, ?, ?, ?) ";

            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, deviceName);
            pstmt.setString(2, fecName);
            pstmt.setString(3, serverName);
            pstmt.setString(4, className);
            pstmt.setInt(5, classVersion);
            pstmt.setString(6, accelerator);
            pstmt.setString(7, timingDomain);
            pstmt.setString(8, description);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Oracle error code 1 is a unique-constraint violation. In that case the device is
            // taken to exist already and the method returns false instead of throwing; any other
            // error is rethrown.
            if (e.getErrorCode() == 1) {
                // unique constraint violated: the device already exists
            } else {
                throw new FesaDMSException(e.getMessage());
            }
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
        return false;
    }

    static void syncDevices(Connection conn, String fecName, 
                            String className, 
                            int classVersion)
            throws FesaDMSException {

        CallableStatement pstmt = null;

        try {
            String query =
                "begin fesa_devices_sync_with_abc (?, ?, ?); end; ";
            pstmt = conn.prepareCall(query);
            // The procedure takes class, version and FEC in that order, which differs from this
            // method's parameter order.
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, fecName);
            
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }

    }

    public static void main_(String[] args) {
        try {
            // Entry point that deletes one FEC's instances of one class through
            // FesaDMSInstantiation and prints any error with its stack trace.
            FesaDMSInstantiation.delete("pcgw18", "CSSInterface");
        } catch (FesaDMSException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            System.out.println("finally....");
        }
        
    }
}
