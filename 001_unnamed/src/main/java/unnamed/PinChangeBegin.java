package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the begin of an PIN change.
 * 
 * @see SdkApi
 */
public final class PinChangeBegin extends TaskBase
{
    /**
     * Status of the PIN change begin
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the PIN change begin
     */
    public PinChangeBegin(AstStatus status)
    {
        this.status = status;
    }

    /**
     * This begin is transmitted to the calling application by the onPinChangeBegin callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // Shutdown has priority over every status.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // On these error statuses the current state is left unchanged.
        if (status == AstStatus.INVALID_DEVICE || status == AstStatus.INVALID_STATE
                || status == AstStatus.INTERNAL_ERROR)
        {
        }
        else
        {
            // Any other status, including unlisted failures, enters PIN_CHANGE_BEGIN.
            api.state = CommandState.PIN_CHANGE_BEGIN;
        }

        api.listener.onPinChangeBegin(api.session.getDeviceType(), status);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof PinChangeBegin))
        {
            return false;
        }
        final PinChangeBegin other = (PinChangeBegin) obj;

        // status must be non-null, or this throws.
        return this.status.equals(other.status);
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        hash = 31 * hash + this.status.hashCode();
        return hash;
    }

}
