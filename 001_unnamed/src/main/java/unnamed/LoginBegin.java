package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates the initial LOGIN request.
 * 
 * @see SdkApi
 */
public final class LoginBegin extends TaskBase
{
    /**
     * stored user ids passed to the onLoginBegin callback
     */
    private final List<String> users;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object for an empty login begin request.
     */
    public LoginBegin()
    {
        // A LinkedList is used so that equals, hashCode and toString never meet a null list.
        this.users = new LinkedList<String>();
    }

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object for a specified login begin request.
     * 
     * @param users
     *            stored user ids
     */
    public LoginBegin(List<String> users)
    {
        // The list is kept by reference without a copy; a null argument makes equals, hashCode and
        // toString fail.
        this.users = users;
    }

    /**
     * The login begin is transmitted to the calling application by the onLoginBegin callback.
     */
    public final void execute()
    {
        final SdkApi api = (SdkApi) this.listener;
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // Forwards the same list instance, so any change the callback makes shows up in this task.
        api.listener.onLoginBegin(api.session.getDeviceType(), this.users);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof LoginBegin))
        {
            return false;
        }
        final LoginBegin other = (LoginBegin) obj;

        return this.users.equals(other.users);
    }

    @Override
    public final int hashCode()
    {
        return this.users.hashCode();
    }

    @Override
    public final String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("< ");
        // Every user id is printed separated by spaces, e.g. ["a","b"] gives "< a b >".
        for (final String tmp : this.users)
        {
            sb.append(tmp).append(" ");
        }
        sb.append(">");
        return super.toString() + sb.toString();
    }

}
