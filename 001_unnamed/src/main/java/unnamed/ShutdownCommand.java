/*
 * A task carrying one CommKey that asks its listener to handle an exit with that key. It picks the
 * ModelHandler or MidentityModel overload by the listener's runtime type. Two commands are equal
 * when their keys are equal.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.TaskBase;

public final class ShutdownCommand extends TaskBase
{
	public ShutdownCommand( CommKey command )
	{
		super();
		this.command = command;
	}

	@Override
	public final void execute() throws CommException
	{
		// Any listener other than a ModelHandler is cast to MidentityModel, so another type
		// would throw ClassCastException.
		if ( listener instanceof ModelHandler )
		{
			((ModelHandler)listener).handleExit( command );
		}
		else 
		{
			((MidentityModel)listener).handleExit( command );
		}
	}

	@Override
	public final boolean equals( Object obj )
	{
		if ( !( obj instanceof ShutdownCommand ) )
		{
			return false;
		}
		ShutdownCommand that = (ShutdownCommand) obj;
		// A null key throws NullPointerException here, in hashCode and nowhere earlier.
		return this.command.equals( that.command );
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		// The hash is 527 plus the key's hash, so equal keys give equal hashes.
		return 17 * prime + this.command.hashCode();
	}

	@Override
	public final String toString()
	{
		return super.toString() + "(" + this.command + ")";
	}

	private final CommKey command;
}
