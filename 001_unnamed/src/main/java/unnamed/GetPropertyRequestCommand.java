package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Asks the MidentityModel to request a get-property direction.
 *
 */
public final class GetPropertyRequestCommand extends TaskBase{

    /**
     * {@inheritDoc}
     */
    public final void execute() {

        ((MidentityModel)listener).requestGetProperty();
    }

    /**
     * (non-Javadoc)
     *
     * Checks if the given object is equal to this <code>GetPropertyRequestCommand</code>
     *
     * @param o the object to compare with `this`
     * @return true if the given object is an instance of <code>GetPropertyRequestCommand</code>
     */
    public final boolean equals(Object o) {

        // The class holds no state, so every instance equals every other one.
        if ( !(o instanceof GetPropertyRequestCommand) ) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // A constant hash is required because all instances are equal.
        return 17;
    }
}
