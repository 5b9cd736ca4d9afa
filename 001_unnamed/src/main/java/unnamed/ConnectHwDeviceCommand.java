package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes the stored device id to connectDevice on the listener, which must be a
 * MidentityModel.
 */
public final class ConnectHwDeviceCommand extends TaskBase {

    /**
     * This is the only input to equals and hashCode, so two commands for the same device id
     * compare equal.
     */
    private final String deviceId;

    public ConnectHwDeviceCommand(String deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * The listener must be a MidentityModel; the cast throws ClassCastException otherwise.
     */
    @Override
    public final void execute() throws CommException {
        ((MidentityModel) (listener)).connectDevice(deviceId);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ConnectHwDeviceCommand)) {
            return false;
        }
        ConnectHwDeviceCommand other = (ConnectHwDeviceCommand) obj;
        // deviceId must not be null, because both equals and hashCode dereference it.
        return this.deviceId.equals(other.deviceId);
    }

    @Override
    public final int hashCode() {
        int hc = 17;
        // Hash depends only on deviceId, in line with equals; for example, with
        // h = deviceId.hashCode() the result is 31 * 17 + h = 527 + h.
        hc = 31 * hc + deviceId.hashCode();
        return hc;
    }

}
