package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the end of a PIN change: its status and the remaining PIN retries.
 * 
 * @see SdkApi
 */
public final class PinChangeEnd extends TaskBase
{
    /**
     * Status for the server
     */
    private AstStatus status;

    /**
     * Remaining PIN retries
     */
    private int retryCounter;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status for the server
     * @param retryCounter
     *            remaining PIN retries
     */
    public PinChangeEnd(AstStatus status, int retryCounter)
    {
        // status has to be non-null because equals and hashCode dereference it.
        this.status = status;
        // retryCounter is stored unchecked, so any int, including a negative one, is passed on.
        this.retryCounter = retryCounter;
    }

    /**
     * Passes the status and retry counter on.
     * Methods calls SdkApi#endPinChange(AstStatus, int) internally.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).endPinChange(this.status, this.retryCounter);
    }

    @Override
    public final boolean equals(Object obj)
    {
        // A null argument fails instanceof, so equals(null) returns false without touching status.
        if (!(obj instanceof PinChangeEnd))
        {
            return false;
        }

        // Two tasks are equal only when status and retry counter both match.
        if (this.status.equals(((PinChangeEnd) obj).status) && this.retryCounter == ((PinChangeEnd) obj).retryCounter)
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
        // Seed 17 and multiplier 31 take the fields in the same order equals checks them: status,
        // then retry counter.
        int hash = 17;
        hash = 31 * hash + this.status.hashCode();
        // Adds the raw retry counter, e.g. status hash h and counter 5 give 31*(31*17+h)+5.
        hash = 31 * hash + this.retryCounter;
        return hash;
    }

    @Override
    public final String toString()
    {
        // Only the class name is printed, so the retry counter is not logged.
        return this.getClass().getSimpleName();
    }

}
