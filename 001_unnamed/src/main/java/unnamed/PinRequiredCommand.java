package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Objects;

/**
 * <code>PinRequiredCommand</Code> passes a confirmation together with a PIN
 * to the session handler.
 *
 */
public final class PinRequiredCommand extends TaskBase {

    private AstConfirmation confirmation;
    private SecureChars pin;

    /**
     * Constructor for creating a new <code>PinRequiredCommand</code> instance.
     *
     * @param confirmation <code>AstConfirmation</code> object
     * @param pin the PIN
     */
    public PinRequiredCommand(AstConfirmation confirmation, SecureChars pin) {

        // Neither argument is checked, so a null confirmation only fails later, in equals or
        // hashCode.
        this.confirmation = confirmation;
        this.pin = pin;
    }

    /**
     * {@inheritDoc}
     *
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).confirmPin(confirmation, pin);
    }

    /**
     * (non-Javadoc)
     * <p>
     *
     * Compares the given object with the current <code>PinRequiredCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     *
     * - confirmation
     * <p>
     * - pin
     *
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {

        // A null argument fails instanceof, so equals(null) returns false.
        if ( !(o instanceof PinRequiredCommand) ) {
            return false;
        } else {

            PinRequiredCommand other = (PinRequiredCommand)o;

            // The confirmation must be non-null here, as in hashCode; a null pin is accepted.
            if (!confirmation.equals(other.confirmation) ||
                    !Objects.equals(pin, other.pin)) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * (non-Javadoc)
     * <p>
     *
     * Returns a hash code BY summing up the hash codes of all elements of this
     * <code>PinRequiredCommand</code> instance and multiplying the result by 31.
     * <p>
     *
     * - confirmation
     * <p>
     * - pin
     *
     * @return hash code of the PinRequiredCommand instance
     */
    public final int hashCode() {
        int hash = 17;

        // With confirmation hash c and a null pin, the result is (17*31+c)*31 = (527+c)*31.
        hash = hash * 31 + confirmation.hashCode();
        // A null pin contributes 0.
        hash = hash * 31 + (pin==null?0:pin.hashCode());


        return hash;
    }

    /**
     * (non-Javadoc)
     * 
     * @return the simple class name of this <code>PinRequiredCommand</code>
     */
    public String toString() {
        
        // Only the class name is returned, so toString never exposes the PIN.
        return this.getClass().getSimpleName();
    }
    
}
