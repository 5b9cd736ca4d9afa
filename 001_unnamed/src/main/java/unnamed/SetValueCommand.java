package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that passes the stored value to connectDevice on the listener, which must be a
 * MidentityModel.
 */
public final class SetValueCommand extends TaskBase {

    private final String value;

    public SetValueCommand(String value) {
        this.value = value;
    }


    @Override
    public final void execute() throws CommException {
        ((MidentityModel) (listener)).connectDevice(value);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SetValueCommand)) {
            return false;
        }
        SetValueCommand other = (SetValueCommand) obj;
        // value must not be null, because both equals and hashCode dereference it.
        return this.value.equals(other.value);
    }

    @Override
    public final int hashCode() {
        int hc = 17;
        // Hash depends only on value, in line with equals; for example, with h = value.hashCode()
        // the result is 31 * 17 + h = 527 + h.
        hc = 31 * hc + value.hashCode();
        return hc;
    }

}
