package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents the begin of a transaction block.
 * 
 * @see SdkApi
 */
public final class TransactionBlockBegin extends TaskBase
{
    /**
     * Block time in seconds
     */
    private final int blockTime;

    /**
     * Creates an instance of this class.
     * 
     * @param blockTime
     *            block time in seconds
     */
    public TransactionBlockBegin(int blockTime)
    {
        // The value is stored unchecked, so zero or negative block times are passed on as they
        // are.
        this.blockTime = blockTime;
    }

    /**
     * The block time is passed to SdkApi#beginTransactionBlock(int).
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginTransactionBlock(this.blockTime);
    }

    /**
     * Only blockTime is compared. The listener is not part of equality.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof TransactionBlockBegin))
        {
            return false;
        }

        final TransactionBlockBegin other = (TransactionBlockBegin) obj;

        if (this.blockTime == other.blockTime)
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
        // The hash is the block time itself, which matches equals on blockTime.
        return this.blockTime;
    }

    @Override
    public final String toString()
    {
        // Appends the block time to the inherited text, so a block time of 30 adds "(30)".
        return super.toString() + "(" + this.blockTime + ")";
    }

}
