/*
 * Handles the transport-PIN and PIN-unblock commands of an SdkApi session. The notify methods pass
 * begin and end events straight to the api's listener. The do methods require WAIT_FOR_LOGIN,
 * validate the secrets, then send a command through dispatchToMidentity. A failed state check or
 * send dispatches an end event with INVALID_STATE or INTERNAL_ERROR, plus a Report. Every early
 * return wipes both secrets, and validation failures return without any end event from this class.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PinCommands
{
	private final SdkApi api;

	public PinCommands (SdkApi api)
	{
		super();
		this.api = api;
	}

	public final void notifyTransportPinBegin( AstCheckPinReason checkPinReason )
	{
		this.api.listener.onTransportPinBegin( checkPinReason );
	}

	public final void notifyTransportPinEnd( AstStatus status )
	{
		this.api.listener.onTransportPinEnd( status );
	}

	/**
	 * The PUK is optional here: it is validated only when it holds at least one character. On
	 * success, pin and puk go into the TransportPinCommand and are not wiped by this method.
	 */
	public final void doTransportPin(SecureChars pin, SecureChars puk)
	{
		// check status
		try
		{
			this.api.requireState( CommandState.WAIT_FOR_LOGIN );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new TransportPinEnd( AstStatus.INVALID_STATE ));
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}

		if (!ParameterProperty.DoTransportPin_Pin.validateSecureString(pin, api))
		{
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}
		if (puk.getChars() != null && puk.getChars().length != 0 && !ParameterProperty.DoTransportPin_Puk.validateSecureString(puk, api))
		{
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}

		// send transport pin
		try
		{
			this.api.dispatchToMidentity( new TransportPinCommand( pin, puk ) );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new TransportPinEnd( AstStatus.INTERNAL_ERROR ));
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}
	}

	public final void notifyPinUnblockBegin()
	{
		this.api.listener.onPinUnblockBegin();
	}

	public final void notifyPinUnblockEnd( AstStatus status, int retryCounter )
	{
		this.api.listener.onPinUnblockEnd( status, retryCounter );
	}

	public final void doPinUnblock( SecureChars puk, SecureChars newPin )
	{
		// check status
		try
		{
			this.api.requireState( CommandState.WAIT_FOR_LOGIN );
		}
		catch ( CommException commEx )
		{
			// -1 fills the retry counter on both failure paths of this method, where no counter
			// came back from the device.
			this.api.dispatch( new PinUnblockEnd( AstStatus.INVALID_STATE, -1 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(newPin);
			SecureChars.wipe(puk);
			return;
		}
		// The second argument is checked by the PIN rule and the first by the PUK rule. They are
		// passed in that same order to PinUnblockCommand.
		if (!ParameterProperty.DoPinUnblock_Pin.validateSecureString(newPin, api))
		{
			SecureChars.wipe(newPin);
			SecureChars.wipe(puk);
			return;
		}
		if (!ParameterProperty.DoPinUnblock_Puk.validateSecureString(puk, api))
		{
			SecureChars.wipe(newPin);
			SecureChars.wipe(puk);
			return;
		}

		// send unblock
		try
		{
			// On success, puk and newPin stay unwiped here because they now live in the command.
			this.api.dispatchToMidentity( new PinUnblockCommand( puk, newPin ) );
		}
		catch ( CommException commEx )
		{
			this.api.dispatch( new PinUnblockEnd( AstStatus.INTERNAL_ERROR, -1 ) );
			this.api.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(newPin);
			SecureChars.wipe(puk);
			return;
		}
	}
}
