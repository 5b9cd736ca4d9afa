package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes text to the listener. A Bluetooth connection sends it as the device name, and a
 * virtual protocol saves it as a preference.
 */
public final class TextCommand extends TaskBase {

    private String text;

    public TextCommand(String text) {
        this.text = text;
    }

    @Override
    public final void execute() throws CommException {
        if (this.listener instanceof BluetoothDeviceConnection) {
            ((BluetoothDeviceConnection) this.listener).sendDeviceName(text);
            return;
        }

        // A listener of any other type makes this a silent no-op.
        if (this.listener instanceof VirtualDeviceProtocol) {
            ((VirtualDeviceProtocol) this.listener).saveDevicePreference(text);
            return;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TextCommand == false) {
            return false;
        }
        TextCommand other = (TextCommand) obj;

        if (this.text == null) {
            if (other.text != null) {
                return false;
            }
        } else {
            if (!this.text.equals(other.text)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // equals accepts a null text, but hashCode throws for it.
        return text.hashCode();
    }

}
