package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that tells a BluetoothDeviceConnection listener to connect to deviceId.
 */
public final class ConnectToCommand extends TaskBase {

    /**
     * Used unchanged by connectTo, equals, hashCode and toString.
     */
    private final String deviceId;

    public ConnectToCommand(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public final void execute() {
        ((BluetoothDeviceConnection) this.listener).connectTo(deviceId);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ConnectToCommand == false) {
            return false;
        }
        final ConnectToCommand other = (ConnectToCommand) obj;
        // deviceId must be non-null for equals, hashCode and connectTo to work.
        return deviceId.equals(other.deviceId);
    }

    @Override
    public final int hashCode() {
        // The result is 31 * 17 + h = 527 + h, where h is deviceId.hashCode(); the sum wraps on
        // int overflow.
        int hc = 17;
        hc = 31 * hc + deviceId.hashCode();
        return hc;
    }

    @Override
    public final String toString() {
        return super.toString() + "(" + deviceId + ")";
    }

}
