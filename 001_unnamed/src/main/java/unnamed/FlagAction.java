package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Carries a busy flag for a MidentityModel. Other listeners ignore it silently.
 */
public final class FlagAction extends TaskBase {

	private boolean enabled;

	public FlagAction (boolean enabled) {
		this.enabled = enabled;
	}

	public final void execute () {
		if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).setInteractive ( enabled );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof FlagAction) ) return false;
		else if ( this.enabled == ((FlagAction) obj).enabled ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		// Equal flags give equal hashes, matching equals.
		return Boolean.valueOf ( this.enabled ).hashCode ();
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.enabled ).append ( ")" );
		return sb.toString ();
	}
}
