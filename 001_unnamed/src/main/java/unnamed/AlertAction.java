/*
 * Task that holds a sub system and error code and, when run, passes both to its listener's alert
 * method, so the listener must be an SdkApi.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * An alert (sub system and error code), forwarded to SdkApi.alert.
 */
public final class AlertAction extends TaskBase {

	private int subSystem;
	private int errorCode;

	public AlertAction (int subSystem, int errorCode) {
		this.subSystem = subSystem;
		this.errorCode = errorCode;
	}

	public final void execute () {
		((SdkApi) this.listener).alert ( this.subSystem, this.errorCode );
	}

	@Override
	public final boolean equals (Object obj) {
		// Equal when both numbers match, so dispatch drops an identical alert while one is still
		// queued.
		if ( !(obj instanceof AlertAction) ) return false;
		else if ( this.subSystem == ((AlertAction) obj).subSystem && this.errorCode == ((AlertAction) obj).errorCode ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		// Example: sub system 2 and error code 5 give (17 * 31 + 2) * 31 + 5 = 16404.
		int result = 17;
		result = result * 31 + this.subSystem;
		result = result * 31 + this.errorCode;
		return result;
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( this.getClass ().getSimpleName () );
		sb.append ( "(" ).append ( this.subSystem ).append ( ", " ).append ( this.errorCode ).append ( ")" );
		return sb.toString ();
	}
}
