package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the end of a transaction block.
 * 
 * @see SdkApi
 */
public final class TransactionBlockEnd extends TaskBase
{

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     */
    public TransactionBlockEnd()
    {
    }

    /**
     * The TransactionBlockEnd information is transmitted to the calling application directly
     * by SdkApi#endTransactionBlock().
     */
    public final void execute()
    {
        ((SdkApi) this.listener).endTransactionBlock();
    }

    /**
     * Equality depends on the type alone, so every TransactionBlockEnd equals every other one.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransactionBlockEnd))
        {
            return false;
        }
        // Has no fields, so any two instances are equal.
        return true;
    }

    @Override
    public final int hashCode()
    {
        // A constant hash agrees with equals because all instances are equal.
        return 17;
    }

}
