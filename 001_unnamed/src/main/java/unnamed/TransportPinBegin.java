package unnamed;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates beginTransportPin(AstCheckPinReason)
 * 
 * @see SdkApi
 */
public final class TransportPinBegin extends TaskBase
{
    /**
     * reason parameter to be passed with the callback
     */
    private AstCheckPinReason reason;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param reason
     *            check pin reason parameter to be passed with the callback
     */
    public TransportPinBegin(AstCheckPinReason reason)
    {
        // The field is not final, but nothing shown changes it after construction.
        this.reason = reason;
    }

    /**
     * Calls SdkApi#beginTransportPin(AstCheckPinReason)
     * 
     * {@inheritDoc}
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginTransportPin(this.reason);
    }

    /**
     * Enum constants are singletons, so == gives the same result as equals and also covers null on
     * both sides.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransportPinBegin))
        {
            return false;
        }
        final TransportPinBegin other = (TransportPinBegin) obj;

        // Enum identity comparison.
        if (this.reason == (other.reason))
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
        // For a reason whose hash is h, the result is 17 * 31 + h, which is 527 + h.
        int hash = 17;
        // Throws NullPointerException when reason is null, even though equals accepts it.
        hash = 31 * hash + this.reason.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // Prints the reason, e.g. "TransportPinBegin(X)".
        return this.getClass().getSimpleName() + "(" + this.reason + ")";
    }

}
