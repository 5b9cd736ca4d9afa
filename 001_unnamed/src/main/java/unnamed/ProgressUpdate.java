package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class represents the begin of a transaction block.
 * 
 * @see SdkApi
 */
public final class ProgressUpdate extends TaskBase
{
    /**
     * Block time in seconds
     */
    private final int value;

    /**
     * Creates an instance of this class.
     * 
     * @param value
     *            block time in seconds
     */
    public ProgressUpdate(int value)
    {
        this.value = value;
    }

    /**
     * The block time is passed to SdkApi#beginTransactionBlock(int).
     */
    public final void execute()
    {
        ((SdkApi) this.listener).beginTransactionBlock(this.value);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof ProgressUpdate))
        {
            return false;
        }

        final ProgressUpdate other = (ProgressUpdate) obj;

        if (this.value == other.value)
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
        // The hash is the progress value itself, which matches equals on value.
        return this.value;
    }

    @Override
    public final String toString()
    {
        return super.toString() + "(" + this.value + ")";
    }

}
