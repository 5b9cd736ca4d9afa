/*
 * Holds its three values unchanged until execute forwards them to the listener, which must be a
 * ModelHandler or the cast throws ClassCastException. Equality and hashing cover pin,
 * activationCode and userId, and each may be null.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that starts reactivation on a ModelHandler listener with the PIN, user id and activation
 * code.
 */
public final class ReActivationCommand extends TaskBase {

    private final SecureChars pin;
    private final SecureChars activationCode;
    private final String userId;

    /**
     * The argument order is pin, userId, activationCode, which differs from the field order, so
     * callers must not swap the two SecureChars arguments.
     */
    public ReActivationCommand(SecureChars pin, String userId, SecureChars activationCode) {
        this.pin = pin;
        this.activationCode = activationCode;
        this.userId = userId;
    }

    public final void execute() throws CommException {
        ((ModelHandler) listener).startReactivation(pin, userId, activationCode);
    }

    @Override
    public final boolean equals(Object o) {
        if ( ! (o instanceof ReActivationCommand))
            return false;
        final ReActivationCommand other = (ReActivationCommand) o;
        // Each field is compared null-safely, so two null values count as equal and a null never
        // throws.
        return (pin != null ? pin.equals(other.pin) : other.pin == null)
                && (activationCode != null ? activationCode.equals(other.activationCode) : other.activationCode == null)
                && (userId != null ? userId.equals(other.userId) : other.userId == null)
                ;

    }

    @Override
    public final int hashCode() {
        int result = 17;
        // The hash folds activationCode, then pin, then userId with multiplier 31 from a seed of
        // 17, and a null field adds 0.
        result = 31 * result + (activationCode != null ? activationCode.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Only the userId is shown; the SecureChars values are left out of the string.
        return getClass().getSimpleName() + "(" + userId + ")";
    }

}
