/*
 * Task that carries an AstStatus and, when a worker runs it, hands that status to its listener's
 * notifyActivationEnd, so the listener must be an SdkApi.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ActivationEnd extends TaskBase {

	private AstStatus status;

	public ActivationEnd (AstStatus status) {
		this.status = status;
	}

	public final void execute () {
		((SdkApi) this.listener).notifyActivationEnd ( this.status );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ActivationEnd) ) return false;
		// Equality rests on status alone, so dispatch skips a second end with the same status
		// while one is queued.
		return this.status.equals ( ((ActivationEnd) obj).status );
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
