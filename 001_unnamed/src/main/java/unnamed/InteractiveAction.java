/*
 * Task that passes a boolean interactive flag to a MidentityModel listener, with equality and hash
 * based only on that flag.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Carries the idle (interactive) flag for a MidentityModel. Other listeners ignore it silently.
 */
public final class InteractiveAction extends TaskBase {

	private boolean interactive;

	public InteractiveAction (boolean interactive) {
		this.interactive = interactive;
	}

	public final void execute () {
		if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).setInteractive ( interactive );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof InteractiveAction) ) return false;
		else if ( this.interactive == ((InteractiveAction) obj).interactive ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		// Boolean hash codes are 1231 for true and 1237 for false, which matches equals.
		return Boolean.valueOf ( this.interactive ).hashCode ();
	}

	@Override
	public final String toString () {
		// Appends the flag to the base string, for example super.toString() followed by "(true)".
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.interactive ).append ( ")" );
		return sb.toString ();
	}
}
