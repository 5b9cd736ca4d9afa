package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * <code>PinChangeCommand</Code> passes a confirmation together with
 * the old PIN, the PUK and the new PIN to MidentityModel.changePin.
 * 
 */
public final class PinChangeCommand extends TaskBase {

    private AstConfirmation confirmation;
    private SecureChars oldPin;
    private SecureChars newPin;
    private SecureChars puk;
    
    /**
     * Constructor for creating a new <code>PinChangeCommand</code> instance.
     * 
     * @param confirmation <code>AstConfirmation</code> object
     * @param oldPin current PIN
     * @param puk PUK (empty for a PIN change)
     * @param newPin new PIN
     */
    public PinChangeCommand(AstConfirmation confirmation, SecureChars oldPin, SecureChars puk, SecureChars newPin) {
        
        // confirmation is not checked, but it must be non-null because equals and hashCode
        // dereference it.
        this.confirmation = confirmation;
        this.oldPin = oldPin;
        // The PUK comes third in the constructor and in changePin, before the new PIN, unlike the
        // field declaration order.
        this.puk = puk;
        this.newPin = newPin;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).changePin(confirmation, oldPin, puk, newPin);
    }

    /**
     * (non-Javadoc)
     * <p>
     * 
     * Compares the given object with the current <code>PinChangeCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     * 
     * - confirmation
     * <p>
     * - oldPin, puk, newPin
     * 
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {
        
        // A null argument fails instanceof, so equals(null) returns false before confirmation is
        // read.
        if ( !(o instanceof PinChangeCommand) ) {
            return false;
        } else {

            // confirmation must be non-null; oldPin, puk and newPin may each be null, and two nulls
            // count as equal.
            PinChangeCommand other = (PinChangeCommand)o;
            
            if (!confirmation.equals(other.confirmation) ||
                    !(oldPin==null?other.oldPin==null:oldPin.equals(other.oldPin)) ||
                    !(newPin==null?other.newPin==null:newPin.equals(other.newPin))||
                    !(puk==null?other.puk==null:puk.equals(other.puk))) {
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
     * <code>PinChangeCommand</code> instance and multiplying the result by 31.
     * <p>
     * 
     * - confirmation
     * <p>
     * - oldPin, puk, newPin
     * 
     * @return hash code of the PinChangeCommand instance
     */
    public final int hashCode() {
        int hash = 17;
    
        // Fields are mixed with 31 from a seed of 17, in the order oldPin, newPin, puk as in equals;
        // a null value adds 0.
        hash = hash * 31 + confirmation.hashCode();
        // With confirmation hash c and all three PINs null, the result is (17*31+c)*31*31*31 =
        // (527+c)*29791.
        hash = hash * 31 + (oldPin==null?0:oldPin.hashCode());
        hash = hash * 31 + (newPin==null?0:newPin.hashCode());
        hash = hash * 31 + (puk==null?0:puk.hashCode());
    
        return hash;
    }
}
