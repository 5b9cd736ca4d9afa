/*
 * Lists the states a command session moves through, from login and requests to PIN change,
 * property access, transactions, shutdown and update. Each state is paired with the error code
 * that is reported when a call finds the session in that state. isInProgress separates idle, login
 * and shutdown states from those where work is under way. requireState acts as a guard: it returns
 * when the current state is one of the allowed ones, and otherwise logs and throws.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

public enum CommandState
{
	UNINITIALIZED( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED ),
	INITIALIZED( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_INITIALIZED ),
	WAIT_FOR_LOGIN( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_LOGIN ),
	WAIT_FOR_LOGIN_END( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_LOGIN_END ),
	WAIT_FOR_REQUEST( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_REQUEST ),
	WAIT_FOR_DO_PIN_REQUIRED( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_DO_PIN_REQUIRED ),
	DO_PIN_REQUIRED( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_DO_PIN_REQUIRED ),
	CHANGE_PIN_REQUEST( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_CHANGE_PIN_REQUEST ),
	PIN_CHANGE_BEGIN( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_PIN_CHANGE_BEGIN ),
	DO_PIN_CHANGE( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_DO_PIN_CHANGE ),
	SET_GET_PROPERTY_REQUEST( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY_REQUEST ),
	SET_GET_PROPERTY_BEGIN( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY_BEGIN ),
	SET_GET_PROPERTY( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY ),
	TRANSACTION_BEGIN( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_TRANSACTION_BEGIN ),
	DO_TRANSACTION( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_DO_TRANSACTION ),
	TRANSACTION_BLOCK( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_TRANSACTION_BLOCK ),
	HARDWARE_DISPLAY_MESSAGE( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_HARDWARE_DISPLAY_MESSAGE ),
	
	SHUTTING_DOWN( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_SHUTTING_DOWN ),
	BLOCKED_STATE( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_BLOCKED_STATE ),
	UPDATE( SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_UPDATE );

	/**
	 * Returns true for fourteen of the twenty states. It returns false only for UNINITIALIZED,
	 * INITIALIZED, the two login waits, SHUTTING_DOWN and BLOCKED_STATE, so WAIT_FOR_REQUEST and
	 * UPDATE count as in progress.
	 */
	public final boolean isInProgress()
	{
		if (( this != CommandState.UNINITIALIZED ) && ( this != CommandState.INITIALIZED ) && ( this != CommandState.BLOCKED_STATE ) && ( this != CommandState.WAIT_FOR_LOGIN ) && ( this != CommandState.WAIT_FOR_LOGIN_END ) && ( this != CommandState.SHUTTING_DOWN ))
		{
			return true;
		}
		return false;
	}

	private CommandState( SdkApiErrorCode reportCode )
	{
		this.reportCode = reportCode;
	}

	/**
	 * The thrown code belongs to the current state, not to an expected one. For example, in
	 * INITIALIZED, requireState(WAIT_FOR_LOGIN) throws with the code of
	 * UNEXPECTED_COMMAND_STATE_INITIALIZED. Called with no arguments, it always throws.
	 */
	final void requireState( CommandState... expectedStates ) throws CommException
	{
		for ( final CommandState expectedState : expectedStates )
		{
			if ( this == expectedState )
			{
				return;
			}
		}
		NativeLogger.LOG.appendWithThread( this.tag ).appendText( this.name() );
		throw new CommException( ComponentId.SDK_API_MODEL, this.reportCode.code );
	}

	private String tag = CommonUtils.simpleNameOf( CommandState.class );
	private SdkApiErrorCode reportCode;
}
