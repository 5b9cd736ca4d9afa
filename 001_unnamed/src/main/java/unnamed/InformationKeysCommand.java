/*
 * A command task that asks a Bluetooth device connection to read a list of information keys.
 * execute casts the inherited listener to BluetoothDeviceConnection, so the task must only run
 * once such a listener is set. equals and hashCode use only the key list, so two commands holding
 * the same keys in the same order are equal.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.ArrayList;

public final class InformationKeysCommand extends TaskBase {

    /**
     * The caller's list is stored by reference, so later changes to it affect execute, equals and
     * hashCode.
     */
    private final ArrayList<AstInformationKey> informationKeys;

    public InformationKeysCommand(ArrayList<AstInformationKey> informationKeys) {
        this.informationKeys = informationKeys;
    }

    @Override
    public final void execute() throws CommException {
        ((BluetoothDeviceConnection) this.listener).readInformation(informationKeys);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof InformationKeysCommand == false) {
            return false;
        }
        InformationKeysCommand other = (InformationKeysCommand) obj;
        return informationKeys.equals(other.informationKeys);
    }

    @Override
    public final int hashCode() {
        return informationKeys.hashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder(super.toString());
        b.append("<");

        for (AstInformationKey k : informationKeys) {
            b.append(k).append(" ");
        }

        b.append(">");
        return b.toString();
    }

}
