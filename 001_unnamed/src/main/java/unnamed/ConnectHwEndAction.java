/*
 * Task that reports the end of a hardware connect, with its status, to the SdkApi listener's
 * callback; it is skipped while the api is shutting down, and toString appends the status in
 * parentheses.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ConnectHwEndAction extends TaskBase {

	private AstStatus status;

	public ConnectHwEndAction (AstStatus status) {
		this.status = status;
	}

	public final void execute () {
		SdkApi api = (SdkApi) this.listener;
		if ( api.state != CommandState.SHUTTING_DOWN ) api.listener.onConnectHwDeviceEnd ( status );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ConnectHwEndAction) ) return false;
		ConnectHwEndAction object = (ConnectHwEndAction) obj;
		// status must be non-null, since equals and hashCode both call methods on it directly.
		if ( this.status.equals ( object.status ) ) return true;
		else return false;
	}

	@Override
	public final int hashCode () {
		int result = 17;
		return result * 31 + this.status.hashCode ();
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.status ).append ( ")" );
		return sb.toString ();
	}
}
