/*
 * Drives the set-property and get-property exchanges of an SdkApi session as a small state machine
 * on api.state. A request call moves WAIT_FOR_REQUEST to SET_GET_PROPERTY_REQUEST and records
 * whether SET or GET was asked. The begin notification then moves the state to
 * SET_GET_PROPERTY_BEGIN. After that, setProperty or getProperty validates its arguments, moves to
 * SET_GET_PROPERTY and sends the command, and the end notification returns to WAIT_FOR_REQUEST.
 * State failures, send failures and null type or owner dispatch the matching end event and a
 * Report, then return the status they reported.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PropertyCommands
{
	private final SdkApi api;
	/**
	 * Written by the two request methods and read only by reportUnexpectedCommand. It is null
	 * until the first request, which that method treats as GET.
	 */
	private PropertyMode mode;

	public PropertyCommands (SdkApi api)
	{
		super();
		this.api = api;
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
			api.requireState (CommandState.WAIT_FOR_REQUEST);
		}
		catch (CommException commEx)
		{
			api.dispatch(new SetPropertyEnd( AstStatus.INVALID_STATE, -1, -1 ));
			api.dispatch( new Report( commEx.code, commEx.detail ));
			return AstStatus.INVALID_STATE;
		}

		// change state
		api.state = CommandState.SET_GET_PROPERTY_REQUEST;
		// The state changes before the send. A send failure therefore returns INTERNAL_ERROR with
		// the session already in SET_GET_PROPERTY_REQUEST.
		mode = PropertyMode.SET;

		// send set property request
		try
		{
			this.api.dispatchToMidentity( new SetPropertyRequestCommand() );
		}
		catch (CommException commEx)
		{
			api.dispatch(new SetPropertyEnd( AstStatus.INTERNAL_ERROR, -1, -1 ));
			api.dispatch( new Report( commEx.code, commEx.detail ));
			return AstStatus.INTERNAL_ERROR;
		}

		// return result
		return AstStatus.OK;
	}

	/**
	 * Checks run in a fixed order: state, type, owner, key, then the device-name rules and the
	 * general data rule. Only the state, null and too-short checks dispatch SetPropertyEnd and a
	 * Report here; the validateString failures just return INVALID_PARAMETER.
	 */
	public final AstStatus setProperty(String key, byte[] data, AstPropertyType type, AstPropertyOwner owner, int ttl, int flags)
	{
		// check state
		try
		{
			this.api.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
		}
		catch ( CommException commEx )
		{
			api.dispatch(new SetPropertyEnd( AstStatus.INVALID_STATE, -1, -1 ));
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}
		// check parameters
		if (type == null)
		{
			api.dispatch(new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1));
			this.api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_PROPERTY_TYPE_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		if (owner == null)
		{
			api.dispatch(new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1));
			this.api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_PROPERTY_OWNER_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		if (!ParameterProperty.SetProperty_PropertyKey_Parameter_Properties.validateString(key, api))
		{
			return AstStatus.INVALID_PARAMETER;
		}
		// For the key KS.DeviceName, the data is decoded with the platform default charset and
		// must pass the device-name rule. It must also be at least 3 bytes long, so 2 bytes fail
		// with DEVICENAME_IS_TOO_SHORT even if the rule accepted them. Null data skips both
		// checks.
		if ("KS.DeviceName".equals(key) && data != null) {
			if (!ParameterProperty.SetProperty_DeviceName_Parameter_Properties.validateString(new String(data), api))
				return AstStatus.INVALID_PARAMETER;
			if (data.length < 3) {
				api.dispatch(new SetPropertyEnd(AstStatus.INVALID_PARAMETER, -1, -1));
				this.api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_TOO_SHORT.code));
				return AstStatus.INVALID_PARAMETER;
			}
		}
		// Any non-null data, including a device name, is then checked again by the general data
		// rule; null data is sent unchecked.
		if (data != null) {
			if (!ParameterProperty.SetProperty_PropertyData_Parameter_Properties.validateString(new String(data), api))
				return AstStatus.INVALID_PARAMETER;
		}

		// change state
		this.api.state = CommandState.SET_GET_PROPERTY;
		try
		{
			this.api.dispatchToMidentity( new SetPropertyCommand( key, data, type, owner, ttl, flags ) );
		}
		catch ( CommException commEx )
		{
			api.dispatch(new SetPropertyEnd( AstStatus.INTERNAL_ERROR, -1, -1 ));
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	public final AstStatus sendGetPropertyRequest ()
	{
		// check state
		try
		{
			this.api.requireState( CommandState.WAIT_FOR_REQUEST );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new GetPropertyEnd ( AstStatus.INVALID_STATE, null, null, 0 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}

		// change state
		this.api.state = CommandState.SET_GET_PROPERTY_REQUEST;
		// Recorded before the send, so reportUnexpectedCommand answers through the get callbacks
		// from here on.
		this.mode = PropertyMode.GET;
		try
		{
			// The get flow opens with a get-property request where the set flow sends a set-property request.
			this.api.dispatchToMidentity( new GetPropertyRequestCommand() );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new GetPropertyEnd ( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	/**
	 * Takes no type and no data, so only a null owner and the key rule are checked before the
	 * state moves to SET_GET_PROPERTY.
	 */
	public final AstStatus getProperty(String key, AstPropertyOwner owner)
	{
		// check state
		try
		{
			this.api.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new GetPropertyEnd ( AstStatus.INVALID_STATE, null, null, 0 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INVALID_STATE;
		}
		// check parameters
		if (owner == null)
		{
			this.api.dispatch( new GetPropertyEnd ( AstStatus.INVALID_PARAMETER, null, null, 0 ) );
			this.api.dispatch(new Report(ComponentId.SDK_API_MODEL.getCode(), SdkApiErrorCode.PARAM_PROPERTY_OWNER_IS_NULL.code));
			return AstStatus.INVALID_PARAMETER;
		}
		if (!ParameterProperty.GetProperty_PropertyKey_Parameter_Properties.validateString(key, api))
		{
			return AstStatus.INVALID_PARAMETER;
		}

		// change state
		this.api.state = CommandState.SET_GET_PROPERTY;
		try
		{
			this.api.dispatchToMidentity( new GetPropertyCommand( key, owner ) );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new GetPropertyEnd ( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			return AstStatus.INTERNAL_ERROR;
		}

		return AstStatus.OK;
	}

	/**
	 * The state advances to SET_GET_PROPERTY_BEGIN, which setProperty requires, unless the status
	 * is INVALID_STATE or INTERNAL_ERROR. The listener is told in either case.
	 */
	public final void notifySetPropertyBegin(AstStatus status)
	{
		if ( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.api.state = CommandState.SET_GET_PROPERTY_BEGIN;
		this.api.listener.onSetPropertyBegin( this.api.session.getDeviceType(), status );
	}

	public final void notifyGetPropertyBegin(AstStatus status)
	{
		if ( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.api.state = CommandState.SET_GET_PROPERTY_BEGIN;
		this.api.listener.onGetPropertyBegin( this.api.session.getDeviceType(), status );
	}

	/**
	 * Any status other than INVALID_PARAMETER, INVALID_STATE or INTERNAL_ERROR returns the session
	 * to WAIT_FOR_REQUEST, ready for a new request. Those three are exactly the statuses this
	 * class dispatches on failure, and they leave the state where it was.
	 */
	public final void notifySetPropertyEnd( AstStatus status, int subSystem, int errorCode )
	{
		if ( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.api.state = CommandState.WAIT_FOR_REQUEST;
		this.api.listener.onSetPropertyEnd( this.api.session.getDeviceType(), status, subSystem, errorCode );
	}

	public final void notifyGetPropertyEnd( AstStatus status, byte[] data, AstPropertyType type, int flags )
	{
		if ( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
			this.api.state = CommandState.WAIT_FOR_REQUEST;
		this.api.listener.onGetPropertyEnd( this.api.session.getDeviceType(), status, data, type, 0, flags );
	}

	/**
	 * Reports INVALID_STATE through the begin callback of the flow last requested, followed by the
	 * internal unexpected-state code. Any mode that is not SET, including null before any request,
	 * goes to the get callbacks.
	 */
	public final void reportUnexpectedCommand()
	{
		if ( mode == PropertyMode.SET )
		{
			this.api.listener.onSetPropertyBegin( this.api.session.getDeviceType(), AstStatus.INVALID_STATE );
			this.api.listener.onReport( this.api.session.getDeviceType(), SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
		}
		else
		{
			this.api.listener.onGetPropertyBegin( this.api.session.getDeviceType(), AstStatus.INVALID_STATE );
			this.api.listener.onReport( this.api.session.getDeviceType(), SdkApiErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
		}
	}

	enum PropertyMode
	{
		GET, SET
	}
}
