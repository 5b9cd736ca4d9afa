package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * This class encapsulates the end of the LOGIN using the certificate received from the server.
 * 
 * @see SdkApi
 */
public final class LoginEnd extends TaskBase
{
    /**
     * Received certificate
     */
    private String certificate;

    /**
     * Remaining retries
     */
    private int attempts;

    /**
     * Maximum retries
     */
    private int maxAttempts;

    /**
     * Login status
     */
    private AstStatus status;

    /**
     * User name.
     */
    private String userName;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            login status
     * @param userName
     *            user name
     * @param certificate
     *            user certificate
     * @param attempts
     *            attempts left to authenticate
     * @param maxAttempts
     *            maximum number of authentication attempts
     */
    public LoginEnd(AstStatus status, String userName, String certificate, int attempts, int maxAttempts)
    {
        this.status = status;
        this.userName = userName;
        this.certificate = certificate;
        this.attempts = attempts;
        this.maxAttempts = maxAttempts;
    }

    /**
     * Commits the login for the user certificates stored.
     * 
     * The completion of the login is transmitted to the calling application by the onLoginEnd callback.
     * 
     * {@inheritDoc}
     */
    public final void execute() throws CommException
    {
        final SdkApi listener = (SdkApi) this.listener;
        final AstStatus status = this.status;
        final String userName = this.userName;
        final String certificate = this.certificate;
        final int attempts = this.attempts;
        final int maxAttempts = this.maxAttempts;
        // During shutdown neither the state nor the callback is touched.
        if (listener.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The state changes only when a login end is expected; otherwise the callback runs and the
        // state stays as it is.
        if (listener.state == CommandState.WAIT_FOR_LOGIN_END)
        {
            // Counts UPDATE_AVAILABLE as a successful login.
            if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE)
            {
                listener.state = CommandState.WAIT_FOR_REQUEST;
            }
            // if the server informs us that the certificate is no longer valid we need to
            // delete the certificate and either continue without certificates (INITIALIZED) or
            // by asking the user for password (WAIT_FOR_LOGIN)
            else if (status == AstStatus.UNKNOWN_CERTIFICATE)
            {
                // The stored user is looked up by the certificate string, so certificate must
                // identify the stored entry.
                UserDataStore.getInstance().removeUser(certificate);
                // With no users left the API goes back to INITIALIZED; otherwise it asks for a
                // login again.
                if (UserDataStore.getInstance().listUsers().size() == 0)
                {
                    listener.state = CommandState.INITIALIZED;
                }
                else
                {
                    listener.state = CommandState.WAIT_FOR_LOGIN;
                }
            }
            else
            {
                // Every other failure status sends the flow back to WAIT_FOR_LOGIN.
                listener.state = CommandState.WAIT_FOR_LOGIN;
            }
        }
        // The callback fires after the state change, so the application sees the new state.
        listener.listener.onLoginEnd(listener.session.getDeviceType(), status, userName, certificate, attempts, maxAttempts);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof LoginEnd))
        {
            return false;
        }
        final LoginEnd other = (LoginEnd) obj;

        // userName and certificate may be null; status must not be.
        if (this.status.equals(other.status)
                && (this.certificate == null ? other.certificate == null : this.certificate.equals(other.certificate))
                && (this.userName == null ? other.userName == null : this.userName.equals(other.userName))
                && this.attempts == other.attempts && this.maxAttempts == other.maxAttempts)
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
        hash = 31 * hash + ((this.userName == null) ? 0 : this.userName.hashCode());
        hash = 31 * hash + ((this.certificate == null) ? 0 : this.certificate.hashCode());
        hash = 31 * hash + this.attempts;
        hash = 31 * hash + this.maxAttempts;
        return hash;
    }

    @Override
    public final String toString()
    {
        final StringBuilder sb = new StringBuilder(super.toString()).append("(");
        sb.append(this.status);
        sb.append(", ").append(this.userName);
        sb.append(", ").append(this.attempts);
        sb.append(", ").append(this.maxAttempts);
        // The certificate is printed in full in toString output.
        sb.append(", ").append(this.certificate);
        sb.append(")");

        return sb.toString();
    }

}
