/*
 * Task that makes its listener, which must be a NativeSsmsConnection, run fetchRisks; a
 * CommException from it propagates out of execute. All instances are equal.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class FetchDataAction extends TaskBase {

	public final void execute () throws CommException {
		((NativeSsmsConnection) this.listener).fetchRisks ();
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof FetchDataAction) ) return false;
		else return true;
	}

	@Override
	public final int hashCode () {
		return 17;
	}
}
