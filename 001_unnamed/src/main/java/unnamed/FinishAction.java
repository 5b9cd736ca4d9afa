/*
 * Task that calls finishRequest on its SdkApi listener; every instance equals every other and
 * hashes to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class FinishAction extends TaskBase {

	public final void execute () {
		((SdkApi) this.listener).finishRequest ();
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof FinishAction) ) return false;
		else return true;
	}

	@Override
	public final int hashCode () {
		return 17;
	}

}
