package unnamed;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Validates PIN input, forwards it to the session, and wipes both secrets on every early return.
 */
public final class PinCommands
{
	private final SdkApi session;

	public PinCommands (SdkApi session)
	{
		super();
		this.session = session;
	}

	public final void notifyTransportPinBegin( AstCheckPinReason checkPinReason )
	{
		this.session.listener.onTransportPinBegin( checkPinReason );
	}

	public final void notifyTransportPinEnd( AstStatus status )
	{
		this.session.listener.onTransportPinEnd( status );
	}

	/**
	 * Requires WAIT_FOR_LOGIN. On success the secrets are handed to the command without being
	 * wiped here.
	 */
	public final void doTransportPin(SecureChars pin, SecureChars puk)
	{
		// check status
		try
		{
			this.session.requireState( CommandState.WAIT_FOR_LOGIN );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new ErrorStatus( AstStatus.INVALID_STATE ));
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}

		if (!ParameterProperty.DoTransportPin_Pin.validateSecureString(pin, session))
		{
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}
		// A PUK that is empty or has null chars is optional and skips validation; puk itself must
		// not be null.
		if (puk.getChars() != null && puk.getChars().length != 0 && !ParameterProperty.DoTransportPin_Puk.validateSecureString(puk, session))
		{
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}

		// send transport pin
		try
		{
			this.session.dispatchToMidentity( new AddPairCommand( pin, puk ) );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new ErrorStatus( AstStatus.INTERNAL_ERROR ));
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(pin);
			SecureChars.wipe(puk);
			return;
		}
	}

	public final void notifyPinUnblockBegin()
	{
		this.session.listener.onPinUnblockBegin();
	}

	public final void notifyPinUnblockEnd( AstStatus status, int leClass )
	{
		this.session.listener.onPinUnblockEnd( status, leClass );
	}

	public final void doPinUnblock( SecureChars secureNewPin, SecureChars secureNewP2 )
	{
		// check status
		try
		{
			this.session.requireState( CommandState.WAIT_FOR_LOGIN );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new StatusCode( AstStatus.INVALID_STATE, -1 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(secureNewP2);
			SecureChars.wipe(secureNewPin);
			return;
		}
		// The second argument is checked by the PIN rule and the first by the PUK rule. They are
		// passed in that same order to SetPairCommand.
		if (!ParameterProperty.DoPinUnblock_Pin.validateSecureString(secureNewP2, session))
		{
			SecureChars.wipe(secureNewP2);
			SecureChars.wipe(secureNewPin);
			return;
		}
		if (!ParameterProperty.DoPinUnblock_Puk.validateSecureString(secureNewPin, session))
		{
			SecureChars.wipe(secureNewP2);
			SecureChars.wipe(secureNewPin);
			return;
		}

		// send unblock
		try
		{
			this.session.dispatchToMidentity( new SetPairCommand( secureNewPin, secureNewP2 ) );
		}
		catch ( CommException commEx )
		{
			this.session.dispatch( new StatusCode( AstStatus.INTERNAL_ERROR, -1 ) );
			this.session.dispatch( new Report( commEx.code, commEx.detail ) );
			SecureChars.wipe(secureNewP2);
			SecureChars.wipe(secureNewPin);
			return;
		}
	}
}
