package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the end of the transport PIN phase.
 * 
 * @see SdkApi
 */
public final class TransportPinEnd extends TaskBase
{
    /**
     * Status of the operation
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the transport PIN phase
     */
    public TransportPinEnd(final AstStatus status)
    {
        // status is stored as given. equals and toString accept null, and toString then prints
        // "(null)".
        this.status = status;
    }

    /**
     * Invokes SdkApi#endTransportPin(AstStatus)
     */
    public final void execute()
    {
        ((SdkApi) this.listener).endTransportPin(this.status);
    }

    /**
     * Only the status is compared. The listener is not part of equality.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransportPinEnd))
        {
            return false;
        }

        // Identity comparison, so a null status on both sides counts as equal.
        if (this.status == ((TransportPinEnd) obj).status)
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
        // Throws NullPointerException when status is null.
        return this.status.hashCode();
    }

    @Override
    public final String toString()
    {
        // A status of OK prints as "TransportPinEnd(OK)".
        return this.getClass().getSimpleName() + "(" + this.status + ")";
    }

}
