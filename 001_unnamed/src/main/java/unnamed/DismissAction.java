/*
 * Task that calls terminate on a ModelHandler listener or stop on a MidentityModel listener; any
 * other listener raises a RuntimeException. Every instance equals every other.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class DismissAction extends TaskBase {

	public final void execute () {
		if ( this.listener instanceof ModelHandler ) ((ModelHandler) this.listener).terminate();
		else if ( this.listener instanceof MidentityModel ) ((MidentityModel) this.listener).stop();
		else throw new RuntimeException ( "Unsupported destinaition" );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof DismissAction) ) return false;
		else return true;
	}

	@Override
	public final int hashCode () {
		return 17;
	}
}
