package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that tells a BluetoothDeviceConnection listener to connect to value.
 */
public final class StringCommand extends TaskBase {

    private final String value;

    public StringCommand(String value) {
        this.value = value;
    }

    @Override
    public final void execute() {
        ((BluetoothDeviceConnection) this.listener).connectTo(value);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof StringCommand == false) {
            return false;
        }
        final StringCommand other = (StringCommand) obj;
        // value must be non-null for equals, hashCode and connectTo to work.
        return value.equals(other.value);
    }

    @Override
    public final int hashCode() {
        int hc = 17;
        hc = 31 * hc + value.hashCode();
        return hc;
    }

    @Override
    public final String toString() {
        return super.toString() + "(" + value + ")";
    }

}
