package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates a status with challenge and a code factory.
 * 
 * @see SdkApi
 */
public final class StatusWithCode extends TaskBase
{
    /**
     * Status for the server
     */
    private AstStatus status;

    /**
     * Challenge code
     */
    private int code;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            status for the server
     * @param code
     *            challenge code
     */
    public StatusWithCode(AstStatus status, int code)
    {
        // status has to be non-null because equals and hashCode dereference it.
        this.status = status;
        this.code = code;
    }

    /**
     * Passes the status with challenge on.
     * Methods calls SdkApi#endPinChange(AstStatus, int) internally.
     */
    public final void execute()
    {
        ((SdkApi) this.listener).endPinChange(this.status, this.code);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof StatusWithCode))
        {
            return false;
        }

        // Two tasks are equal only when status and code both match.
        if (this.status.equals(((StatusWithCode) obj).status) && this.code == ((StatusWithCode) obj).code)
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
        // Adds the raw int code, e.g. status hash h and code 5 give 31*(31*17+h)+5.
        hash = 31 * hash + this.code;
        return hash;
    }

    @Override
    public final String toString()
    {
        // Only the class name is printed, so the challenge code never reaches the logs.
        return this.getClass().getSimpleName();
    }

}
