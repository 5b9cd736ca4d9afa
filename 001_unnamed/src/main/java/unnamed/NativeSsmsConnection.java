/*
 * Runs one native channel for a session. openConnection validates retry settings, waits for
 * signature verification and the native loader, then ties the channel to the calling thread's id.
 * send pushes a message through sendWithRetry, which may reconnect to the stored URL after a
 * failed send, then reads the reply and routes it by header destination to the listener registered
 * for that module. Idle, connection, error and dismiss events always go to the parent given to the
 * constructor; stop sets closed, which makes a waiting reconnect give up.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.ErrorTask;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

public final class NativeSsmsConnection extends CallbackTask {

	private final InterfaceNative nativeInterface;
	private CallbackTask parent;
	private ComponentType channelType;
	/**
	 * Id of the thread that ran openConnection; it is passed to nb_3, nb_4, nb_3a, nb_6a and
	 * nb_6b, so openConnection has to come first.
	 */
	private long threadId;
	private URL url = null;
	/**
	 * One listener per module; adding another for the same module replaces the earlier one, and
	 * replies and SetRisksAction are routed through this map.
	 */
	private Hashtable<CommModule, CallbackTask> listeners = new Hashtable<> ();
	/**
	 * Static and so shared by every instance: until any send returns 0, a failed send throws or
	 * returns false without trying to reconnect.
	 */
	public static boolean firstAttempt = true;
	private boolean closed = false;

	private void notifyIdle (boolean idle) {
		fireEvent ( new InteractiveAction ( idle ) );
	}

	public NativeSsmsConnection (DeviceSession session, CallbackTask parent, ComponentType channelType) {
		super ( CommModule.NATIVE_SSMS, session );
		addListener ( parent );
		this.parent = parent;
		this.nativeInterface = new InterfaceNative ();
		this.channelType = channelType;
	}

	/**
	 * Null listeners are ignored; a RuntimeException from the Hashtable, such as one for a null
	 * module key, is logged and dropped.
	 */
	public final void addListener (CallbackTask listener) {
		try {
			if ( listener != null ) this.listeners.put ( listener.module, listener );
		} catch ( RuntimeException e ) {
			NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 162 ).appendThrowable ( e ).newLine ();
		}
	}

	/**
	 * Each check stops the rest on failure: a negative retry counter or interval gives 2010,
	 * failed verification gives 1006, a loader error is rethrown as it is, and a nonzero nb_11
	 * result becomes the error code.
	 */
	public final void openConnection (final URL url) {
		try {
			this.url = url;
			if ( this.session.getConnectionRetryCounter () < 0 || this.session.getConnectionRetryInterval () < 0 ) throw new CommException ( ComponentId.NATIVE_SSMS_MODEL, NativeErrorCode.ERROR_NEGATIVE_RETRY_CONNECT_SETTINGS.getCode () );
			SdkController.verifierThread.join ();
			if ( !SdkController.verifierThread.verified ) {
				NativeLogger.LOG.appendWithThread ( logTag ).appendText (String.valueOf( NativeErrorCode.ERROR_SIGNATURE_VERIFICATION_FAILED )).newLine ();
				throw new CommException ( ComponentId.NATIVE_SSMS_MODEL, NativeErrorCode.ERROR_SIGNATURE_VERIFICATION_FAILED.getCode () );
			}
			InterfaceNative.loader.join ();
			CommException error;
			if ( (error = InterfaceNative.loader.getError ()) != null ) {
				NativeLogger.LOG.appendWithThread ( logTag ).appendText ( error.toString () ).newLine ();
				throw error;
			}
			this.threadId = Thread.currentThread ().getId ();
			int result;
			if ( (result = this.nativeInterface.nb_11 ( this.threadId, this.channelType.code, null )) != 0 ) {
				NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 163 ).appendInt ( result ).newLine ();
				throw new CommException ( ComponentId.NATIVE_NB11, result );
			}
		} catch (Throwable t) {
			// Anything thrown above, such as an InterruptedException from join, leaves unchanged
			// and undeclared.
			throw sneakyThrow ( t );
		}
	}

	/**
	 * A null from nb_5 is a failure coded by nb_7; otherwise the bytes go to the APP_SDK listener
	 * as a SetRisksAction, so one must be registered.
	 */
	public final void fetchRisks () throws CommException {
		byte[] data;
		if ( (data = this.nativeInterface.nb_5 ()) == null ) {
			int result = this.nativeInterface.nb_7 ();
			NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 166 ).appendInt ( result ).appendPlaceholder ( 167 ).newLine ();
			throw new CommException ( ComponentId.NATIVE_NB5, result );
		}
		dispatch ( CommModule.APP_SDK, new SetRisksAction ( data ) );
	}

	/**
	 * Unlike stop, this neither interrupts a running task nor sets closed; it calls nb_6b and then
	 * shutdown.
	 */
	public final void closeSession () {
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 168 ).appendInt ( this.channelType.code ).appendPlaceholder ( 169 ).newLine ();
		this.nativeInterface.nb_6b ( this.threadId );
		shutdown ();
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 170 ).appendInt ( this.channelType.code ).appendPlaceholder ( 171 ).newLine ();
	}

	private int sendNb3 (byte[] data, boolean useRetry, boolean trusted) {
		// useRetry passes the server busy timeout to nb_3 as its retry value; otherwise 0 is
		// passed.
		int retries = useRetry ? this.session.getServerBusyTimeout () : 0;
		// The appSdk flag is true only for the APP_SDK_SW and APP_SDK_HW configurations.
		boolean appSdk = this.channelType == ComponentType.APP_SDK_SW || this.channelType == ComponentType.APP_SDK_HW;
		return this.nativeInterface.nb_3 ( this.threadId, data, appSdk, trusted, retries );
	}

	/**
	 * Returns true when nb_3 gives 0, false on 142 or when closed during a reconnect, and throws
	 * for other failures. Example: retry counter 2 and interval 5 give tries 3, so up to three
	 * nb_3a attempts, each after a 5000 ms sleep; a third result other than 0, 142 or 1503 throws.
	 */
	private boolean sendWithRetry (byte[] data, boolean useRetry, boolean trusted) throws CommException, InterruptedException {
		int result;
		if ( firstAttempt ) {
			if ( (result = sendNb3 ( data, useRetry, trusted )) == 0 ) firstAttempt = false;
			else if ( result == 142 ) return false;
			else throw new CommException ( ComponentId.NATIVE_NB3, result );
		} else {
			retry: while ( true ) {
				switch ( result = sendNb3 ( data, useRetry, trusted ) ) {
				case 0:
					break retry;
				case 142:
					return false;
				case 1503:
					throw new CommException ( ComponentId.NATIVE_NB3, result );
				default:
					int tries = this.session.getConnectionRetryCounter () + 1;
					int reconnectResult = -1;
					// connection lost. Try reconnecting
					fireEvent ( new ConnectionStateAction ( AstConnectionState.CONNECTION_LOST ) );
					while ( tries > 0 ) {
						// if we have been interrupted, accept the inevitable
						if ( Thread.interrupted () ) throw new InterruptedException ();
						boolean reconnected;
						--tries;
						NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 172 ).appendInt ( reconnectResult ).appendPlaceholder ( 173 ).appendInt ( this.session.getConnectionRetryInterval () ).appendPlaceholder ( 174 ).appendInt ( tries ).appendPlaceholder ( 175 ).newLine ();
						// The interval is in seconds here, turned into milliseconds for
						// Thread.sleep.
						int timeout = this.session.getConnectionRetryInterval () * 1000;
						NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 164 ).newLine ();
						Thread.sleep ( timeout );
						NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 165 ).newLine ();
						if ( !this.closed ) {
							reconnectResult = this.nativeInterface.nb_3a ( this.threadId, CommonUtils.toNullTerminatedBytes ( this.url.toString () ), new byte[ 0 ], this.session.getServerBusyTimeout (), false, new String[ 0 ] );
							switch ( reconnectResult ) {
							case 0:
								// A successful nb_3a is followed by nb_4, whose result is
								// discarded, and the RECONNECTED event; continue retry then
								// resends the same data.
								this.nativeInterface.nb_4 ( this.threadId );
								fireEvent ( new ConnectionStateAction ( AstConnectionState.RECONNECTED ) );
								reconnected = true;
								break;
							case 142:
								reconnected = false;
								break;
							case 1503:
								throw new CommException ( ComponentId.NATIVE_NB3, reconnectResult );
							default:
								// Other results use up one attempt; the last one throws with this
								// result as its code.
								if ( tries == 0 ) throw new CommException ( ComponentId.NATIVE_NB3, reconnectResult );
								continue;
							}
						} else {
							NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 176 ).newLine ();
							reconnected = false;
						}
						if ( !reconnected ) return false;
						// reconnected, send again
						continue retry;
					}
					throw new CommException ( ComponentId.NATIVE_NB3, reconnectResult );
				}
			}
		}
		return true;
	}

	/**
	 * The destination must have a listener registered through the constructor or addListener.
	 */
	private void dispatch (CommModule destination, Task event) {
		this.listeners.get ( destination ).dispatch ( event );
	}

	private void fireEvent (Task event) {
		this.parent.dispatch ( event );
	}

	@Override
	protected final int getUncheckedErrorCode () {
		return NativeErrorCode.ERROR_UNCHECKED_EXCEPTION.getCode ();
	}

	@Override
	protected final ComponentId getErrorSource () {
		return ComponentId.NATIVE_SSMS_MODEL;
	}

	public final void stop () {
		interruptRunningTask ();
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 179 ).newLine ();
		this.nativeInterface.nb_6a ( this.threadId );
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 180 ).newLine ();
		// A reconnect loop in sendWithRetry that wakes after this returns false instead of calling
		// nb_3a.
		this.closed = true;
		stopPoller ();
		dispatch ( new CloseConnectionCommand () );
	}

	/**
	 * The outgoing header is parsed before sending, so unparsable data fails with 3003 and nothing
	 * goes out; if the send returns false no reply is read and the call returns normally.
	 */
	public final void send (byte[] data, boolean useRetry, boolean trusted) throws CommException, InterruptedException {
		Header header;
		try {
			header = MessageCodec.parse ( data );
			// An outgoing TRANSACTION_ACKNOWLEDGEMENT or DISPLAY_MESSAGE unlocks the session lock;
			// an incoming TRANSACTION or DISPLAY_MESSAGE reply locks it again below.
			if ( header.getCommandCode () == MessageType.TRANSACTION_ACKNOWLEDGEMENT.getCode () || header.getCommandCode () == MessageType.DISPLAY_MESSAGE.getCode () ) this.session.getLock ().unlock ();
		} catch (MessageCodec.ProtocolException e) {
			throw new CommException ( ComponentId.NATIVE_SSMS_MODEL, NativeErrorCode.ERROR_MESSAGE_PARSING_EXCEPTION.getCode () );
		}
		// Idle is cleared while the data is in flight and set again afterwards.
		notifyIdle ( false );
		boolean sent = sendWithRetry ( data, useRetry, trusted );
		// The caller's array is overwritten once the send returns, so its contents cannot be
		// reused afterwards.
		Arrays.fill ( data, (byte) 77 );
		notifyIdle ( true );
		byte[] buffer;
		Origin origin;
		// Receive the reply
		if ( sent ) {
			if ( (buffer = this.nativeInterface.nb_4 ( this.threadId )) == null ) throw new CommException ( ComponentId.NATIVE_NB4, this.nativeInterface.nb_7 () );
			try {
				header = MessageCodec.parse ( buffer );
			} catch (MessageCodec.ProtocolException e) {
				throw new CommException ( ComponentId.NATIVE_SSMS_MODEL, NativeErrorCode.ERROR_MESSAGE_PARSING_EXCEPTION.getCode () );
			}
			if ( header.getCommandCode () == MessageType.TRANSACTION.getCode () || header.getCommandCode () == MessageType.DISPLAY_MESSAGE.getCode () ) this.session.getLock ().lock ();
			// Replies go to the listener registered for the module named in the header
			// destination; any other origin gives 3002.
			switch ( origin = header.getDestination () ) {
			case DEVICE:
				dispatch ( CommModule.DEVICE, new MessagePacket ( buffer ) );
				break;
			case BID_REQUESTER:
				dispatch ( CommModule.BID_REQUESTER, new MessagePacket ( buffer ) );
				break;
			case CLIENT:
				dispatch ( CommModule.CLIENT, new MessagePacket ( buffer ) );
				break;
			case APP_SDK:
				dispatch ( CommModule.APP_SDK, new MessagePacket ( buffer ) );
				break;
			default:
				throw new CommException ( ComponentId.NATIVE_SSMS_MODEL, NativeErrorCode.ERROR_WRONG_DESTINATION.getCode () );
			}
		}
	}

	/**
	 * Sends without busy-timeout retries and untrusted, reads no reply, and fires a DismissAction
	 * to the parent whether the send returned true or false.
	 */
	public final void send (byte[] data) throws CommException, InterruptedException {
		sendWithRetry ( data, false, false );
		fireEvent ( new DismissAction () );
	}

	/**
	 * onError and handle both wrap the error in an ErrorTask sourced from this connection and pass
	 * it to the parent; handle ignores its caller.
	 */
	@Override
	public final void onError (CommException error) {
		ErrorTask task = new ErrorTask ( error, this );
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 182 ).newLine ();
		fireEvent ( task );
	}

	@Override
	public final void handle (CommException error, CallbackTask caller) {
		ErrorTask task = new ErrorTask ( error, this );
		NativeLogger.LOG.appendWithThread ( logTag ).appendPlaceholder ( 183 ).newLine ();
		fireEvent ( task );
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		// The cast to T is erased, so the throwable leaves as it came; the RuntimeException return
		// type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
