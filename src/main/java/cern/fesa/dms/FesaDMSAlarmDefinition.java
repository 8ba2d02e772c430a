/*
 * Holds one alarm definition as twelve values set by the constructor and read back through
 * getters. Nothing here checks or converts them, so nulls and any int pass straight through. The
 * fields are package-private, so other code in this package can still assign them directly.
 */
package cern.fesa.dms;

public class  FesaDMSAlarmDefinition {
    String _deviceName;
    String _className;
    int _classVersion;
    String _alarmPropertyName;
    String _faultFieldName;
    String _timingDomain;
    String _accelerator;
    String _multiplexingCriterion;
    String _context;
    String _faultFamily;
    String _faultMember;
    int _faultCode;

    /**
     * Parameters map to fields in declaration order, but several are shortened: tmDomain fills the
     * timing domain, accel the accelerator, mplxCrit the multiplexing criterion, and family,
     * member and code the three fault fields.
     */
    public FesaDMSAlarmDefinition(String deviceName,
                                  String className, int classVersion,
                                  String alarmPropertyName,
                                  String faultFieldName, String tmDomain,
                                  String accel, String mplxCrit,
                                  String context, String family,
                                  String member, int code) {
        _deviceName = deviceName;
        _className = className;
        _classVersion = classVersion;
        _alarmPropertyName = alarmPropertyName;
        _faultFieldName = faultFieldName;
        _timingDomain = tmDomain;
        _accelerator = accel;
        _multiplexingCriterion = mplxCrit;
        _context = context;
        _faultFamily = family;
        _faultMember = member;
        _faultCode = code;
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public String getClassName() {
        return _className;
    }

    public int getClassVersion() {
        return _classVersion;
    }

    public String getAlarmPropertyName() {
        return _alarmPropertyName;
    }

    public String getFaultFieldName() {
        return _faultFieldName;
    }

    public String getTimingDomain() {
        return _timingDomain;
    }

    public String getAccelerator() {
        return _accelerator;
    }

    public String getMultiplexingCriterion() {
        return _multiplexingCriterion;
    }

    public String getContext() {
        return _context;
    }

    public String getFaultFamily() {
        return _faultFamily;
    }

    public String getFaultMember() {
        return _faultMember;
    }

    public int getFaultCode() {
        return _faultCode;
    }
}
