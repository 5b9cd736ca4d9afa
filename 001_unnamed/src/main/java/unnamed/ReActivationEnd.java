package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the end of a device activation.
 * 
 * @see SdkApi
 */
public final class ReActivationEnd extends TaskBase
{
    /**
     * Status of the device re-activation
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with SdkApi as the listenerobject.
     * 
     * @param status
     *            status of the device re-activation
     */
    public ReActivationEnd(AstStatus status)
    {
        // status must be non-null because equals and hashCode dereference it.
        this.status = status;
    }

    /**
     * Notifies the calling application about the end of the device activation.
     * 
     * This notification is transmitted to the calling application by the onReActivationEnd callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // Unlike the other end tasks, this one does not change the API state.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The handle is not passed to this callback.
        api.listener.onReActivationEnd(status);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof ReActivationEnd))
        {
            return false;
        }
        else
        {
            // Equality depends only on status.
            return this.status.equals(((ReActivationEnd) obj).status);
        }
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        hash = 31 * hash + this.status.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        return this.getClass().getSimpleName() + "(" + this.status + ")";
    }

}
