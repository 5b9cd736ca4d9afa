package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.List;

/**
 * Command passing a list of device ids to the session handler
 * 
 */
public final class DevicesDetectedCommand extends TaskBase {

    /**
     * The list is kept by reference, not copied; changes the caller makes later show in execute,
     * equals and hashCode.
     */
    final  private List<String> deviceIds;

    /**
     * <code>DevicesDetectedCommand</code> class constructor.
     * 
     */
    public DevicesDetectedCommand(final List<String> deviceIds) {

        this.deviceIds = deviceIds;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws CommException
     */
    public final void execute() throws CommException {
        
        ((MidentityModel)listener).onDetected(deviceIds);
    }

    /**
     * Checks if the given object is equal to the current <code>DevicesDetectedCommand</code> object.
     * 
     * @param o the object to compare with {@code this}
     * @return true if given object is a <code>DevicesDetectedCommand</code> and has the same List object, false otherwise
     */
    public final boolean equals(Object o) {
        
        // null is not an instance, so equals(null) is false.
        if ( !(o instanceof DevicesDetectedCommand) ) {
            return false;
        }
        
        DevicesDetectedCommand other = (DevicesDetectedCommand)o;

        // Two null lists are equal.
        if(this.deviceIds ==null) {
            return (other.deviceIds ==null);
        }
        else {
            // List equality is element-wise and in order.
            if ( !this.deviceIds.equals(other.deviceIds) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates and returns a hash code for the current <code>DevicesDetectedCommand</code> object.
     * 
     * @return an integer hash code for the object
     */
    public final int hashCode() {

        // Matches equals: a null list hashes to 0, otherwise List.hashCode, which depends on the
        // elements and their order.
        return deviceIds == null ? 0 : deviceIds.hashCode();
    }
}
