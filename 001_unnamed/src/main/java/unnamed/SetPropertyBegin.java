package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents the begin of a set-property request.
 * 
 * @see SdkApi
 */
public final class SetPropertyBegin extends TaskBase
{
    /**
     * Status of the property
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status of the property
     */
    public SetPropertyBegin(AstStatus status)
    {
        // Kept as given with no setter, so the hash stays stable while queued.
        this.status = status;
    }

    /**
     * Calls {@link SdkApi#beginSetProperty(AstStatus)} which reports onSetPropertyBegin.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginSetProperty(this.status);
    }

    @Override
    public final boolean equals(Object obj)
    {
        // Also false for null, because instanceof is false for null.
        if (!(obj instanceof SetPropertyBegin))
        {
            return false;
        }

        // equals here and == in SetPropertyEnd give the same answer for enum constants.
        SetPropertyBegin other = (SetPropertyBegin) obj;
        // status must be non-null.
        return this.status.equals(other.status);
    }

    @Override
    public final int hashCode()
    {
        // The hash depends only on status, matching equals.
        return this.status.hashCode();
    }

}
