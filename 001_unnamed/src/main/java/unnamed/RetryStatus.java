package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a factory to call SdkApi.sendPropertyResult( AstStatus, int, int ) on the the SdkApi object
 * 
 * @see SdkApi
 */
public final class RetryStatus extends TaskBase
{
    /**
     * Status of the property
     */
    private AstStatus status;

    /**
     * Primary code
     */
    private int primaryCode;

    /**
     * Secondary code
     */
    private int secondaryCode;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the property
     * @param primaryCode
     *            the primary code
     * @param secondaryCode
     *            the secondary code.
     */
    public RetryStatus(AstStatus status, int primaryCode, int secondaryCode)
    {
        this.status = status;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
    }

    /**
     * Calls {@link SdkApi#sendPropertyResult(AstStatus, int, int)} which reports onSetPropertyEnd.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).sendPropertyResult(this.status, this.primaryCode, this.secondaryCode);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof RetryStatus))
        {
            return false;
        }

        RetryStatus other = (RetryStatus) obj;

        // All three fields must match.
        if (this.status == other.status && this.primaryCode == other.primaryCode
                && this.secondaryCode == other.secondaryCode)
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
        // The primary and secondary codes are mixed in order, so swapping them usually changes the
        // hash.
        hash = 31 * hash + this.primaryCode;
        hash = 31 * hash + this.secondaryCode;
        return hash;
    }

    @Override
    public final String toString()
    {
        // The codes are left out of toString.
        return this.getClass().getSimpleName() + "(" + this.status + ")";
    }

}
