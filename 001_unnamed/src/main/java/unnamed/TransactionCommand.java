package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * <code>TransactionCommand</Code> passes a confirmation together with a text
 * to the session handler.
 * 
 */
public final class TransactionCommand extends TaskBase {

    /**
     * Both fields are set once, in the constructor. equals and hashCode call methods on both, so
     * neither is expected to be null.
     */
    private AstConfirmation confirmation;
    private String text;
    
    /**
     * Constructor for creating a new <code>TransactionCommand</code> instance.
     * 
     * @param confirmation <code>AstConfirmation</code> object
     * @param text text meant for confirmation
     */
    public TransactionCommand(AstConfirmation confirmation, String text) {
        
        this.confirmation = confirmation;
        this.text = text;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).confirmTransaction(confirmation, text);
    }

    /**
     * (non-Javadoc)
     * <p>
     * 
     * Compares the given object with the current <code>TransactionCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     * 
     * - confirmation
     * <p>
     * - text
     * 
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {
        
        // instanceof also rejects null, so equals(null) returns false without touching the fields.
        if ( !(o instanceof TransactionCommand) ) {
            return false;
        } else {

            TransactionCommand other = (TransactionCommand)o;
            
            // confirmation and text must both be non-null.
            if (!confirmation.equals(other.confirmation) ||
                    !text.equals(other.text)) {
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
     * <code>TransactionCommand</code> instance and multiplying the result by 31.
     * <p>
     * 
     * - confirmation
     * <p>
     * - text
     * 
     * @return hash code of the TransactionCommand instance
     */
    public final int hashCode() {
        
        int hash = 17;
    
        // Mixed with 31 from a seed of 17, using the same fields as equals.
        hash = hash * 31 + confirmation.hashCode();
        // The result is (17 * 31 + h1) * 31 + h2, which is 16337 + 31 * h1 + h2, where h1 is the
        // confirmation hash and h2 the text hash. Int overflow wraps silently.
        hash = hash * 31 + text.hashCode();
        
        return hash;
    }

    /**
     * (non-Javadoc)
     * 
     * @return the simple class name of this <code>TransactionCommand</code>
     */
    public String toString() {

        // Only the class name is returned, so neither the confirmation nor the text ever appears
        // through toString.
        return this.getClass().getSimpleName();
    }

}
