package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Reports the end of activation with its status to the SdkApi listener.
 */
public final class StatusAction extends TaskBase {

	private AstStatus status;

	public StatusAction (AstStatus status) {
		this.status = status;
	}

	public final void execute () {
		((SdkApi) this.listener).notifyActivationEnd ( this.status );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof StatusAction) ) return false;
		// A null status makes equals and hashCode throw.
		return this.status.equals ( ((StatusAction) obj).status );
	}

	@Override
	public final int hashCode () {
		return 17 * 31 + this.status.hashCode ();
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.status ).append ( ")" );
		return sb.toString ();
	}
}
