package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates server connection messages.
 * 
 * @see SdkApi
 */
public final class ServerConnection extends TaskBase
{
    /**
     * Connection state
     */
    private AstConnectionState state;

    /**
     * Creates a new instance with {@link SdkApi} as the listener object.
     * 
     * @param state
     *            connection state
     */
    public ServerConnection(AstConnectionState state)
    {
        this.state = state;
    }

    /**
     * Notifies the calling application about server connection status changes of the web
     * service communication by invoking the onServerConnection callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        // Connection changes have no shutdown check, so they are delivered even during shutdown.
        api.listener.onServerConnection(api.session.getDeviceType(), this.state);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof ServerConnection))
        {
            return false;
        }
        final ServerConnection other = (ServerConnection) obj;

        // Enum identity comparison, so a null state on both sides counts as equal.
        if (this.state == other.state)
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
        // Throws NullPointerException when state is null, even though equals accepts a null state.
        hash = 31 * hash + this.state.hashCode();
        return hash;
    }

}
