package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Drives the set and get property flows through the session state: each request moves
 * WAIT_FOR_REQUEST to SET_GET_PROPERTY_REQUEST, the begin notification moves it to
 * SET_GET_PROPERTY_BEGIN, a call moves it to SET_GET_PROPERTY, and the end notification returns it
 * to WAIT_FOR_REQUEST.
 */
public final class PropertyCommands
{
	private final SdkApi session;
	/**
	 * Remembers which flow was started, so reportUnexpectedCommand can answer with the matching
	 * begin callback; it stays null until a request has been sent.
	 */
	private PropertyMode mode;

	public PropertyCommands (SdkApi session)
	{
		super();
		this.session = session;
	}

	/**
	 *
	 * @return AstStatus
	 */
	public final AstStatus sendSetPropertyRequest ()
	{
		// check state
		try
		{
			// Only accepted while idle; on any other state nothing is sent and the state is left
			// unchanged.
			session.requireState (CommandState.WAIT_FOR_REQUEST);
		}
		catch (CommException commEx)
		{
			session.dispatch(new RetryStatus( AstStatus.INVALID_STATE, -1, -1 ));
			session.dispatch( new Report( commEx.code, commEx.detail ));
			return AstStatus.INVALID_STATE;
		}

		// change state
		session.state = CommandState.SET_GET_PROPERTY_REQUEST;
		mode = PropertyMode.SET;

		// send reset
		try
		{
			this.session.dispatchToMidentity( new ResetCommand() );
		}
		catch (CommException commEx)
		{
			session.dispatch(new RetryStatus( AstStatus.INTERNAL_ERROR, -1, -1 ));
			session.dispatch( new Report( commEx.code, commEx.detail ));
			return AstStatus.INTERNAL_ERROR;
		}

		// return result
		return AstStatus.OK;
	}

	/**
	 * Must follow a successful notifySetPropertyBegin; type and owner must not be null, and data
	 * may be null, in which case only the key is validated.
	 */
	public final AstStatus setProperty(String key, byte[] data, AstPropertyType type, AstPropertyOwner owner, int ttl, int offset)
	{
		// check state
		try
		{
			this.session.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
		}
		catch ( CommException commEx )
		{
			session.dispatch(new RetryStatus( AstStatus.INVALID_STATE, -1, -1 ));
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}
		// check parameters
		if (type == null)
		{
			session.dispatch(new RetryStatus(AstStatus.INVALID_PARAMETER, -1, -1));
			this.session.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkErrorCode2.PARAM_PROPERTY_TYPE_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		if (owner == null)
		{
			session.dispatch(new RetryStatus(AstStatus.INVALID_PARAMETER, -1, -1));
			this.session.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkErrorCode2.PARAM_PROPERTY_OWNER_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		// A false result from validateString returns with no status or report sent here.
		if (!ParameterProperty.SetProperty_PropertyKey_Parameter_Properties.validateString(key, session))
		{
			return AstStatus.INVALID_PARAMETER;
		}
		// The device name is checked twice: against its own rules and then against a minimum of 3
		// bytes, counted as raw bytes rather than characters.
		if ("KS.DeviceName".equals(key) && data != null) {
			if (!ParameterProperty.SetProperty_DeviceName_Parameter_Properties.validateString(new String(data), session))
				return AstStatus.INVALID_PARAMETER;
			if (data.length < 3) {
				session.dispatch(new RetryStatus(AstStatus.INVALID_PARAMETER, -1, -1));
				this.session.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkErrorCode2.SETPROPERTY_PARAMETER_DEVICENAME_IS_TOO_SHORT.code));
				return AstStatus.INVALID_PARAMETER;
			}
		}
		if (data != null) {
			// The bytes are decoded with the platform default charset for validation only; the raw
			// array is what gets sent.
			if (!ParameterProperty.SetProperty_PropertyData_Parameter_Properties.validateString(new String(data), session))
				return AstStatus.INVALID_PARAMETER;
		}

		// change state
		this.session.state = CommandState.SET_GET_PROPERTY;
		try
		{
			this.session.dispatchToMidentity( new SetPropertyCommand( key, data, type, owner, ttl, offset ) );
		}
		catch ( CommException commEx )
		{
			session.dispatch(new RetryStatus( AstStatus.INTERNAL_ERROR, -1, -1 ));
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	/**
	 * Get failures are reported through a property event with empty data, not a retry status as on
	 * the set side.
	 */
	public final AstStatus sendGetPropertyRequest ()
	{
		// check state
		try
		{
			this.session.requireState( CommandState.WAIT_FOR_REQUEST );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new PropertyEvent ( AstStatus.INVALID_STATE, null, null, 0 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}

		// change state
		this.session.state = CommandState.SET_GET_PROPERTY_REQUEST;
		this.mode = PropertyMode.GET;
		try
		{
			// The get flow opens with a close-session command where the set flow sends a reset.
			this.session.dispatchToMidentity( new CloseSessionCommand() );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new PropertyEvent ( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	/**
	 * The key is validated after the owner check, so a null owner is reported even if the key is
	 * also invalid.
	 */
	public final AstStatus getProperty(String key, AstPropertyOwner owner)
	{
		// check state
		try
		{
			this.session.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new PropertyEvent ( AstStatus.INVALID_STATE, null, null, 0 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}
		// check parameters
		if (owner == null)
		{
			this.session.dispatch( new PropertyEvent ( AstStatus.INVALID_PARAMETER, null, null, 0 ) );
			this.session.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkErrorCode2.PARAM_PROPERTY_OWNER_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		if (!ParameterProperty.GetProperty_PropertyKey_Parameter_Properties.validateString(key, session))
		{
			return AstStatus.INVALID_PARAMETER;
		}

		// change state
		this.session.state = CommandState.SET_GET_PROPERTY;
		try
		{
			// The get request is sent with key and owner only.
			this.session.dispatchToMidentity( new SetPropertyCommand2( key, owner ) );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new PropertyEvent ( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	public final void notifySetPropertyBegin(AstStatus status)
	{
		// INVALID_STATE and INTERNAL_ERROR leave the state unchanged so the flow cannot proceed;
		// every other status, including other failures, opens the begin state. The listener is
		// told in every case.
		if ( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.session.state = CommandState.SET_GET_PROPERTY_BEGIN;
		this.session.listener.onSetPropertyBegin( this.session.session.getDeviceType(), status );
	}

	public final void notifyGetPropertyBegin(AstStatus status)
	{
		if ( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.session.state = CommandState.SET_GET_PROPERTY_BEGIN;
		this.session.listener.onGetPropertyBegin( this.session.session.getDeviceType(), status );
	}

	public final void notifySetPropertyEnd( AstStatus status, int actualTtl, int amountWritten )
	{
		// Parameter, state and internal errors keep the flow in its current state; any other
		// status ends it.
		if ( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.session.state = CommandState.WAIT_FOR_REQUEST;
		this.session.listener.onSetPropertyEnd( this.session.session.getDeviceType(), status, actualTtl, amountWritten );
	}

	public final void notifyGetPropertyEnd( AstStatus status, byte[] data, AstPropertyType type, int ttl )
	{
		if ( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.session.state = CommandState.WAIT_FOR_REQUEST;
		// The fourth listener argument is always passed as 0.
		this.session.listener.onGetPropertyEnd( this.session.session.getDeviceType(), status, data, type, 0, ttl );
	}

	/**
	 * A null mode, before any request, falls into the get branch.
	 */
	public final void reportUnexpectedCommand()
	{
		if ( mode == PropertyMode.SET )
		{
			this.session.listener.onSetPropertyBegin( this.session.session.getDeviceType(), AstStatus.INVALID_STATE );
			this.session.listener.onReport( this.session.session.getDeviceType(), SdkErrorCode2.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
		}
		else
		{
			this.session.listener.onGetPropertyBegin( this.session.session.getDeviceType(), AstStatus.INVALID_STATE );
			this.session.listener.onReport( this.session.session.getDeviceType(), SdkErrorCode2.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
		}
	}

	enum PropertyMode
	{
		GET, SET
	};
}
