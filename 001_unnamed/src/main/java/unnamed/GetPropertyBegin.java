package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates an device status.
 * As listener object an instance of {@link SdkApi} should be used.
 */
public final class GetPropertyBegin extends TaskBase
{
    /**
     * status to pass on
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status for the devices
     */
    public GetPropertyBegin(AstStatus status)
    {
        // No null check here; equals and hashCode later dereference status.
        this.status = status;
    }

    /**
     * On execution the status is passed to SdkApi#beginGetProperty(AstStatus).
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginGetProperty(this.status);
    }

    /**
     * A null or foreign argument fails the instanceof check and returns false before status is
     * read.
     */
    @Override
    public final boolean equals(Object obj)
    {
        // Equality depends only on status, so two tasks with the same status count as duplicates.
        if (!(obj instanceof GetPropertyBegin))
        {
            return false;
        }

        final GetPropertyBegin other = (GetPropertyBegin) obj;

        // Throws NullPointerException when this task was built with a null status.
        return this.status.equals(other.status);
    }

    @Override
    public final int hashCode()
    {
        // Matches equals by hashing status alone.
        return this.status.hashCode();
    }

}
