package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * <code>ConfirmationKeysCommand</Code> passes a confirmation together with
 * the keys A, B and C to the session handler.
 * 
 */
public final class ConfirmationKeysCommand extends TaskBase {

    private AstConfirmation confirmation;
    private SecureChars keyA;
    private SecureChars keyC;
    private SecureChars keyB;
    
    /**
     * Constructor for creating a new <code>ConfirmationKeysCommand</code> instance.
     * 
     * @param confirmation <code>AstConfirmation</code> object
     * @param keyA Key A
     * @param keyB Key B
     * @param keyC Key C
     */
    public ConfirmationKeysCommand(AstConfirmation confirmation, SecureChars keyA, SecureChars keyB, SecureChars keyC) {
        
        this.confirmation = confirmation;
        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).changePin(confirmation, keyA, keyB, keyC);
    }

    /**
     * (non-Javadoc)
     * <p>
     * 
     * Compares the given object with the current <code>ConfirmationKeysCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     * 
     * - confirmation
     * <p>
     * - keyA, keyB, keyC
     * 
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {
        
        if ( !(o instanceof ConfirmationKeysCommand) ) {
            return false;
        } else {

            // confirmation must be non-null; the keys may each be null, and two null keys count as
            // equal.
            ConfirmationKeysCommand other = (ConfirmationKeysCommand)o;
            
            if (!confirmation.equals(other.confirmation) ||
                    !(keyA==null?other.keyA==null:keyA.equals(other.keyA)) ||
                    !(keyC==null?other.keyC==null:keyC.equals(other.keyC))||
                    !(keyB==null?other.keyB==null:keyB.equals(other.keyB))) {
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
     * <code>ConfirmationKeysCommand</code> instance and multiplying the result by 31.
     * <p>
     * 
     * - confirmation
     * <p>
     * - keyA, keyB, keyC
     * 
     * @return hash code of the ConfirmationKeysCommand instance
     */
    public final int hashCode() {
        int hash = 17;
    
        // Fields are mixed with 31 from a seed of 17, keys in the order A, C, B as in equals; a
        // null key adds 0.
        hash = hash * 31 + confirmation.hashCode();
        hash = hash * 31 + (keyA==null?0:keyA.hashCode());
        hash = hash * 31 + (keyC==null?0:keyC.hashCode());
        hash = hash * 31 + (keyB==null?0:keyB.hashCode());
    
        return hash;
    }
}
