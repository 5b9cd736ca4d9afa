/*
 * Carries one connection state with no shutdown check, so the SdkApi callback runs even while the
 * api is shutting down; equality and hashing depend only on that state.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

/**
 * Sends a device connection state to SdkApi along with its device type, or else to MidentityModel.
 */
public final class DeviceConnectionAction extends TaskBase {

	private AstConnectionState state;

	public DeviceConnectionAction (AstConnectionState state) {
		this.state = state;
	}

	public final void execute () {
		// A listener that is not an SdkApi must be a MidentityModel, or the cast in the else
		// branch throws a ClassCastException.
		if ( this.listener instanceof SdkApi ) {
			SdkApi api = (SdkApi) this.listener;
			api.listener.onDeviceConnection ( api.session.getDeviceType (), state );
		} else ((MidentityModel) this.listener).setDeviceConnectionState ( this.state );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof DeviceConnectionAction) ) return false;
		DeviceConnectionAction object = (DeviceConnectionAction) obj;
		return this.state.equals ( object.state );
	}

	@Override
	public final int hashCode () {
		int result = 17;
		return result * 31 + this.state.hashCode ();
	}

	@Override
	public final String toString () {
		// Starts from the simple class name, so state S prints as DeviceConnectionAction(S).
		StringBuffer sb = new StringBuffer ( this.getClass ().getSimpleName () );
		sb.append ( "(" ).append ( this.state ).append ( ")" );
		return sb.toString ();
	}
}
