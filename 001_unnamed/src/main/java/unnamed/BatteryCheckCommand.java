/*
 * Task without fields that asks its listener, which must be a BluetoothDeviceConnection, to check
 * the battery.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class BatteryCheckCommand extends TaskBase {
    @Override
    public final void execute() throws CommException {
        ((BluetoothDeviceConnection) listener).checkBattery();
    }

    @Override
    public final boolean equals(Object o) {
        // Every instance is equal, so dispatch never queues a second check while one waits.
        return o instanceof BatteryCheckCommand;
    }

    @Override
    public final int hashCode() {
        return 17;
    }
}
