package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Asks the MidentityModel to request a set-property direction.
 *
 */
public final class SetPropertyRequestCommand extends TaskBase{

    /**
     * {@inheritDoc}
     */
    public final void execute() {

        ((MidentityModel)listener).requestSetProperty();
    }

    /**
     * (non-Javadoc)
     *
     * Checks if the given object is equal to this <code>SetPropertyRequestCommand</code>
     *
     * @param o the object to compare with `this`
     * @return true if the given object is an instance of <code>SetPropertyRequestCommand</code>
     */
    public final boolean equals(Object o) {

        // Also false for null; equals ignores the listener, because the class has no fields.
        if ( !(o instanceof SetPropertyRequestCommand) ) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // A constant hash agrees with equals, which treats all instances as equal.
        return 17;
    }
}
