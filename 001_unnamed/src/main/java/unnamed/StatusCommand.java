package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Command passing a status to the session handler
 * 
 */
public final class StatusCommand extends TaskBase {

    final  private AstStatus status;

    /**
     * <code>StatusCommand</code> class constructor.
     * 
     */
    public StatusCommand(final AstStatus status) {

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
     * Checks if the given object is equal to the current <code>StatusCommand</code> object.
     * 
     * @param o the object to compare with {@code this}
     * @return true if given object is a <code>StatusCommand</code> and has the same AstStatus object, false otherwise
     */
    public final boolean equals(Object o) {
        
        if ( !(o instanceof StatusCommand) ) {
            return false;
        }
        
        StatusCommand other = (StatusCommand)o;

        // status must be non-null.
        if ( !this.status.equals(other.status) ) {
            return false;
        }
        return true;
    }

    /**
     * Creates and returns a hash code for the current <code>StatusCommand</code> object.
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
     * @return <code>StatusCommand</code> string representation
     */
    public final String toString() {

        return super.toString() +"("+ status +")";
    }
}
