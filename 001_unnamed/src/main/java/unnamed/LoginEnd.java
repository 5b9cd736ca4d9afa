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
     * User id
     */
    private String userId;

    /**
     * Remaining retries
     */
    private int retryCounter;

    /**
     * Delay before the next login attempt, or 0
     */
    private int retryDelay;

    /**
     * Login status
     */
    private AstStatus status;

    /**
     * Login OTP in hex, or null
     */
    private String otp;

    /**
     * Creates a new instance of this class with {@link SdkApi} as the listener object.
     * 
     * @param status
     *            login status
     * @param otp
     *            login OTP in hex
     * @param userId
     *            user id
     * @param retryCounter
     *            attempts left to authenticate
     * @param retryDelay
     *            delay before the next attempt, or 0
     */
    public LoginEnd(AstStatus status, String otp, String userId, int retryCounter, int retryDelay)
    {
        this.status = status;
        this.otp = otp;
        this.userId = userId;
        this.retryCounter = retryCounter;
        this.retryDelay = retryDelay;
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
        final SdkApi api = (SdkApi) this.listener;
        // During shutdown neither the state nor the callback is touched.
        if (api.state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The state changes only when a login end is expected; otherwise the callback runs and the
        // state stays as it is.
        if (api.state == CommandState.WAIT_FOR_LOGIN_END)
        {
            // Counts UPDATE_AVAILABLE as a successful login.
            if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE)
            {
                api.state = CommandState.WAIT_FOR_REQUEST;
            }
            // if the server informs us that the certificate is no longer valid we need to
            // delete the certificate and either continue without certificates (INITIALIZED) or
            // by asking the user for password (WAIT_FOR_LOGIN)
            else if (status == AstStatus.UNKNOWN_CERTIFICATE)
            {
                // The stored user is removed by its user id.
                UserDataStore.getInstance().removeUser(userId);
                // With no users left the API goes back to INITIALIZED; otherwise it asks for a
                // login again.
                if (UserDataStore.getInstance().listUsers().size() == 0)
                {
                    api.state = CommandState.INITIALIZED;
                }
                else
                {
                    api.state = CommandState.WAIT_FOR_LOGIN;
                }
            }
            else
            {
                // Every other failure status sends the flow back to WAIT_FOR_LOGIN.
                api.state = CommandState.WAIT_FOR_LOGIN;
            }
        }
        // The callback fires after the state change, so the application sees the new state.
        api.listener.onLoginEnd(api.session.getDeviceType(), status, otp, userId, retryCounter, retryDelay);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof LoginEnd))
        {
            return false;
        }
        final LoginEnd other = (LoginEnd) obj;

        // otp and userId may be null; status must not be.
        if (this.status.equals(other.status)
                && (this.userId == null ? other.userId == null : this.userId.equals(other.userId))
                && (this.otp == null ? other.otp == null : this.otp.equals(other.otp))
                && this.retryCounter == other.retryCounter && this.retryDelay == other.retryDelay)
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
        hash = 31 * hash + ((this.otp == null) ? 0 : this.otp.hashCode());
        hash = 31 * hash + ((this.userId == null) ? 0 : this.userId.hashCode());
        hash = 31 * hash + this.retryCounter;
        hash = 31 * hash + this.retryDelay;
        return hash;
    }

    @Override
    public final String toString()
    {
        final StringBuilder sb = new StringBuilder(super.toString()).append("(");
        sb.append(this.status);
        sb.append(", ").append(this.otp);
        sb.append(", ").append(this.retryCounter);
        sb.append(", ").append(this.retryDelay);
        // The user id is printed in toString output.
        sb.append(", ").append(this.userId);
        sb.append(")");

        return sb.toString();
    }

}
