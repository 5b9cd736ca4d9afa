package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents the begin of a PIN unblock.
 * 
 * @see SdkApi
 */
public final class PinUnblockBegin extends TaskBase
{

    /**
     * Creates an instance of this class with {@link SdkApi} as the listener object.
     */
    public PinUnblockBegin()
    {
    }

    /**
     * Calls SdkApi#beginPinUnblock().
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginPinUnblock();
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Also false for null, since instanceof is false for null.
        if (!(obj instanceof PinUnblockBegin))
        {
            return false;
        }
        // Has no fields, so any two instances are equal.
        return true;
    }

    @Override
    public final int hashCode()
    {
        // A constant hash agrees with equals, because every PinUnblockBegin equals every other.
        return 17;
    }

}
