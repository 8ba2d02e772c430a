/*
 * Callback that DeviceInstance.accept invokes with the instance itself.
 */
package cern.fesa.dms.instantiation.xml;

public interface DeviceInstanceVisitor {
    public void visitDeviceInstance(DeviceInstance deviceInstance);
}
