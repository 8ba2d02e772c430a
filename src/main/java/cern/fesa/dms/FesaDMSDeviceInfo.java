/*
 * Read-only value carrying a device's class name, installed class version and FEC name, built by
 * FesaDMSDevices.getDeviceInfo from one row of the devices table.
 */
package cern.fesa.dms;

public final class FesaDMSDeviceInfo {
        String _className;
        int    _classVersion;
        String _fecName;

        public FesaDMSDeviceInfo(String className,
                                 int classVersion, String fecName) {
            _className = className;
            _classVersion = classVersion;
            _fecName = fecName;
        }

        public String getClassName() {
            return _className;
        }

        public int getClassVersion() {
            return _classVersion;
        }

        public String getFecName() {
            return _fecName;
        }
    }
