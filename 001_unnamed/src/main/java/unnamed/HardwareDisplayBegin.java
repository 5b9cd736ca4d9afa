package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the transmission of begin for hardware display message.
 * 
 * @see SdkApi
 */
public final class HardwareDisplayBegin extends TaskBase
{
    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     */
    public HardwareDisplayBegin()
    {
    }

    /**
     * The begin event of a hardware display message is transmitted to the calling application by the
     * onInfoHardwareDisplayMessageBegin callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // Skipped during shutdown, so the state is not changed back from SHUTTING_DOWN.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The state is set before the callback, so code that the callback triggers already sees
        // HARDWARE_DISPLAY_MESSAGE.
        api.state = CommandState.HARDWARE_DISPLAY_MESSAGE;
        api.listener.onInfoHardwareDisplayMessageBegin();
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof HardwareDisplayBegin))
        {
            return false;
        }
        // Has no fields, so any two instances are equal; the constant hashCode keeps this
        // consistent.
        return true;
    }

    @Override
    public final int hashCode()
    {
        return 17;
    }

}
