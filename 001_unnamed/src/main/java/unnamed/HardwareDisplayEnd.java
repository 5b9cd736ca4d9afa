package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the transmission of end for hardware display message.
 * 
 * @see SdkApi
 */
public final class HardwareDisplayEnd extends TaskBase
{
    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     */
    public HardwareDisplayEnd()
    {
    }

    /**
     * The end event of a hardware display message is transmitted to the calling application by the
     * onInfoHardwareDisplayMessageEnd callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // Skipped during shutdown so that WAIT_FOR_REQUEST cannot override SHUTTING_DOWN.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The state is reset before notifying, so the application can send a new request from
        // inside the callback.
        api.state = CommandState.WAIT_FOR_REQUEST;
        api.listener.onInfoHardwareDisplayMessageEnd();
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof HardwareDisplayEnd))
        {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode()
    {
        // Constant hash, matching equals, where all instances are equal.
        return 17;
    }

}
