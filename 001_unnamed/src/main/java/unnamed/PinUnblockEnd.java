package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates a status and a PIN retry counter.
 * 
 * @see SdkApi
 */
public final class PinUnblockEnd extends TaskBase
{
    /**
     * Status for the server
     */
    private AstStatus status;

    /**
     * PIN retry counter
     */
    private int retryCounter;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status for the server
     * @param retryCounter
     *            PIN retry counter
     */
    public PinUnblockEnd(AstStatus status, int retryCounter)
    {
        this.status = status;
        this.retryCounter = retryCounter;
    }

    /**
     * Sends the status with the retry counter on.
     * Methods calls SdkApi#endPinUnblock(AstStatus, int) internally.
     */
    public final void execute()
    {
        // No shutdown check here; any such check is left to endPinUnblock.
        ((SdkApi) this.listener).endPinUnblock(this.status, this.retryCounter);
    }

    @Override
    public final boolean equals(Object obj)
    {
        // instanceof also rejects null, so equals(null) returns false instead of throwing.
        if (!(obj instanceof PinUnblockEnd))
        {
            return false;
        }
        final PinUnblockEnd other = (PinUnblockEnd) obj;
        // Enum identity comparison; unlike PinChangeEnd, a null status does not throw here.
        if (this.status == other.status && this.retryCounter == other.retryCounter)
            return true;
        return false;
    }

    @Override
    public final int hashCode()
    {
        // Worked: with status hash s and counter 3 the result is 17 * (17 * 17 + s) + 3 = 4916 +
        // 17 * s.
        int hash = 17;
        // Uses 17 as the multiplier, but it still agrees with equals.
        hash = 17 * hash + this.status.hashCode();
        hash = 17 * hash + this.retryCounter;
        return hash;
    }

    /**
     * With a counter of 3 the text ends in ", 3 )", after the superclass text and the status.
     */
    @Override
    public final String toString()
    {
        // Unlike PinChangeEnd, the retry counter is printed here.
        return super.toString() + "( " + this.status + ", " + this.retryCounter + " )";
    }

}
