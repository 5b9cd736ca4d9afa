/*
 * A task that, when run, passes its stored risk bytes to the listener's setRisks. The listener
 * must be a ModelHandler, or execute throws ClassCastException.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

import java.util.Arrays;

/**
 * Hands received bytes to a ModelHandler. The array is kept by reference, not copied.
 */
public final class SetRisksAction extends TaskBase {

	private byte[] risks;

	public SetRisksAction (byte[] risks) {
		this.risks = risks;
	}

	public final void execute () throws CommException {
		((ModelHandler) this.listener).setRisks ( this.risks );
	}

	@Override
	public final boolean equals (Object obj) {
		if ( !(obj instanceof SetRisksAction) ) return false;
		else return Arrays.equals ( this.risks, ((SetRisksAction) obj).risks );
	}

	@Override
	public final int hashCode () {
		// The hash is 527 plus the array's content hash, which keeps it in line with the
		// content-based equals. Because the array is shared, changing it after creation changes
		// both the equality and the hash.
		return 17 * 31 + Arrays.hashCode ( this.risks );
	}
}
