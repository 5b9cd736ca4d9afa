package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Task that starts reactivation on a ModelHandler listener with two SecureChars values and a
 * name.
 */
public final class DispatchTask extends TaskBase {

    private final SecureChars source;
    private final SecureChars target;
    private final String name;

    public DispatchTask(SecureChars source, String name, SecureChars target) {
        this.source = source;
        this.target = target;
        this.name = name;
    }

    public final void execute() throws CommException {
        ((ModelHandler) listener).startReactivation(source, name, target);
    }

    @Override
    public final boolean equals(Object o) {
        if ( ! (o instanceof DispatchTask))
            return false;
        final DispatchTask other = (DispatchTask) o;
        // Each field is compared null-safely, so null fields only match null.
        return (source != null ? source.equals(other.source) : other.source == null)
                && (target != null ? target.equals(other.target) : other.target == null)
                && (name != null ? name.equals(other.name) : other.name == null)
                ;

    }

    @Override
    public final int hashCode() {
        // The order of fields here differs from equals, which does not matter for correctness.
        // Both still use the same three fields.
        Integer result = 17;
        result = 31 * result + (target != null ? target.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Only the name is shown; the SecureChars values are left out of the string.
        return getClass().getSimpleName() + "(" + name + ")";
    }

}
