package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents a factory to call beginTransactionDisplay(String, AstConfirmationType) on the SdkApi object
 * 
 * @see SdkApi
 */
public final class TransactionBegin extends TaskBase
{
    /**
     * message parameter to be passed with the callback
     */
    private final String message;

    /**
     * confirmation type parameter to be passed with the callback
     */
    private final AstConfirmationType type;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param message
     *            message of the confirmation cb
     * @param type
     *            confirmation type parameter to be passed with the callback
     */
    public TransactionBegin(String message, AstConfirmationType type)
    {
        // Both values are stored as given. message may be null, but equals and hashCode call
        // methods on type, so type is expected to be non-null.
        this.message = message;
        this.type = type;
    }

    /**
     * Informs the application that a transaction begins.
     * 
     * The confirmation is transmitted to the calling application by {@link SdkApi#beginTransactionDisplay(String, AstConfirmationType)}
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginTransactionDisplay(this.message, this.type);
    }

    /**
     * Two tasks are equal when both message and type match. The listener from TaskBase is not
     * compared.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransactionBegin))
        {
            return false;
        }
        final TransactionBegin other = (TransactionBegin) obj;

        // A null message equals only another null message.
        if ((this.message != null ? this.message.equals(other.message) : other.message == null)
                && this.type.equals(other.type))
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
        // The seed is 17 and the multiplier 31, over the same two fields that equals compares, so
        // equal tasks get the same hash.
        int hash = 17;
        // A null message hashes as 1, not 0.
        hash = 31 * hash + (this.message != null ? this.message.hashCode() : 1);
        hash = 31 * hash + this.type.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // The message text is left out of the string.
        return super.toString();
    }

}
