package unnamed;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Command holding a device type; executing it triggers the session handler's request
 *
 */
public final class ChangePinRequestCommand extends TaskBase {

    /**
     * Stored but not used by execute.
     */
    private AstDeviceType deviceType;

    /**
     * 
     * @param deviceType <code>AstDeviceType</code>
     */
    public ChangePinRequestCommand(AstDeviceType deviceType)
    {
        // No null check; the value is stored as given, and nothing in this class reads it back.
        this.deviceType = deviceType;
    }

    /**
     * {@inheritDoc}
     */
    public final void execute() {

        ((MidentityModel)listener).requestChangePin();
    }
}
