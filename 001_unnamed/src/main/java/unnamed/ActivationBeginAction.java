/*
 * Task that tells the SdkApi listener's own listener that activation began, passing the session
 * device type, unless the api is shutting down; every instance equals every other and hashes to
 * 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ActivationBeginAction extends TaskBase {

	public final void execute () {
		SdkApi api = (SdkApi) this.listener;
		if ( api.state != CommandState.SHUTTING_DOWN ) api.listener.onActivationBegin ( api.session.getDeviceType () );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof ActivationBeginAction) ) return false;
		else return true;
	}

	@Override
	public final int hashCode () {
		return 17;
	}

	@Override
	public final String toString () {
		return super.toString ();
	}
}
