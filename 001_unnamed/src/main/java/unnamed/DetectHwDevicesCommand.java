/*
 * Stateless task that asks a MidentityModel listener to detect devices.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class DetectHwDevicesCommand extends TaskBase {

    @Override
    public final void execute() throws CommException {
        ((MidentityModel)(listener)).detectDevices();
    }

    /**
     * Every instance equals every other because none carries data, which the constant hash of 17
     * matches.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DetectHwDevicesCommand)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 17;
    }
}
