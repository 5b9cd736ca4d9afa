/*
 * Stateless task that has a BluetoothDeviceConnection listener start discovery; any other listener
 * type fails the cast.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class DiscoverCommand extends TaskBase {

    public DiscoverCommand() {
    }

    @Override
    public final void execute() {
        ((BluetoothDeviceConnection) this.listener).discover();
    }

    /**
     * Since no instance carries data, all instances compare equal and share the hash 17.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DiscoverCommand == false) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 17;
    }

}
