package unnamed;

import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Objects;

/**
 * This class is the execution object for an DisplayMessage event.
 * Execution of this object leads to a onDisplayMessage() callback.
 */
public final class DisplayMessage extends TaskBase
{
    /**
     * Message used as "disPlayMessage" in the callback function.
     */
    private String message;

    /**
     * Message type used as "messageType" in the callback function.
     */
    private AstMessageType messageType;

    /**
     * Creates an instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param message
     *            text for the display message
     * @param messageType
     *            message type
     */
    public DisplayMessage(String message, AstMessageType messageType)
    {
        this.message = message;
        this.messageType = messageType;
    }

    /**
     * Executes the task:
     * Passes the message to the onDisplayMessage callback of the application listener.
     */
    public final void execute()
    {
        SdkApi api = (SdkApi) this.listener;

        // Once shutdown has begun the application listener is not called any more.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        api.listener.onDisplayMessage(api.session.getDeviceType(), message, messageType);

    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof DisplayMessage))
        {
            return false;
        }

        // A null message is accepted, as in hashCode.
        if (Objects.equals(this.message, ((DisplayMessage) obj).message)
                && this.messageType.equals(((DisplayMessage) obj).messageType))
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
        // A null message hashes as 0, so two tasks with null text get equal hashes.
        hash = 31 * hash + ((this.message == null) ? 0 : this.message.hashCode());
        hash = 31 * hash + this.messageType.hashCode();
        return hash;
    }

    @Override
    public final String toString()
    {
        // Only the byte count of the text is logged, never the text itself; getBytes() uses the
        // platform charset, so the count can differ between platforms.
        final int length = (this.message == null || this.message.getBytes() == null) ? 0 : this.message.getBytes().length;
        return super.toString() + "(<" + length + " bytes>)";
    }

}
