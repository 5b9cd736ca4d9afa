/*
 * Task carrying a property name and an owner that asks a MidentityModel listener to read that
 * property; equality and hash use both fields.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class GetPropertyCommand extends TaskBase{

    private AstPropertyOwner owner;
    private String propertyName;

    public GetPropertyCommand(String propertyName, AstPropertyOwner owner){
        this.propertyName = propertyName;
        this.owner = owner;
    }

    @Override
    public final void execute() throws CommException {
        ((MidentityModel) (listener)).getProperty(propertyName, owner);
    }


    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof GetPropertyCommand)) {
            return false;
        }
        GetPropertyCommand other = (GetPropertyCommand) obj;
        // propertyName must be non-null here, while owner is compared by reference with ==.
        if (this.propertyName.equals(other.propertyName)) {
            if (this.owner == other.owner) {

                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses 17 as the multiplier too: with name hash n and owner hash o the result is 17 * (289
        // + n) + o, and owner must be non-null here.
        int hc = 17;
        hc = 17 * hc + this.propertyName.hashCode();
        hc = 17 * hc + owner.hashCode();
        return hc;
    }
}
