package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Command passing a status to the session handler
 * 
 */
public final class ConnectResultCommand extends TaskBase {

    /**
     * This is the only state; equals, hashCode and toString all derive from it.
     */
    final  private AstStatus status;

    /**
     * <code>ConnectResultCommand</code> class constructor.
     * 
     */
    public ConnectResultCommand(final AstStatus status) {

        // A null status is stored without a check; equals and hashCode then throw
        // NullPointerException, while toString prints null.
        this.status = status;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * @throws CommException
     */
    public final void execute() throws CommException {
        
        ((MidentityModel)listener).onConnected(status);
    }

    /**
     * Checks if the given object is equal to the current <code>ConnectResultCommand</code> object.
     * 
     * @param o the object to compare with {@code this}
     * @return true if given object is a <code>ConnectResultCommand</code> and has the same AstStatus object, false otherwise
     */
    public final boolean equals(Object o) {
        
        // instanceof is false for null, so equals(null) returns false before status is
        // dereferenced.
        if ( !(o instanceof ConnectResultCommand) ) {
            return false;
        }
        
        ConnectResultCommand other = (ConnectResultCommand)o;

        // status must be non-null.
        if ( !this.status.equals(other.status) ) {
            return false;
        }
        return true;
    }

    /**
     * Creates and returns a hash code for the current <code>ConnectResultCommand</code> object.
     * 
     * @return an integer hash code for the object
     */
    public final int hashCode() {

        // Throws on a null status.
        return status.hashCode();
    }

    /**
     * (non-Javadoc)
     * 
     * @return <code>ConnectResultCommand</code> string representation
     */
    public final String toString() {

        // Appends the status in parentheses after the TaskBase string.
        return super.toString() +"("+ status +")";
    }
}
