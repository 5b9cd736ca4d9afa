package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a factory to call SdkApi.endSetProperty( AstStatus, int, int ) on the the SdkApi object
 * 
 * @see SdkApi
 */
public final class SetPropertyEnd extends TaskBase
{
    /**
     * Status of the property
     */
    private AstStatus status;

    /**
     * Alert sub system
     */
    private int subSystem;

    /**
     * Alert error code
     */
    private int errorCode;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the property
     * @param subSystem
     *            the alert sub system
     * @param errorCode
     *            the alert error code
     */
    public SetPropertyEnd(AstStatus status, int subSystem, int errorCode)
    {
        this.status = status;
        this.subSystem = subSystem;
        // The codes are stored as given; zero or negative values are not checked.
        this.errorCode = errorCode;
    }

    /**
     * Calls {@link SdkApi#endSetProperty(AstStatus, int, int)} which reports onSetPropertyEnd.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).endSetProperty(this.status, this.subSystem, this.errorCode);
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Also false for null, since instanceof is false for null.
        if (!(obj instanceof SetPropertyEnd))
        {
            return false;
        }

        SetPropertyEnd other = (SetPropertyEnd) obj;

        // All three fields must match.
        if (this.status == other.status && this.subSystem == other.subSystem
                && this.errorCode == other.errorCode)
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
        // Worked: with status hash s, sub system 1 and error code 2, the result is 31 * (31 * (31
        // * 17 + s) + 1) + 2 = 506480 + 961 * s.
        hash = 31 * hash + this.status.hashCode();
        // The sub system and error code are mixed in order, so swapping them usually changes the
        // hash.
        hash = 31 * hash + this.subSystem;
        hash = 31 * hash + this.errorCode;
        return hash;
    }

    @Override
    public final String toString()
    {
        // The codes are left out of toString.
        return this.getClass().getSimpleName() + "(" + this.status + ")";
    }

}
