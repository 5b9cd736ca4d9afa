package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * An alert (sub system and error code), forwarded to SdkApi.alert.
 */
public final class ProgressAction extends TaskBase {

	private int current;
	private int max;

	public ProgressAction (int current, int max) {
		this.current = current;
		this.max = max;
	}

	public final void execute () {
		((SdkApi) this.listener).alert ( this.current, this.max );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ProgressAction) ) return false;
		else if ( this.current == ((ProgressAction) obj).current && this.max == ((ProgressAction) obj).max ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		// For example, (1, 2) gives (17*31+1)*31+2 = 16370.
		int result = 17;
		result = result * 31 + this.current;
		result = result * 31 + this.max;
		return result;
	}

	@Override
	public final String toString () {
		// Prints only the class name and values, not the base task text.
		StringBuffer sb = new StringBuffer ( this.getClass ().getSimpleName () );
		sb.append ( "(" ).append ( this.current ).append ( ", " ).append ( this.max ).append ( ")" );
		return sb.toString ();
	}
}
