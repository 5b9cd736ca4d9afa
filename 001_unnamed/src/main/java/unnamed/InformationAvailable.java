package unnamed;

import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * This class encapsulates the transmission of information available during a transaction.
 * 
 * @see SdkApi
 */
public final class InformationAvailable extends TaskBase
{
    /**
     * infoKey is the exact kind of information
     */
    private final AstInformationKey key;

    /**
     * Data is the actual information
     */
    private final byte[] data;

    /**
     * context type contains the information for which transaction context this information is relevant
     */
    private final AstContextType type;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param contextType
     *            the context type the information is used for
     * @param infoKey
     *            exact kind of the information
     * @param data
     *            actual information
     */
    public InformationAvailable(AstContextType contextType, AstInformationKey infoKey, byte[] data)
    {
        this.type = contextType;
        this.key = infoKey;
        this.data = data;
    }

    /**
     * The information is logged and transmitted to the calling application by the onInformationAvailable callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // The shutdown check comes before logging, so nothing is written once shutdown has
        // started.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The data is logged in full as hex; the numeric arguments are placeholder ids of the
        // native logger.
        NativeLogger.LOG.appendWithThread("API").appendPlaceholder(338)
                .appendEnum(this.key).appendPlaceholder(339).appendText(CommonUtils.toHex(this.data))
                .appendPlaceholder(340).newLine();
        api.listener.onInformationAvailable(this.type, this.key, this.data);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof InformationAvailable))
        {
            return false;
        }
        final InformationAvailable other = (InformationAvailable) obj;

        // Compares the whole byte content; throws NullPointerException when type or key is null.
        if (this.type.equals(other.type) && this.key.equals(other.key) && Arrays.equals(this.data, other.data))
        {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // These results are discarded, so only data adds to the hash; this still agrees with
        // equals.
        this.type.hashCode();
        this.key.hashCode();
        return Arrays.hashCode(this.data);
    }

}
