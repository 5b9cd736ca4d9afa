package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a PinRequiredEnd request.
 * 
 * @see SdkApi
 */
public final class PinRequiredEnd extends TaskBase
{
    /**
     * Number of remaining PIN retries
     */
    private int retryCount;

    /**
     * Status of the PIN required operation
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the PIN required operation
     * @param retryCount
     *            the number of remaining PIN retries
     */
    public PinRequiredEnd(AstStatus status, int retryCount)
    {
        this.status = status;
        this.retryCount = retryCount;
    }

    /**
     * Informs calling application that a PIN is required to complete the transaction is over.
     * On execution the remaining status of the PIN required operation and the number of remaining PIN retries are
     * passed to calling application by the onPinRequiredEnd callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;

        // No state change and no callback once shutdown has started.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        // On these error statuses the state stays as it is.
        if (status == AstStatus.INVALID_PARAMETER || status == AstStatus.INVALID_STATE
                || status == AstStatus.INTERNAL_ERROR)
        {
        }
        else if (status == AstStatus.INVALID_PIN)
        {
            // A wrong PIN goes back to waiting for another PIN entry.
            api.state = CommandState.WAIT_FOR_DO_PIN_REQUIRED;
        }
        else
        {
            // Every other status, including OK, moves on to TRANSACTION_BLOCK.
            api.state = CommandState.TRANSACTION_BLOCK;
        }
        // The callback runs after the state update.
        api.listener.onPinRequiredEnd(api.session.getDeviceType(), status, retryCount);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof PinRequiredEnd))
        {
            return false;
        }

        if (this.status.equals(((PinRequiredEnd) obj).status) && this.retryCount == ((PinRequiredEnd) obj).retryCount)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        hash = 31 * hash + this.status.hashCode();
        hash = 31 * hash + this.retryCount;
        return hash;
    }

    @Override
    public final String toString()
    {
        // Prints the retry count and status, e.g. "(2, INVALID_PIN)".
        return super.toString() + "(" + this.retryCount + ", " + this.status + ")";
    }

}
