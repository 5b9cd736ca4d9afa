package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a TransactionEnd request.
 * 
 * @see SdkApi
 */
public final class TransactionEnd extends TaskBase
{
    /**
     * status of the transaction
     */
    private AstStatus status;

    /**
     * Creates a new instance of this class and the listener object.
     * 
     * @param status
     *            status of the transaction
     */
    public TransactionEnd(AstStatus status)
    {
        this.status = status;
    }

    /**
     * Informs calling application that the transaction is over.
     * Sends the remaining status of the transaction by the onTransactionEnd callback.
     * Unless the status is INVALID_PARAMETER, INVALID_STATE or INTERNAL_ERROR the state is set to TRANSACTION_BLOCK.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;

        // A shutdown skips both the state change and the callback.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        // On these error statuses the state stays as it is.
        if (status == AstStatus.INVALID_PARAMETER || status == AstStatus.INVALID_STATE
                || status == AstStatus.INTERNAL_ERROR)
        {
        }
        else
        {
            // Any other status moves to TRANSACTION_BLOCK before the callback.
            api.state = CommandState.TRANSACTION_BLOCK;
        }
        api.listener.onTransactionEnd(api.session.getDeviceType(), status);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransactionEnd))
        {
            return false;
        }

        return this.status.equals(((TransactionEnd) obj).status);
    }

    @Override
    public final int hashCode()
    {
        int hash = 17;
        hash = 31 * hash + this.status.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // Only the class name is printed, without the status.
        return this.getClass().getSimpleName();
    }

}
