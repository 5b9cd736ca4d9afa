package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

/**
 * This is the device side of the channel. The client and SSMS drive it through commands, and two
 * state machines guard each step. The connection state covers the SSMS handshake and the session
 * state covers login, PIN, transaction and proxy flows. A command that arrives in the wrong state
 * throws, and through onError that throws away the whole session.
 */
public final class VirtualDeviceProtocol extends SecureChannel {
	/**
	 * Device version sent within the device hello.
	 */
	private final byte[] deviceVersion = new byte[] { 1, 0, 0, 0, 0, 0 };
	/**
	 * Current session state, used to check which command is expected next.
	 */
	private SessionState sessionState;
	/**
	 * State of the handshake with SSMS.
	 */
	private ConnectionState connectionState;
	/**
	 * Encoded device private key, decrypted with the device key in {@link #initialize}.
	 */
	private byte[] encodedPrivateKey;
	/**
	 * The device certificate.
	 */
	private X509Certificate certificate;
	/**
	 * Public key used to encrypt the generated session key.
	 */
	private PublicKey publicKey;
	/**
	 * Login OTP received within the server hello.
	 */
	private byte[] loginOtp;
	/**
	 * New PIN, pending until the current PIN is verified.
	 */
	private byte[] pendingPin;
	/**
	 * User id received within the server hello.
	 */
	private String userId;
	/**
	 * Transaction text to be confirmed and signed.
	 */
	private String transactionText;
	/**
	 * Timeout value received within the server hello.
	 */
	private Integer timeoutValue;
	/**
	 * Timeout of the current transaction.
	 */
	private Integer transactionTimeout;
	/**
	 * Counts the amount of retries to enter a PIN.
	 */
	private int pinRetryCounter = 0;
	/**
	 * Client version received within the start device hello.
	 */
	private byte[] clientVersion;
	/**
	 * Client checksum received within the start device hello.
	 */
	private byte[] clientChecksum;
	/**
	 * OS version of the client.
	 */
	private String clientOsVersion;
	/**
	 * Device description of the client.
	 */
	private String clientDevice;
	/**
	 * This is fixed once per instance from the platform. It is what the device hello reports, not
	 * the CLIENT_TYPE value the client sends in its start device hello.
	 */
	private final Platform clientType = CommonUtils.getPlatform();
	/**
	 * This is taken from the start device hello and forwarded unchanged in the device hello.
	 */
	private byte[] clientRisks;

	/**
	 * @param session
	 *            the device session.
	 * @param connection
	 *            the connection to SSMS.
	 * @param handler
	 *            the message handler.
	 * @throws CommException
	 *             if the channel cannot be created.
	 */
	public VirtualDeviceProtocol(final DeviceSession session, final NativeSsmsConnection connection, final MessageHandler handler)
			throws CommException {
		super(session, CommModule.DEVICE, connection, handler);
		// Both states stay Uninitialized until initialize is called. Before that, every
		// state-checked command is rejected.
		this.sessionState = SessionState.Uninitialized;
		this.connectionState = ConnectionState.Uninitialized;
	}

	/**
	 * Decrypts and stores the device private key.
	 * 
	 * @param certificate
	 *            the devices' certificate.
	 * @param deviceKey
	 *            the key that decrypts the private key.
	 * @param encryptedPrivateKey
	 *            the IV followed by the encrypted device private key.
	 * @param publicKey
	 *            the key used to encrypt the session key.
	 * @throws CommException
	 *             {@link ComponentId#VIRTUAL_DEVICE}.
	 */
	public final void initialize(final X509Certificate certificate, final byte[] deviceKey, final byte[] encryptedPrivateKey, final PublicKey publicKey)
			throws CommException {
		// The state is set before the key is decrypted. If decryption throws, the instance has
		// already left Uninitialized but still has no usable encodedPrivateKey.
		this.sessionState = SessionState.NoSession;
		this.connectionState = ConnectionState.Disconnected;
		this.publicKey = publicKey;
		this.certificate = certificate;
		// encodedPrivateKey holds a PKCS#8 encoded RSA private key. decodePrivateKey turns it back into a
		// key each time something is signed.
		this.encodedPrivateKey = this.decryptBytes(encryptedPrivateKey, deviceKey);
		// The caller's buffers are wiped here, so they must not be reused after this call.
		CertificateUtils.clear(deviceKey);
		CertificateUtils.clear(encryptedPrivateKey);
	}

	@Override
	public final void process(final ProtocolMessage command) throws CommException {
		// Only the command code selects the handler. Each handler checks its own state
		// preconditions.
		final MessageType type = MessageType.fromCode(command.getCommandCode());
		switch (type) {
		case EXCHANGE_PROPERTIES: {
			this.handleCommandForExchangeProperties(command);
			break;
		}
		case DISCONNECT: {
			this.handleCommandForDisconnect();
			break;
		}
		case START_DEVICE_HELLO: {
			this.handleCommandForStartDeviceHello(command);
			break;
		}
		case SERVER_HELLO: {
			this.handleCommandForServerHello(command);
			break;
		}

		case DEVICE_SIGNATURE: {
			this.handleCommandForDeviceSignature(command);
			break;
		}

		case GET_CERTIFICATE: {
			this.handleCommandForGetCertificate();
			break;
		}

		case GET_LOGIN_OTP: {
			this.handleCommandForGetLoginOtp();
			break;
		}

		case PROXY_DEVICE: {
			this.handleCommandForProxyDevice(command);
			break;
		}

		case PROXY_SERVER: {
			this.handleCommandForProxyServer(command);
			break;
		}

		case CHANGE_PIN: {
			this.handleCommandForChangePIN(command);
			break;
		}

		case DISPLAY_MESSAGE: {
			this.handleCommandForDisplayMessage(command);
			break;
		}

		case DISPLAY_MESSAGE_DIALOG: {
			this.handleCommandForDisplayMessageDialog(command);
			break;
		}

		case DISPLAY_TRANSACTION_DIALOG: {
			this.handleCommandForDisplayTransactionDialog(command);
			break;
		}

		case PIN_DIALOG: {
			this.handleCommandForPinDialog(command);
			break;
		}

		case REGISTER_PIN: {
			this.handleCommandForRegisterPin(command);
			break;
		}

		case REVERSE_BUFFER: {
			this.handleCommandForReverseBuffer(command);
			break;
		}

		case TRANSACTION: {
			this.handleCommandForTransaction(command);
			break;
		}

		case VERIFY_PIN: {
			this.handleCommandForVerifyPin(command);
			break;
		}

		// Any command code without a handler here is treated as a parsing error.
		default:
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_PACKAGE_PARSING_SWITCH_CASE.getCode());
		}
	}

	private void handleCommandForPinDialog(final ProtocolMessage message) throws CommException {
		// A PIN dialog answer is only accepted while the transaction flow is waiting for a PIN.
		if (this.sessionState != SessionState.AwaitingPin && this.sessionState != SessionState.AwaitingPinAndConfirmation) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PIN_DIALOG.getCode());
		}

		// A non-OK answer, such as the user cancelling, ends the transaction right away. No PIN is
		// verified in that case.
		if (message.getCommandStatus() != ResultCode.OK) {
			this.sendTransactionResult(message.getCommandStatus());
			return;
		}

		String pin = "";
		try {
			final Iterator<TlvParser.Tlv> pinDialogParams = message.getParams().iterator();
			pin = TlvUtil.findString(ParameterId.PIN, pinDialogParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_INVALID_PARAMETERS_PIN_DIALOG.getCode());
		}
		// Remember whether a confirmation still follows, so the VERIFY_PIN answer can continue
		// with the transaction dialog.
		if (this.sessionState == SessionState.AwaitingPinAndConfirmation) {
			this.sessionState = SessionState.AwaitingPinVerifyAndConfirmation;
			this.sendVerifyPin(pin);
		} else if (this.sessionState == SessionState.AwaitingPin) {
			this.sessionState = SessionState.AwaitingPinVerify;
			this.sendVerifyPin(pin);
		}
	}

	private void handleCommandForDeviceSignature(final ProtocolMessage message) throws CommException {
		// This is the SSMS answer to the device signature sent from handleCommandForServerHello.
		if (this.connectionState != ConnectionState.AwaitingDeviceSignature) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DEVICE_SIGNATURE.getCode());
		}
		// The handshake is complete, and the client may now fetch the login OTP.
		this.connectionState = ConnectionState.Connected;
		this.sessionState = SessionState.LoginPending;

		// The START_DEVICE_HELLO request from the client is answered only now, after SSMS has
		// accepted the signature, and not when the device hello goes out.
		final ProtocolMessage deviceConnectionResult = this.newMessage(MessageType.START_DEVICE_HELLO);
		deviceConnectionResult.setDirection(MessageDirection.RESPONSE);
		deviceConnectionResult.setSource(Origin.DEVICE);
		deviceConnectionResult.setDestination(Origin.CLIENT);
		deviceConnectionResult.setCommandStatus(ResultCode.OK);
		this.sendMessage(this.sink, deviceConnectionResult);
	}

	private void handleCommandForDisconnect() throws CommException {
		final ProtocolMessage disconnectResponse = this.newMessage(MessageType.DISCONNECT);
		disconnectResponse.setDirection(MessageDirection.RESPONSE);
		disconnectResponse.setSource(Origin.DEVICE);
		disconnectResponse.setDestination(Origin.CLIENT);
		disconnectResponse.setEncrypted(false);
		// The response is sent before reset. Once reset runs, the keys and certificate are
		// cleared.
		this.sendMessage(this.sink, disconnectResponse);
		this.reset();
	}

	private void handleCommandForServerHello(final ProtocolMessage serverHello) throws CommException {
		// This is only valid directly after the device hello. A repeated or late server hello is
		// rejected.
		if (this.connectionState != ConnectionState.AwaitingServerHello) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SERVER_HELLO.getCode());
		}

		if (serverHello.getCommandStatus() != ResultCode.OK) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_SERVER_HELLO.getCode());
		}

		try {
			// All lookups share one iterator, so the parameters are read in this fixed order.
			final Iterator<TlvParser.Tlv> serverHelloParams = serverHello.getParams().iterator();
			this.userId = TlvUtil.findString(ParameterId.USER_ID, serverHelloParams);
			this.timeoutValue = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, serverHelloParams);
			this.loginOtp = TlvUtil.findBytes(ParameterId.LOGIN_OTP, serverHelloParams);
			// This lookup is kept so that the later AES2 lookup follows it in sequence.
			TlvUtil.findBytes(ParameterId.SERVER_VERSION, serverHelloParams); /* value is not used */
			// Switching the channel crypto to the AES2 key from the server must happen before any
			// further encrypted message is sent.
			final byte[] aes2 = TlvUtil.findBytes(ParameterId.AES2, serverHelloParams);
			((AesCryptoGuard) this.getCrypto()).rotateKeys(aes2);
		} catch (final MessageCodec.ProtocolException e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_SERVER_HELLO.getCode());
		} catch (final Exception e1) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(653).appendThrowable(e1).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_SETUP_AES2_KEY.getCode());

		}
		byte[] loginOtpSigned = new byte[0];
		try {
			/* sign login otp with device private key */
			loginOtpSigned = CertificateUtils.sign(this.decodePrivateKey(this.encodedPrivateKey), this.loginOtp);
		} catch (final Exception e2) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(654).appendThrowable(e2).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_SIGNATURE_FAILED_DEVICE_SIGNATURE.getCode());
		}

		final ProtocolMessage deviceSignature = this.newMessage(MessageType.DEVICE_SIGNATURE);
		deviceSignature.setDirection(MessageDirection.REQUEST);
		deviceSignature.setSource(Origin.DEVICE);
		deviceSignature.setDestination(Origin.SSMS);
		deviceSignature.setEncrypted(true);
		deviceSignature.addParam(ParameterId.CLIENT_CHECKSUM, this.clientChecksum);
		deviceSignature.addParam(ParameterId.SIGNATURE_PKCS_1_5, loginOtpSigned);
		// The state is set before sending, so the reply is accepted even if it arrives during
		// dispatchMessage.
		this.connectionState = ConnectionState.AwaitingDeviceSignature;
		this.dispatchMessage(deviceSignature);
		// After it has been forwarded, the checksum from the start device hello is not needed any
		// more.
		CertificateUtils.clear(this.clientChecksum);
	}

	/**
	 * This has no state check, so capabilities can be exchanged at any time.
	 */
	private void handleCommandForExchangeProperties(final ProtocolMessage message) throws CommException {
		byte[] capabilities;
		try {
			final Iterator<TlvParser.Tlv> exchangePropertiesParams = message.getParams().iterator();
			capabilities = TlvUtil.findBytes(ParameterId.CAPABILITIES, exchangePropertiesParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_EXCHANGE_PROPERTIES.getCode());
		}
		// validate the capabilities
		if (!ResponseValidator.isAstDeviceValid(capabilities)) {
			NativeLogger.LOG.appendWithThread(logTag).appendText(String.valueOf(DeviceErrorCode.DEVICE_ERROR_INCOMPATIBLE_CAPABILITIES)).appendText(CommonUtils.toHex(capabilities)).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.DEVICE_ERROR_INCOMPATIBLE_CAPABILITIES.getCode());
		}
		final ProtocolMessage exchangePropertiesResponse = this.newMessage(MessageType.EXCHANGE_PROPERTIES);
		exchangePropertiesResponse.setDirection(MessageDirection.RESPONSE);
		exchangePropertiesResponse.setSource(Origin.DEVICE);
		exchangePropertiesResponse.setDestination(Origin.CLIENT);
		exchangePropertiesResponse.addParam(ParameterId.DEVICE_TYPE, DeviceModel.VIRTUAL_DEVICE.getCode());
		exchangePropertiesResponse.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstDevicePayload());
		this.sendMessage(this.sink, exchangePropertiesResponse);
	}

	private void handleCommandForGetCertificate() throws CommException {
		final ProtocolMessage getCertificateResponse = this.newMessage(MessageType.GET_CERTIFICATE);
		getCertificateResponse.setDirection(MessageDirection.RESPONSE);
		getCertificateResponse.setSource(Origin.DEVICE);
		getCertificateResponse.setDestination(Origin.CLIENT);
		try {
			// If there is no certificate, or it cannot be encoded, the client still gets a
			// response, marked NO_CERTIFICATE_FOUND.
			final byte[] encoded = this.certificate.getEncoded();
			getCertificateResponse.addParam(ParameterId.CERTIFICATE, encoded);
		} catch (final Exception e) {
			getCertificateResponse.setCommandStatus(ResultCode.NO_CERTIFICATE_FOUND);
		}
		this.sendMessage(this.sink, getCertificateResponse);
	}

	private void handleCommandForGetLoginOtp() throws CommException {
		// This is only valid once, right after SSMS accepted the device signature. Afterwards the
		// state becomes SessionEstablished.
		if (this.sessionState != SessionState.LoginPending) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GET_LOGIN_OTP.getCode());
		}

		final ProtocolMessage getLoginOtpResponse = this.newMessage(MessageType.GET_LOGIN_OTP);
		getLoginOtpResponse.setDirection(MessageDirection.RESPONSE);
		getLoginOtpResponse.setSource(Origin.DEVICE);
		getLoginOtpResponse.setDestination(Origin.CLIENT);

		/* the login data is only added if a login otp was received */
		if (this.loginOtp != null) {
			// A copy is sent because the field is wiped right after sending.
			final byte[] respOtp = new byte[this.loginOtp.length];
			System.arraycopy(this.loginOtp, 0, respOtp, 0, this.loginOtp.length);
			getLoginOtpResponse.addParam(ParameterId.USER_ID, this.userId);
			getLoginOtpResponse.addParam(ParameterId.TIMEOUT_VALUE, this.timeoutValue);
			getLoginOtpResponse.addParam(ParameterId.LOGIN_OTP, respOtp);
		}
		// The session counts as established even if no OTP was present and the response carries no
		// login data.
		this.sessionState = SessionState.SessionEstablished;
		this.sendMessage(this.sink, getLoginOtpResponse);
		// Login data is kept for a single fetch only. A second GET_LOGIN_OTP fails the state
		// check.
		CertificateUtils.clear(this.loginOtp);
		this.loginOtp = null;
		this.timeoutValue = null;
		this.userId = null;
	}

	private void handleCommandForStartDeviceHello(final ProtocolMessage startDeviceHello) throws CommException {
		// A device hello can only start from Disconnected, which initialize sets.
		if (this.connectionState != ConnectionState.Disconnected) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_START_DEVICE_HELLO.getCode());
		}

		Boolean shortOtp;
		String locale;
		String appName;
		try {
			final Iterator<TlvParser.Tlv> startDeviceHelloParams = startDeviceHello.getParams().iterator();
			// The client's timeout, client type and PIN are read only to keep the shared iterator
			// in order. Their values are dropped.
			TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, startDeviceHelloParams);
			locale = TlvUtil.findString(ParameterId.LOCALE, startDeviceHelloParams);
			shortOtp = TlvUtil.findBoolean(ParameterId.SHORT_OTP, startDeviceHelloParams);
			TlvUtil.findInt(ParameterId.CLIENT_TYPE, startDeviceHelloParams);
			this.clientVersion = TlvUtil.findBytes(ParameterId.CLIENT_VERSION, startDeviceHelloParams);
			this.clientChecksum = TlvUtil.findBytes(ParameterId.CLIENT_CHECKSUM, startDeviceHelloParams);
			TlvUtil.findString(ParameterId.PIN, startDeviceHelloParams);
			this.clientOsVersion = TlvUtil.findString(ParameterId.CLIENT_OS_VERSION, startDeviceHelloParams);
			this.clientDevice = TlvUtil.findString(ParameterId.CLIENT_DEVICE, startDeviceHelloParams);
			this.clientRisks = TlvUtil.findBytes(ParameterId.CLIENT_RISKS, startDeviceHelloParams);
			appName = TlvUtil.findString(ParameterId.APP_NAME, startDeviceHelloParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_START_DEVICE_HELLO.getCode());
		}

		// The client version must be exactly six bytes, the same length as deviceVersion.
		if (this.clientVersion.length != 6) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_PACKAGE_PARSING_CLIENT_VERSION_LENGTH.getCode());
		}

		final ProtocolMessage deviceHello = this.newMessage(MessageType.DEVICE_HELLO);
		deviceHello.setSource(Origin.DEVICE);
		deviceHello.setDestination(Origin.SSMS);
		deviceHello.setEncrypted(true);
		// The device is identified to SSMS by the certificate serial and the issuer in RFC 2253
		// form, not by the whole certificate.
		deviceHello.addParam(ParameterId.CERT_SERIAL_NUMBER, this.certificate.getSerialNumber().toByteArray());
		deviceHello.addParam(ParameterId.CERT_ISSUER, this.certificate.getIssuerX500Principal().getName("RFC2253"));
		deviceHello.addParam(ParameterId.LOCALE, locale);
		deviceHello.addParam(ParameterId.SHORT_OTP, shortOtp);
		deviceHello.addParam(ParameterId.DEVICE_TYPE, DeviceModel.VIRTUAL_DEVICE.getCode());
		deviceHello.addParam(ParameterId.CLIENT_TYPE, this.clientType.getCode());
		deviceHello.addParam(ParameterId.CLIENT_VERSION, this.clientVersion);
		deviceHello.addParam(ParameterId.DEVICE_VERSION, this.deviceVersion);
		deviceHello.addParam(ParameterId.CLIENT_OS_VERSION, this.clientOsVersion);
		deviceHello.addParam(ParameterId.CLIENT_DEVICE, this.clientDevice);
		deviceHello.addParam(ParameterId.CLIENT_RISKS, this.clientRisks);
		deviceHello.addParam(ParameterId.APP_NAME, appName);

		// A new 32-byte session key is drawn for every handshake. Only the encrypted form leaves
		// the device, as the hello payload.
		final byte[] sessionKey = new byte[32];
		final SecureRandom rng = new SecureRandom();
		rng.nextBytes(sessionKey);
		try {
			final byte[] encryptedBytes = CertificateUtils.encrypt(this.publicKey, sessionKey);
			// The local cipher gets the session key only after encryption has succeeded. A failure
			// leaves the earlier cipher key in place.
			this.cipher.setKey(sessionKey);
			deviceHello.setEncryptedSessionKey(encryptedBytes);
		} catch (final Exception e) {
			throw new CommException(e, ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_RSA_ENCRYPTION_FAILED.getCode());
		}
		// The state is set before sending, so the server hello is accepted even if it arrives
		// during dispatchMessage.
		this.connectionState = ConnectionState.AwaitingServerHello;
		this.dispatchMessage(deviceHello);
	}

	private void handleCommandForDisplayTransactionDialog(final ProtocolMessage message) throws CommException {
		if (this.sessionState != SessionState.AwaitingConfirmation) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_TRANSACTION_DIALOG.getCode());
		}
		AstStatus transactionStatus;
		// Only OK, USER_CANCEL and USER_CONFIRMATION_TIMEOUT are accepted. Any other status throws
		// before the transaction is ended.
		switch (message.getCommandStatus()) {
		case OK:
			transactionStatus = AstStatus.OK;
			break;
		case USER_CANCEL:
			transactionStatus = AstStatus.USER_CANCEL;
			break;
		case USER_CONFIRMATION_TIMEOUT:
			transactionStatus = AstStatus.USER_CONFIRMATION_TIMEOUT;
			break;
		default:
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_DISPLAY_TRANSACTION_DIALOG.getCode());
		}

		// Cancel or timeout is reported to SSMS as the transaction result, and nothing is signed.
		if (message.getCommandStatus() != ResultCode.OK) {
			this.sendTransactionResult(message.getCommandStatus());
			return;
		}

		String confirmedText;
		try {
			final Iterator<TlvParser.Tlv> transactionDialogParams = message.getParams().iterator();
			confirmedText = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, transactionDialogParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_DISPLAY_TRANSACTION_DIALOG.getCode());
		}

		// the confirmed text must equal the text that was sent for display
		if (!this.transactionText.contentEquals(confirmedText)) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_TEXT_VALIDATION.getCode());
		}
		// Signing also returns the session to SessionEstablished.
		this.signTransaction();
	}

	private void handleCommandForTransaction(final ProtocolMessage message) throws CommException {
		// Only one transaction can run at a time, and only inside an established session.
		if (this.sessionState != SessionState.SessionEstablished) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_TRANSACTION_REQUEST.getCode());
		}

		Boolean requiresConfirmation;
		Boolean requiresPin;
		try {
			final Iterator<TlvParser.Tlv> transactionParams = message.getParams().iterator();
			// The text and timeout are kept for the later PIN dialog, the confirmation dialog and
			// signing. clearTransactionState clears them.
			this.transactionText = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, transactionParams);
			this.transactionTimeout = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, transactionParams);
			requiresConfirmation = TlvUtil.findBoolean(ParameterId.REQUIRES_USER_CONFIRMATION, transactionParams);
			requiresPin = TlvUtil.findBoolean(ParameterId.REQUIRES_PIN_ENTRY, transactionParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_TRANSACTION_REQUEST.getCode());
		}

		// PIN entry always comes before confirmation. The combined state makes the PIN result lead
		// on to the confirmation dialog.
		if (requiresPin && requiresConfirmation) {
			this.sessionState = SessionState.AwaitingPinAndConfirmation;
		} else if (requiresPin) {
			this.sessionState = SessionState.AwaitingPin;
		} else if (requiresConfirmation) {
			this.sessionState = SessionState.AwaitingConfirmation;
		}
		if (requiresPin) {
			this.sendPinDialog(PinReason.TRANSACTION_REQUIRES_PIN);
			return;
		}
		if (requiresConfirmation) {
			this.sendTransactionDialog(this.transactionText, this.transactionTimeout, ConfirmationMode.FULL_CONFIRMATION);
			return;
		}
		// With neither PIN nor confirmation required, the text is signed right away and the state
		// stays SessionEstablished.
		this.signTransaction();
	}

	/**
	 * Answers with the login otp buffer reversed, without its last three bytes, followed by the buffer length and the parameter id.
	 */
	private void handleCommandForReverseBuffer(final ProtocolMessage message) throws CommException {
		// This is only accepted after initialize and before any session exists.
		if (this.sessionState != SessionState.NoSession) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REVERSE_BUFFER.getCode());
		}

		byte[] buffer;
		try {
			final Iterator<TlvParser.Tlv> reverseBufferParams = message.getParams().iterator();
			buffer = TlvUtil.findBytes(ParameterId.LOGIN_OTP, reverseBufferParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_PACKAGE_PARSING_REVERSE_BUFFER.getCode());
		}
		if (buffer.length < 3) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_PACKAGE_PARSING_REVERSE_BUFFER.getCode());
		}

		// The result has the same length as the input. For a five-byte buffer {A, B, C, D, E} this
		// yields {B, A, 5, low byte of the LOGIN_OTP code, high byte of the LOGIN_OTP code}.
		final byte[] reversed = new byte[buffer.length];
		int index;
		// This copies the first length - 3 bytes in reverse order; the last three input bytes are
		// never read. A buffer of fewer than three bytes was refused above, so the three trailing
		// writes stay inside the array.
		for (index = 0; index < buffer.length - 3; index++) {
			reversed[index] = buffer[buffer.length - index - 3 - 1];
		}
		// Only the low eight bits of the length fit here, so a 300-byte buffer is written as 44.
		reversed[index++] = (byte) buffer.length;
		// The parameter code follows low byte first, then high byte.
		reversed[index++] = (byte) ParameterId.LOGIN_OTP.getCode();
		reversed[index] = (byte) (ParameterId.LOGIN_OTP.getCode() >> 8);

		final ProtocolMessage reverseBufferResponse = this.newMessage(MessageType.REVERSE_BUFFER);
		reverseBufferResponse.setSource(Origin.DEVICE);
		reverseBufferResponse.setDestination(Origin.CLIENT);
		reverseBufferResponse.setDirection(MessageDirection.RESPONSE);
		reverseBufferResponse.addParam(ParameterId.LOGIN_OTP, reversed);
		this.sendMessage(this.sink, reverseBufferResponse);
	}

	private void handleCommandForVerifyPin(final ProtocolMessage message) throws CommException {
		// VERIFY_PIN answers are accepted in three flows: change PIN, transaction PIN, and
		// transaction PIN followed by confirmation.
		if (this.sessionState != SessionState.AwaitingChangePinVerify && this.sessionState != SessionState.AwaitingPinVerify
				&& this.sessionState != SessionState.AwaitingPinVerifyAndConfirmation) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_VERIFY_PIN.getCode());
		}

		int retryCounter = 0;
		try {
			final Iterator<TlvParser.Tlv> verifyPinParams = message.getParams().iterator();
			retryCounter = TlvUtil.findInt(ParameterId.RETRY_COUNTER, verifyPinParams);
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_PIN_VERIFY.getCode());
		}

		// Change PIN flow. The retry counter from SSMS is kept so it can be reported in the change
		// PIN response.
		if (this.sessionState == SessionState.AwaitingChangePinVerify) {
			this.pinRetryCounter = retryCounter;
			ResultCode status = message.getCommandStatus();
			// A wrong current PIN ends the change PIN flow. The new PIN is dropped by
			// sendChangePinResponse.
			if (status != ResultCode.OK) {
				this.sendChangePinResponse(status);
				return;
			}
			final byte[] pin = this.pendingPin;
			ProtocolMessage registerPin = this.newMessage(MessageType.REGISTER_PIN);
			registerPin.setDirection(MessageDirection.REQUEST);
			registerPin.setSource(Origin.DEVICE);
			registerPin.setDestination(Origin.SSMS);
			registerPin.setEncrypted(true);
			try {
				// Register Pin
				registerPin.addParam(ParameterId.HASH_PIN, CertificateUtils.hash(pin));
			} catch (final Exception e) {
				throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_HASHING_FAILED.getCode());
			}
			this.sessionState = SessionState.AwaitingRegisterPin;
			this.dispatchMessage(registerPin);
			// The pending PIN is wiped once the REGISTER_PIN request has been sent.
			CertificateUtils.clear(this.pendingPin);
			this.pendingPin = null;
			return;
		} else if (this.sessionState == SessionState.AwaitingPinVerify) {
			AstStatus astStatus;
			ResultCode status = message.getCommandStatus();
			switch (status) {
			case OK:
				astStatus = AstStatus.OK;
				break;
			default:
				astStatus = AstStatus.INVALID_PIN;
				break;
			}
			if (status != ResultCode.OK) {
				// While retries remain, the user is asked again and the flow goes back to
				// AwaitingPin. At zero retries the error ends the session through onError.
				if (retryCounter > 0) {
					this.pinRetryCounter = retryCounter;
					this.sessionState = SessionState.AwaitingPin;
					this.sendPinDialog(PinReason.PREVIOUS_PIN_WRONG);
				} else {
					throw new CommException(ComponentId.VIRTUAL_DEVICE,
							DeviceErrorCode.ERROR_PIN_RETRY_COUNTER_REACHED_TO_ZERO.getCode());
				}
				return;
			}
			// This status event is only sent after a successful verification. A failed attempt is
			// reported through the repeated PIN dialog instead.
			this.sendStatus(astStatus, retryCounter);
			this.signTransaction();
			return;
		} else if (this.sessionState == SessionState.AwaitingPinVerifyAndConfirmation) {
			AstStatus astStatus;
			ResultCode status = message.getCommandStatus();
			switch (status) {
			case OK:
				astStatus = AstStatus.OK;
				break;
			default:
				astStatus = AstStatus.INVALID_PIN;
				break;
			}
			if (status != ResultCode.OK) {
				if (retryCounter > 0) {
					this.pinRetryCounter = retryCounter;
					// Go back to the combined state so that the next PIN entry leads on to
					// confirmation again.
					this.sessionState = SessionState.AwaitingPinAndConfirmation;
					this.sendPinDialog(PinReason.PREVIOUS_PIN_WRONG);
				} else {
					throw new CommException(ComponentId.VIRTUAL_DEVICE,
							DeviceErrorCode.ERROR_PIN_RETRY_COUNTER_REACHED_TO_ZERO.getCode());
				}
			} else {
				this.sendStatus(astStatus, retryCounter);
				// The state must be AwaitingConfirmation before the dialog goes out, because its
				// answer is checked against that state.
				this.sessionState = SessionState.AwaitingConfirmation;
				this.sendTransactionDialog(this.transactionText, this.transactionTimeout, ConfirmationMode.FULL_CONFIRMATION);
			}
		}
	}

	/**
	 * Sends the status of a PIN verification.
	 * 
	 * @param status
	 *            the {@link AstStatus}.
	 * @param retryCounter
	 *            the PIN retry counter.
	 */
	private void sendStatus(final AstStatus status, final int retryCounter) {
		this.notifyListener(new PinVerificationResultCommand(status, retryCounter));
	}

	private void handleCommandForRegisterPin(final ProtocolMessage message) throws CommException {
		if (this.sessionState != SessionState.AwaitingRegisterPin) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REGISTER_PIN.getCode());
		}
		// A failed registration throws instead of answering the client. onError then resets
		// the session.
		if (message.getCommandStatus() != ResultCode.OK) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_REGISTER_PIN.getCode());
		}
		this.sendChangePinResponse(message.getCommandStatus());
	}

	private void handleCommandForChangePIN(final ProtocolMessage message) throws CommException {
		// received from the client: the new pin is kept pending and the current pin is sent to SSMS for verification
		if (this.sessionState == SessionState.SessionEstablished) {
			String pin, newPin, puk;
			try {
				Iterator<TlvParser.Tlv> params = message.getParams().iterator();
				newPin = TlvUtil.findString(ParameterId.NEW_PIN, params);
				puk = TlvUtil.findString(ParameterId.PUK, params);
				pin = TlvUtil.findString(ParameterId.PIN, params);
			} catch (Exception e) {
				throw new CommException(ComponentId.VIRTUAL_DEVICE,
						DeviceErrorCode.ERROR_INVALID_PARAMETERS_CHANGE_PIN.getCode());
			}
			// A PUK is not supported, so any non-empty PUK is rejected.
			if (!puk.isEmpty()) {
				throw new CommException(ComponentId.VIRTUAL_DEVICE,
						DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_NO_PUK_SUPPORT.getCode());
			}
			// The new PIN is held as bytes in the platform default charset until the current PIN
			// is verified.
			this.pendingPin = newPin.getBytes();
			this.sessionState = SessionState.AwaitingChangePinVerify;
			this.sendVerifyPin(pin);
		} else {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(650).appendText(String.valueOf(this.sessionState)).appendPlaceholder(651).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CHANGE_PIN.getCode());
		}
	}

	private void sendChangePinResponse(final ResultCode status) {
		final ProtocolMessage changePinResponse = this.newMessage(MessageType.CHANGE_PIN);
		changePinResponse.setCommandStatus(status);
		changePinResponse.setDirection(MessageDirection.RESPONSE);
		changePinResponse.setSource(Origin.DEVICE);
		changePinResponse.setDestination(Origin.CLIENT);

		// The retry counter is added only for OK and INVALID_PIN. Other statuses go out without
		// it.
		if (status == ResultCode.OK || status == ResultCode.INVALID_PIN) {
			changePinResponse.addParam(ParameterId.RETRY_COUNTER, this.pinRetryCounter);
		}
		// Every change PIN outcome returns to SessionEstablished and drops the pending PIN and the
		// counter.
		this.sessionState = SessionState.SessionEstablished;
		this.pendingPin = null;
		this.pinRetryCounter = 0;
		this.sendMessage(this.sink, changePinResponse);
	}

	private void handleCommandForDisplayMessageDialog(final ProtocolMessage message) throws CommException {
		// This is the client's answer to the dialog opened by handleCommandForDisplayMessage. Its
		// status is passed on to SSMS unchanged.
		if (this.sessionState != SessionState.DisplayingMessage) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_MESSAGE_DIALOG.getCode());
		}
		final ResultCode msgStatus = message.getCommandStatus();
		final ProtocolMessage displayMessageResponseCommand = this.newMessage(MessageType.DISPLAY_MESSAGE);
		displayMessageResponseCommand.setDirection(MessageDirection.RESPONSE);
		displayMessageResponseCommand.setSource(Origin.DEVICE);
		displayMessageResponseCommand.setDestination(Origin.SSMS);
		displayMessageResponseCommand.setCommandStatus(msgStatus);
		this.dispatchMessage(displayMessageResponseCommand);
		this.sessionState = SessionState.SessionEstablished;
	}

	private void handleCommandForDisplayMessage(final ProtocolMessage message) throws CommException {

		// Device not logged in.
		if (this.sessionState != SessionState.SessionEstablished) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(652).appendText(String.valueOf(this.sessionState)).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISPLAY_MESSAGE.getCode());
		}

		String msgText;
		Integer msgType;
		try {
			final Iterator<TlvParser.Tlv> displayMessageParams = message.getParams().iterator();
			msgText = TlvUtil.findString(ParameterId.DISPLAY_MESSAGE, displayMessageParams);
			msgType = TlvUtil.findInt(ParameterId.MESSAGE_TYPE, displayMessageParams);
		} catch (Exception ex) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_DISPLAY_MESSAGE.getCode());
		}

		final ProtocolMessage displayMessage = this.newMessage(MessageType.DISPLAY_MESSAGE_DIALOG);
		displayMessage.setDirection(MessageDirection.REQUEST);
		displayMessage.setSource(Origin.DEVICE);
		displayMessage.setDestination(Origin.CLIENT);
		displayMessage.addParam(ParameterId.DISPLAY_MESSAGE, msgText);
		displayMessage.addParam(ParameterId.MESSAGE_TYPE, msgType);

		// The state changes after sending. The client's dialog answer is only accepted once
		// DisplayingMessage is set.
		this.sendMessage(this.sink, displayMessage);
		this.sessionState = SessionState.DisplayingMessage;
	}

	private void handleCommandForProxyDevice(final ProtocolMessage message) throws CommException {

		// only valid in SessionEstablished state
		if (this.sessionState != SessionState.SessionEstablished) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PROXY_DEVICE.getCode());
		}

		// Only an OK proxy request is forwarded. Any other status throws and ends the session.
		if (message.getCommandStatus() != ResultCode.OK) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_DEVICE.getCode());
		}

		byte[] deviceCommand;
		try {
			final Iterator<TlvParser.Tlv> proxyDeviceParams = message.getParams().iterator();
			deviceCommand = TlvUtil.findBytes(ParameterId.EMBEDDED_COMMAND, proxyDeviceParams);
		} catch (Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_PROXY_DEVICE.getCode());
		}

		// The embedded bytes from the client are passed to SSMS unchanged as a PROXY_SERVER
		// request.
		final ProtocolMessage serverCommand = this.newMessage(MessageType.PROXY_SERVER);
		serverCommand.setCommandStatus(ResultCode.OK);
		serverCommand.setDirection(MessageDirection.REQUEST);
		serverCommand.setSource(Origin.DEVICE);
		serverCommand.setDestination(Origin.SSMS);
		serverCommand.addParam(ParameterId.EMBEDDED_COMMAND, deviceCommand);
		this.dispatchMessage(serverCommand);
		// Only one proxied command can be open at a time. Further commands that need
		// SessionEstablished are rejected until the server answers.
		this.sessionState = SessionState.ProxyDevice;
	}

	private void handleCommandForProxyServer(final ProtocolMessage message) throws CommException {

		// only valid while a proxied command is pending
		if (this.sessionState != SessionState.ProxyDevice) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_PROXY_SERVER.getCode());
		}

		if (message.getCommandStatus() != ResultCode.OK) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_UNEXPECTED_COMMAND_STATUS_PROXY_SERVER.getCode());
		}

		byte[] serverCommand;
		try {
			final Iterator<TlvParser.Tlv> proxyServerParams = message.getParams().iterator();
			serverCommand = TlvUtil.findBytes(ParameterId.EMBEDDED_RESPONSE, proxyServerParams);
		} catch (Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE,
					DeviceErrorCode.ERROR_INVALID_PARAMETERS_PROXY_SERVER.getCode());
		}

		final ProtocolMessage clientCommand = this.newMessage(MessageType.PROXY_DEVICE);
		clientCommand.setCommandStatus(ResultCode.OK);
		clientCommand.setDirection(MessageDirection.RESPONSE);
		clientCommand.setSource(Origin.DEVICE);
		clientCommand.setDestination(Origin.CLIENT);
		// The server's embedded response goes back to the client as the answer to its PROXY_DEVICE
		// request.
		clientCommand.addParam(ParameterId.EMBEDDED_RESPONSE, serverCommand);
		this.sendMessage(this.sink, clientCommand);
		this.sessionState = SessionState.SessionEstablished;
	}

	private void sendPinDialog(final PinReason pinDialogReason) {
		final ProtocolMessage pinDialog = this.newMessage(MessageType.PIN_DIALOG);
		pinDialog.setDirection(MessageDirection.REQUEST);
		pinDialog.setSource(Origin.DEVICE);
		pinDialog.setDestination(Origin.CLIENT);
		// pinRetryCounter is 0 on the first request and holds the last value from SSMS after a
		// wrong PIN.
		pinDialog.addParam(ParameterId.RETRY_COUNTER, this.pinRetryCounter);
		pinDialog.addParam(ParameterId.TIMEOUT_VALUE, this.transactionTimeout);
		pinDialog.addParam(ParameterId.PIN_DIALOG_REASON, pinDialogReason.getCode());
		this.sendMessage(this.sink, pinDialog);
	}

	private void sendTransactionDialog(final String displayText, final Integer transactionTimeout, final ConfirmationMode confirmationType) {
		final ProtocolMessage transactionDialog = this.newMessage(MessageType.DISPLAY_TRANSACTION_DIALOG);
		transactionDialog.setDirection(MessageDirection.REQUEST);
		transactionDialog.setSource(Origin.DEVICE);
		transactionDialog.setDestination(Origin.CLIENT);
		transactionDialog.addParam(ParameterId.DISPLAY_MESSAGE, displayText);
		transactionDialog.addParam(ParameterId.TIMEOUT_VALUE, transactionTimeout);
		transactionDialog.addParam(ParameterId.CONFIRMATION_TYPE, confirmationType.getCode());
		this.sendMessage(this.sink, transactionDialog);
	}

	/**
	 * Signs the transaction text and sends it as PKCS#7 data to SSMS.
	 */
	private void signTransaction() throws CommException {
		final ProtocolMessage transactionResult = this.newMessage(MessageType.TRANSACTION);
		transactionResult.setDirection(MessageDirection.RESPONSE);
		transactionResult.setSource(Origin.DEVICE);
		transactionResult.setDestination(Origin.SSMS);
		transactionResult.setEncrypted(true);
		try {
			// The UTF-8 bytes of the transaction text are signed with the device private key. The
			// PKCS#7 structure then carries the text, the certificate and this signature.
			final byte[] signature = CertificateUtils.sign(this.decodePrivateKey(this.encodedPrivateKey), this.transactionText.getBytes("UTF-8"));
			final byte[] pkcs7 = Pkcs7Builder.build(this.transactionText, this.certificate, signature);
			transactionResult.addParam(ParameterId.PKCS7_DATA, pkcs7);
			this.dispatchMessage(transactionResult);
		} catch (final CommException commEx) {
			NativeLogger.LOG.appendWithThread(logTag).appendText(String.valueOf(DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED)).appendThrowable(commEx).newLine();
			throw commEx;
		} catch (final Exception e) {
			NativeLogger.LOG.appendWithThread(logTag).appendText(String.valueOf(DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED)).appendThrowable(e).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.DEVICE_ERROR_SIGNATURE_FAILED.getCode());
		} finally {
			this.sessionState = SessionState.SessionEstablished;
			this.clearTransactionState();
		}
	}

	/**
	 * @param status
	 *            the {@link ResultCode}.
	 * @throws CommException
	 *             {@link ComponentId#VIRTUAL_DEVICE}.
	 */
	private void sendTransactionResult(final ResultCode status) throws CommException {
		final ProtocolMessage transactionResult = this.newMessage(MessageType.TRANSACTION);
		transactionResult.setDirection(MessageDirection.RESPONSE);
		transactionResult.setCommandStatus(status);
		transactionResult.setSource(Origin.DEVICE);
		transactionResult.setDestination(Origin.SSMS);
		transactionResult.setEncrypted(true);
		// The state is cleared before sending, so the session is back to SessionEstablished even
		// if sending throws.
		this.sessionState = SessionState.SessionEstablished;
		this.clearTransactionState();
		this.dispatchMessage(transactionResult);
	}

	/**
	 * @param pinValue
	 *            the pin.
	 * @throws CommException
	 *             {@link ComponentId#VIRTUAL_DEVICE}.
	 */
	private void sendVerifyPin(final String pinValue) throws CommException {
		final ProtocolMessage verifyPin = this.newMessage(MessageType.VERIFY_PIN);
		verifyPin.setDirection(MessageDirection.REQUEST);
		verifyPin.setSource(Origin.DEVICE);
		verifyPin.setDestination(Origin.SSMS);
		verifyPin.setEncrypted(true);
		try {
			// Only a hash of the PIN is sent to SSMS.
			verifyPin.addParam(ParameterId.HASH_PIN, CertificateUtils.hash(pinValue));
		} catch (final Exception e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_HASHING_FAILED.getCode());
		}
		this.dispatchMessage(verifyPin);
	}

	/**
	 * @param encoded
	 *            the encoded key.
	 * @return instance of {@link PrivateKey}.
	 * @throws CommException
	 *             {@link ComponentId#VIRTUAL_DEVICE}.
	 */
	private PrivateKey decodePrivateKey(final byte[] encoded) throws CommException {
		try {
			return KeyFactory.getInstance("RSA", CertificateUtils.provider).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (final NoSuchAlgorithmException e) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(655).appendThrowable(e).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECODE_NO_SUCH_ALGORITHM.getCode());
		} catch (final InvalidKeySpecException e1) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(656).appendThrowable(e1).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECODE_INVALID_KEY_SPEC.getCode());
		} catch (final NullPointerException e2) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(657).appendThrowable(e2).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECODE_NULL_POINTER_EXCEPTION.getCode());
		}
	}

	/**
	 * @param encrypted
	 *            the IV followed by the encrypted data.
	 * @param key
	 *            the key.
	 * @return decrypted bytes.
	 * @throws CommException
	 *             {@link ComponentId#VIRTUAL_DEVICE}.
	 */
	private byte[] decryptBytes(final byte[] encrypted, final byte[] key) throws CommException {
		try {
			// The padding is fixed by CertificateUtils, so only the key and the data vary.
			return CertificateUtils.decrypt(key, CertificateUtils.PADDING, encrypted);
		} catch (final Exception e) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(658).appendThrowable(e).newLine();
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECRYPT_BYTE_ARRAY.getCode());
		}
	}

	private void clearTransactionState() {
		this.transactionText = null;
		this.transactionTimeout = null;
		this.pinRetryCounter = 0;
	}

	/**
	 * Clears the session data and returns to the uninitialized state.
	 */
	private void reset() {
		// Secret buffers are wiped before their references are dropped. After this, initialize
		// must run again before a new handshake, because the keys and certificate are gone.
		this.clearTransactionState();
		CertificateUtils.clear(this.encodedPrivateKey);
		CertificateUtils.clear(this.clientChecksum);
		this.encodedPrivateKey = null;
		this.cipher = null;
		this.certificate = null;
		this.publicKey = null;
		CertificateUtils.clear(this.loginOtp);
		this.loginOtp = null;
		this.userId = null;
		this.pendingPin = null;
		this.pinRetryCounter = 0;
		this.sessionState = SessionState.Uninitialized;
		this.connectionState = ConnectionState.Uninitialized;
	}

	@Override
	public final void onError(final CommException commEx) {
		// Any protocol error is first passed on to the base class and then drops the whole
		// session.
		super.onError(commEx);
		this.reset();
	}

	@Override
	protected final ComponentId getErrorSource() {
		return ComponentId.VIRTUAL_DEVICE;
	}

	@Override
	protected final Origin getDestination() {
		return Origin.DEVICE;
	}

	public final void stop() {
		// Session data is wiped before the channel is closed.
		this.reset();
		this.release();
	}

	/**
	 * Stores the device name for this device's certificate.
	 * 
	 * @param deviceName
	 *            the device name to store.
	 * @throws CommException
	 *             if storing fails.
	 */
	public final void saveDeviceName(String deviceName) throws CommException {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(659).appendText(deviceName).newLine();
		try {
			// The device name is stored under the certificate's common name. After stop or reset the
			// certificate field is null.
			UserDataStore.storeDeviceName(deviceName, this.certificate);
		} catch (CertificateException e) {
			// A certificate problem is reported with the same code as a decryption failure.
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_DECRYPT_BYTE_ARRAY.getCode());
		} catch (IOException e) {
			throw new CommException(ComponentId.VIRTUAL_DEVICE, DeviceErrorCode.DEVICE_ERROR_SET_DEVICE_SAVE_PREFERENCE.getCode());
		}
	}

	/**
	 * Within a session, SessionEstablished is the resting state. Every transaction, PIN, message
	 * and proxy flow starts from it and returns to it.
	 */
	public enum SessionState {
		/** The state at object construction and after reset, until initialize */
		Uninitialized,
		/** The state after initialization */
		NoSession,
		/** The state after the device signature, waiting for the client to fetch the login OTP. */
		LoginPending,
		/** The state when the session was established */
		SessionEstablished,
		/** The state when the pin dialog is displayed and awaits the user to enter his pin. */
		AwaitingPin,
		/** The state when SSMS has received the pin of the user and has to verify it. */
		AwaitingPinVerify,
		/** The state when a dialog is displayed with a message containing a transaction text, waiting for the user to confirm or cancel. */
		AwaitingConfirmation,
		/** Intermediate State */
		AwaitingPinAndConfirmation,
		/** Intermediate State */
		AwaitingPinVerifyAndConfirmation,
		/** Intermediate State */
		AwaitingRegisterPin,
		/** Intermediate State */
		AwaitingChangePinVerify,
		/** Intermediate state, if a custom message will be displayed */
		DisplayingMessage,
		/** Intermediate state, while a proxied command awaits the server's response */
		ProxyDevice
	}

	/**
	 * Each step moves forward only when the matching SSMS answer arrives. reset returns to
	 * Uninitialized.
	 */
	public enum ConnectionState {
		/** The connection state before initialization, and after reset */
		Uninitialized,
		/** The connection state when no connection is established at the moment. */
		Disconnected,
		/** The device hello was sent to SSMS, waiting for the server hello. */
		AwaitingServerHello,
		/** The device signature was sent to SSMS, waiting for its confirmation. */
		AwaitingDeviceSignature,
		/** SSMS has accepted the device signature. */
		Connected
	}
}
