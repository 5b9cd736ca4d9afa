package unnamed;

import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * <code>InformationCommand</Code> passes device information
 * to the session handler.
 *
 */
public final class InformationCommand extends TaskBase {

    private HashMap<AstInformationKey, byte[]> information;

    /**
     * Constructor for creating a new <code>InformationCommand</code> instance.
     *
     * @param information information
     */
    public InformationCommand(HashMap<AstInformationKey, byte[]> information ) {

        this.information = information;
    }

    /**
     * {@inheritDoc}
     *
     * @throws CommException if the method call is not executed properly
     */
    public final void execute() throws CommException {

        ((MidentityModel)listener).onDeviceInformation(information);
    }

    /**
     * (non-Javadoc)
     * <p>
     *
     * Compares the given object with the current <code>InformationCommand</code>
     * instance by comparing the properties of both instances.
     * <p>
     *
     * - information
     *
     * @param o the object to compare with {@code this}
     * @return true if both instances are equal, false otherwise
     */
    public final boolean equals(Object o) {

        if ( o instanceof InformationCommand ) {

            // Each key must be in the other map, where the same key's value is compared with its
            // own.
            Set<AstInformationKey> keys = information.keySet();
            Set<AstInformationKey> otherKeys = ((InformationCommand)o).information.keySet();

            // A size mismatch returns false before any key is looked at.
            if (information.entrySet().size() != ((InformationCommand)o).information.entrySet().size()) {
                return false;
            }
            else {
                for (AstInformationKey key : keys) {
                    if (!otherKeys.contains(key)) {
                        return false;
                    }
                    for (AstInformationKey otherKey : otherKeys) {
                        if(key == otherKey) {
                            // The length check comes before the content check, so a null value
                            // throws here.
                            if (information.get(key).length != ((InformationCommand) o).information.get(otherKey).length) {
                                return false;
                            } else {
                                if (!Arrays.equals(information.get(key), ((InformationCommand) o).information.get(otherKey))) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     *
     * (non-Javadoc)
     * <p>
     *
     * Returns a hash code BY summing up the hash codes of all elements of this
     * <code>InformationCommand</code> instance and multiplying the result by 31.
     * <p>
     *
     * - information keys and values
     *
     * @return hash code of the InformationCommand instance
     */
    public final int hashCode() {
        int hash = 17;

        // The result depends on the map's iteration order.
        for (AstInformationKey key : information.keySet()) {
            hash = hash * 31 + key.hashCode();
            hash = hash * 31 + Arrays.hashCode(information.get(key));
        }

        return hash;
    }
}
