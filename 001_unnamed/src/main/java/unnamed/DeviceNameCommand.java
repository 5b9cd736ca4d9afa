package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes a device name to the listener. A Bluetooth connection sends it as the device
 * name, and a virtual protocol saves it as a preference.
 */
public final class DeviceNameCommand extends TaskBase {

    /**
     * May be null: execute passes it on as is, and equals treats two nulls as equal.
     */
    private String deviceName;

    public DeviceNameCommand(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public final void execute() throws CommException {
        // Bluetooth is checked first, so a listener that is both types only gets sendDeviceName,
        // never saveDeviceName.
        if (this.listener instanceof BluetoothDeviceConnection) {
            ((BluetoothDeviceConnection) this.listener).sendDeviceName(deviceName);
            return;
        }

        // A listener of any other type makes this a silent no-op.
        if (this.listener instanceof VirtualDeviceProtocol) {
            ((VirtualDeviceProtocol) this.listener).saveDeviceName(deviceName);
            return;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DeviceNameCommand == false) {
            return false;
        }
        DeviceNameCommand other = (DeviceNameCommand) obj;

        if (this.deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else {
            if (!this.deviceName.equals(other.deviceName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // equals accepts a null deviceName, but hashCode throws for it.
        return deviceName.hashCode();
    }

}
