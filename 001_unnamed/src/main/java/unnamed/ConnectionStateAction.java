/*
 * Task that delivers one connection state to whichever receiver its listener is: ModelHandler is
 * tested first, then MidentityModel, and anything else is treated as a BidRequester. There is no
 * shutdown check.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ConnectionStateAction extends TaskBase {

	private AstConnectionState state;

	public ConnectionStateAction (AstConnectionState state) {
		this.state = state;
	}

	public final void execute () {
		// A listener of none of the three types fails the final cast with a ClassCastException.
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).notifyConnectionState ( this.state );
		else if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).setServerConnectionState ( this.state );
		else ((BidRequester) this.listener).onConnectionStateChanged ( this.state );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ConnectionStateAction) ) return false;
		else return this.state.equals ( ((ConnectionStateAction) obj).state );
	}

	@Override
	public final int hashCode () {
		// equals and hashCode both depend only on state.
		return 17 * 31 + this.state.hashCode ();
	}

	@Override
	public final String toString () {
		StringBuffer sb = new StringBuffer ( super.toString () );
		sb.append ( "(" ).append ( this.state ).append ( ")" );
		return sb.toString ();
	}

}
