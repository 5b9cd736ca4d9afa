package unnamed;

import static unnamed.NativeLogger.LOG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import com.selrira.midapp.ast.api.enums.AsmAlerts;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CallbackTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommModule;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.ErrorTask;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.Task;

import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the communication between the device and the SDK via bluetooth.
 */
public final class BluetoothDeviceConnection extends CallbackTask implements MessageHandler {
	/**
	 * The transport used to communicate with the device.
	 */
	private final Transport transport;

	/**
	 * The connection to the SSMS for writing received messages from the device and reading messages which should
	 * be sent to the device.
	 */
	private NativeSsmsConnection ssmsConnection;

	/**
	 * The session which handles the encryption and decryption.
	 */
	private SecureSession secureSession;

    /**
     * The callback to which {@link Task}s will be sent.
     */
    private CallbackTask callback;

	/**
	 * The bluetooth adapter of the bluetooth device on the host side (like smartphone, tablet or desktop computer).
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Indicates if the bluetooth adapter was enabled by the SDK.
	 */
	private boolean adapterEnabledByUs = false;

	/**
	 * The bluetooth device which was connected with this connection.
	 */
	private BluetoothDevice device;

	/**
	 * The state of the connection. For further information see {@link ConnectionState}.
	 */
	private ConnectionState state;

	/**
	 * The timer used to send keep alive packets.
	 */
	private Timer keepAliveTimer;

	/**
	 * Message queue which is created but not read by this class.
	 */
	private LinkedBlockingQueue<byte[]> messageQueue = new LinkedBlockingQueue<>();

	/**
	 * Indicates if there is a {@link MessageType#POLL} command received which is pending to be processed.
	 */
	private boolean pollPending = false;

    /**
     * Lock used for waiting until the ACL connection was disconnected.
     */
    final ReentrantLock aclDisconnectLock = new ReentrantLock();
    /**
     * Condition which is used until the connection was disconnected.
     */
    final Condition aclDisconnectCondition = aclDisconnectLock.newCondition();

    /**
	 * Lock used for waiting until the ACL connection was established.
	 */
	final ReentrantLock aclConnectLock = new ReentrantLock();
	/**
	 * Condition which is used until the connection was established.
	 */
	final Condition aclConnectCondition = aclConnectLock.newCondition();

    /**
     * Lock used for pausing while the state isn't changed.
     */
    final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Condition which is used until the state is changed.
     */
    final Condition stateCondition = stateLock.newCondition();

	/**
	 * Lock used for waiting until the discovery is started.
	 */
	final ReentrantLock discoveryStartLock = new ReentrantLock();
	/**
	 * Condition which is used until the discovery is started.
	 */
	final Condition discoveryStartCondition = discoveryStartLock.newCondition();

	/**
	 * Lock used for waiting until the discovery is finished.
	 */
	final ReentrantLock discoveryFinishLock = new ReentrantLock();
	/**
	 * Condition which is used until the discovery is finished.
	 */
	final Condition discoveryFinishCondition = discoveryFinishLock.newCondition();

    /**
     * Lock used to ensure that only one {@link Task} is run or one {@link MessageHandler} handles a message at a
     * time.
     */
    final ReentrantLock operationLock = new ReentrantLock(true);

    /**
     * List of names which were discovered.
     */
    private Set<String> discoveredNames = new HashSet<>();

    /**
     * Creates a new {@link BluetoothDeviceConnection} which is able to sent and receive data from a bluetooth device.
     * @param session The {@link DeviceSession} which should be used to register the connection.
     * @param ssmsConnection The SSMS connection which should be used to communicate with the SSMS.
     * @param callback The callback which should be used to handle {@link Task}s which got created by this
     *                 connection.
     */
    public BluetoothDeviceConnection(final DeviceSession session, final NativeSsmsConnection ssmsConnection, final
            CallbackTask callback) {
        // Registers this connection as a listener on the SSMS connection before the transport
        // exists, so SSMS messages may arrive via handleMessage early; handleMessage drops them
        // while the state is still UNINITIALIZED.
        super(CommModule.DEVICE, session);
        this.ssmsConnection = ssmsConnection;
	    this.ssmsConnection.addListener(this);
	    this.callback = callback;
	    transport = new Transport(ComponentId.HARDWARE_DEVICE, this);
        // The state starts as UNINITIALIZED so that connectTo and handleMessage return at once
        // until enableAdapter has moved the state to UNCONNECTED.
        setState(ConnectionState.UNINITIALIZED);
	    // Both receivers are registered here and unregistered only in stop, so every constructed
	    // connection must be stopped or the receivers stay registered.
	    registerAdapterReceiver();
	    registerDeviceReceiver();
	}

	/**
	 * Sends all frames from the {@link FrameBuffer} via the transport to the bluetooth device.
	 * @param fb The {@link FrameBuffer} which should be sent.
	 * @throws CommException If an exception occurs while sending.
	 */
	private void sendFrames(final FrameBuffer fb) throws CommException {
		byte[] frame;
		while ((frame = fb.nextFrame()) != null) {
			transport.write(frame);
			transport.flush();
		}
	}

	/**
	 * Enables the bluetooth adapter via the bluetooth adapter of the system.
     * If the state of the adapter is changed the condition of the state lock will be signaled.
	 */
	@SneakyThrows
	public void enableAdapter() {
		// On API level 15 and lower the calling thread is prepared as a Looper thread before the
		// adapter is obtained; Looper.prepare throws if the thread already has a Looper, so this
		// method may run at most once per such thread.
		if (Build.VERSION.SDK_INT <= 15) {
			Looper.prepare();
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		//no bluetooth is available on this device, there's probably no bluetooth adapter
		if (bluetoothAdapter == null) {
			LOG.appendWithThread(logTag).appendPlaceholder(597).newLine();
			throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.ERROR_BT_NO_BLUETOOTH_ADAPTER_DETECTED
					.code);
		}
		// check if bluetooth is enabled, if not enable it
		enableBlock:
		if (!bluetoothAdapter.isEnabled()) {
			// A SecurityException from enable or isEnabled is turned into a permissions
			// CommException so callers see one exception type.
			try {
				LOG.appendWithThread(logTag).appendPlaceholder(593).newLine();
				// enable bluetooth and wait until the procedure is finished
				if(bluetoothAdapter.enable()) {
					try {
						stateLock.lock();
						// Waits at most 10 seconds for the STATE_ON broadcast, which signals
						// stateCondition; stop also signals it. If the timeout passes, the
						// isEnabled check below decides the outcome.
						stateCondition.await(10, TimeUnit.SECONDS);
						// If another operation is already queued on operationLock, the enabled
						// check and the adapterEnabledByUs flag are skipped and the state goes
						// straight to UNCONNECTED.
						if(operationLock.hasQueuedThreads()) {
							// another operation is waiting, skip the enabled check
							break enableBlock;
						}
					} catch (InterruptedException e) {
						// process interrupted
						LOG.appendWithThread(logTag).appendPlaceholder(594).appendThrowable(e).newLine();
					} finally {
						stateLock.unlock();
					}
				}
				else {
					LOG.appendWithThread(logTag).appendText(DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.toString()).newLine();
					throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.code);
				}
				// Reached after a timeout or after a wakeup that did not come from STATE_ON, such
				// as stop. It is logged with the failed code but thrown with the timeout code.
				if(!bluetoothAdapter.isEnabled()) {
					LOG.appendWithThread(logTag).appendText(DeviceErrorCode.BT_ENABLE_ADAPTER_FAILED.toString()).newLine();
					throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.BT_ENABLE_ADAPTER_TIMEOUT.code);
				}
				// Set only when the SDK itself turned the adapter on; stop disables the adapter
				// again only in that case, so a user-enabled adapter is left on.
				adapterEnabledByUs = true;
			}
			catch (final SecurityException se) {
				LOG.appendWithThread(logTag).appendText(DeviceErrorCode.BT_DEVICE_PERMISSIONS.toString()).appendThrowable(se).newLine();
				throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.BT_DEVICE_PERMISSIONS.code);
			}
		}
        // UNCONNECTED is reached only when the adapter is on or the enable wait was cut short by a
        // queued operation; every failure path above throws first.
        setState(ConnectionState.UNCONNECTED);
	}

    /**
     * Starts discovery to get names of all {@link BluetoothDevice}s around. If a discovery is already running it is
     * cancelled first; then a new discovery is started and awaited for up to one minute.
     * If the discovery is finished the condition of the finish lock will be signaled.
     */
    public void discover() {
        LOG.appendWithThread(logTag).appendPlaceholder(585).newLine();
        // A running discovery is cancelled and its DISCOVERY_FINISHED broadcast is awaited for up
        // to 5 seconds before a new discovery starts.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            try {
                discoveryFinishLock.lock();
                discoveryFinishCondition.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // process interrupted
                LOG.appendWithThread(logTag).appendPlaceholder(586).appendThrowable(e)
                        .newLine();
            }
            finally {
                discoveryFinishLock.unlock();
            }
        }
	    try {
		    operationLock.lock();
		    // The return value of startDiscovery is ignored; if the start fails, no
		    // DISCOVERY_FINISHED arrives and the wait below runs the full 60 seconds.
		    bluetoothAdapter.startDiscovery();
		    // pause here until the discovery is done
		    try {
			    discoveryFinishLock.lock();
			    // Wakes on DISCOVERY_FINISHED, on stop, or after 60 seconds. Discovery can end
			    // early when the ACTION_FOUND handler has seen every paired mIDentity device and
			    // cancels it.
			    discoveryFinishCondition.await(60, TimeUnit.SECONDS);
		    }
		    catch (InterruptedException e) {
			    // process interrupted
			    LOG.appendWithThread(logTag).appendPlaceholder(587).appendThrowable(e)
					    .newLine();
		    }
		    finally {
			    discoveryFinishLock.unlock();
		    }
	    }
	    finally {
		    operationLock.unlock();
	    }
	    // discoveredNames is cleared on DISCOVERY_STARTED and filled on ACTION_FOUND. It is a
	    // plain HashSet written by the receiver thread and copied here, so names found after the
	    // wait ends can be missed.
	    LOG.appendWithThread(logTag).appendPlaceholder(588).appendInt(discoveredNames.size()).newLine();
	    //all neighboring Bluetooth devices discovered, report their names
	    // The names are always reported, even when the set is empty or the wait timed out.
	    notifyCallback(new DevicesDetectedCommand(new ArrayList<>(discoveredNames)));
    }

	/**
	 * Connect to the device with the given Bluetooth name.
     * If the connection is established successful the condition of the connection lock will be signaled.
     * @param name The name of the {@link BluetoothDevice} which should be used.
     */
	@SneakyThrows
	public void connectTo(String name) {
        LOG.appendWithThread(logTag).appendPlaceholder(589).appendText(name).newLine();
        // Before enableAdapter has run, or after stop, the call returns without dispatching any
        // status.
        if (state == ConnectionState.UNINITIALIZED) {
            return;
        }
		BluetoothDevice found = null;
		// Only bonded (paired) devices are searched, so an unpaired device leads to
		// DEVICE_NOT_FOUND. If several devices share the name, the first one in iteration order
		// wins.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice paired : pairedDevices) {
			if (name.equals(paired.getName())) {
				found = paired;
				break;
			}
		}
		if (found != null) {
            try {
                operationLock.lock();
                // operationLock is fair, so a queued thread means a newer operation such as stop
                // is waiting. Returning here dispatches no status and leaves the state unchanged.
                if(operationLock.hasQueuedThreads()) {
					return;
				}
                setState(ConnectionState.CONNECTING);
                LOG.appendWithThread(logTag).appendPlaceholder(590).appendText(found.getName()).newLine();
                //perform getChallenge on device
                if (transport.connect(found)) {
                    byte[] command = SecureSession.buildChallengeRequest();
                    FrameBuffer fb = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
                    fb.addMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, command);
                    sendFrames(fb);
                    // Each read waits up to 10000 ms, given in the same unit the transport uses.
                    // The first frame is the challenge and the second must be an ACK, otherwise
                    // the connection fails with BT_GETCHALLENGE_COMMAND_FAILED.
                    byte[] challenge = transport.read(10000);
                    LOG.appendWithThread(logTag).appendPlaceholder(578).appendText(CommonUtils.toHex(challenge, 16)).newLine();
                    //read ACK
                    byte[] ack = transport.read(10000);
                    if (!FrameBuffer.isAck(ack)) {
                        throw new CommException(ComponentId.HARDWARE_DEVICE,
                                DeviceErrorCode.BT_GETCHALLENGE_COMMAND_FAILED.code);
                    }
                    else {
                        LOG.appendWithThread(logTag).appendPlaceholder(579).newLine();
                        // Only the first 16 bytes of the challenge frame seed the secure session.
                        // If the frame is shorter, copyOf pads it with zeros.
                        secureSession = new SecureSession(ComponentId.HARDWARE_DEVICE, Arrays.copyOf(challenge, 16));
                        setState(ConnectionState.CONNECTED);
                        // device is set only after a successful handshake. The ACL receivers
                        // compare addresses against it to report CONNECTION_LOST or
                        // CONNECT_TO_DISCOVERED_DEVICE_FAILED.
                        device = found;
                        notifyCallback(new ConnectResultCommand(AstStatus.OK));
                        return;
                    }
                }
                // pause here until the connection is made
                try {
                    aclConnectLock.lock();
                    // If transport.connect failed, this waits up to 10 seconds for an
                    // ACL_CONNECTED or a stop signal. Afterwards it falls through to UNCONNECTED /
                    // DEVICE_NOT_FOUND either way.
                    aclConnectCondition.await(10, TimeUnit.SECONDS);
                    if(operationLock.hasQueuedThreads()) {
						return;
					}
                }
                catch (InterruptedException e) {
                    // process interrupted
                    LOG.appendWithThread(logTag).appendPlaceholder(591).appendThrowable(e)
                            .newLine();
                }
                finally {
                    aclConnectLock.unlock();
                }
            } finally {
                operationLock.unlock();
            }
		}
		//no paired device with that name or the connection could not be made
        setState(ConnectionState.UNCONNECTED);
		LOG.appendWithThread(logTag).appendPlaceholder(592).newLine();
		notifyCallback(new ConnectResultCommand(AstStatus.DEVICE_NOT_FOUND));
	}

    /**
     * Checks if the name of the bluetooth device name start with Midentity.
     * @param device The {@link BluetoothDevice} which should be checked.
     * @return <code>true</code> if the device starts with the name "mIDentity" and <code>false</code> otherwise.
     */
    public static boolean isMidentityDevice(BluetoothDevice device) {
        // getName can return null, for example when the name is not yet known; a device without a
        // name never counts as mIDentity.
        String name = device.getName();
        if(name == null) {
            return false;
        }
        return name.startsWith("mIDentity");
    }

    /**
     * Sets the state of the bluetooth connection.
     * If the state is changed to {@link ConnectionState#CONNECTED} a keep alive timer will started, otherwise a
     * running keep alive timer is stopped.
     * @param state The {@link ConnectionState} to which the state should be changed.
     */
    private synchronized void setState(ConnectionState state) {
        // The method is synchronized so that the timer is replaced atomically; other code still
        // reads state without this monitor.
        LOG.appendWithThread(logTag).appendPlaceholder(598).appendText(String.valueOf(this.state)).appendPlaceholder(599).appendText(String.valueOf(
                state)).newLine();
        this.state = state;
        if (this.state == ConnectionState.CONNECTED) {
            LOG.appendWithThread(logTag).appendPlaceholder(600).appendInt(10000).newLine();
            // Any old timer is cancelled first, so that re-entering CONNECTED never leaves two
            // keep-alive timers running.
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
                keepAliveTimer.purge();
                keepAliveTimer = null;
            }
            keepAliveTimer = new Timer();
            TimerTask t = new TimerTask() {
				@Override
				public void run() {
					// Every 10 seconds, starting 10 seconds after CONNECTED, the timer queues a
					// BatteryCheckCommand, which checks the battery; a check still queued makes the
					// next one a duplicate.
					dispatch(new BatteryCheckCommand());
				}
			};
            keepAliveTimer.schedule(t, 10000, 10000);
        }
        else {
            LOG.appendWithThread(logTag).appendPlaceholder(601).newLine();
            if (keepAliveTimer != null) {
                try {
                    keepAliveTimer.cancel();
                    keepAliveTimer.purge();
                    keepAliveTimer = null;
                }
                catch (Exception e) {
                    LOG.appendWithThread(logTag).appendPlaceholder(602).newLine();
                }
            }
        }
    }

	/**
	 * Encrypts the given message, sends it to the device and reads the response.
     * A decrypted response for the SSMS is written to the SSMS connection, a response for the client is
     * dispatched as {@link MessagePacket}.
	 * @param data The data of the message which should be sent to the device.
	 * @throws CommException If an error occurs while validating and sending the data of the message or getting a
	 *                                       response for them.
	 */
	public void handleMessage(byte[] data) throws CommException {
        // Messages that arrive before initialization, before the first connection or after stop
        // are dropped silently.
        if (state == ConnectionState.UNINITIALIZED || secureSession == null) {
            return;
        }
		if (data == null) {
			LOG.appendWithThread(logTag).appendText(DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL.toString()).newLine();
			throw new CommException(ComponentId.HARDWARE_DEVICE,
					DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL.code);
		}
		Header header;
        try {
            header = MessageCodec.parse(data);
        }
        catch (MessageCodec.ProtocolException e) {
            LOG.appendWithThread(logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
            throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
        }
		// A POLL marks pollPending so that a later SSMS-bound TRANSACTION or DISPLAY_MESSAGE reply
		// can clear it. A TRANSACTION reply also dispatches a TransactionPolledCommand.
		if (header.getCommandCode() == MessageType.POLL.getCode()) {
			pollPending = true;
		}
		else if (header.getCommandCode() != MessageType.DEVICE_SIGNATURE.getCode()) {
			// nothing to do for other commands
		}
		byte[] encryptedReply;
		FrameBuffer fb = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
		// secureSession is set by a successful connectTo.
		fb.addMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, secureSession.encrypt(data));
		try {
			// Sending and receiving share one hold of operationLock so that no other task's frames
			// can interleave with this request/response exchange.
			operationLock.lock();
			sendFrames(fb);
			int timeout = 10000;
			FrameBuffer replyFrames;
			int bytesRead = 0;
			// Frames are gathered until the buffer is complete. A continuation means the device
			// needs more time, so the next read timeout becomes count × 10000; for example, a
			// count of 3 gives 30000.
			do {
				bytesRead = 0;
				replyFrames = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
				while (replyFrames.needsData()) {
					byte[] frame = transport.read(timeout);
					replyFrames.addFrame(frame);
					// bytesRead sums the bytes read per round and is used only for logging.
					bytesRead += frame.length;
					LOG.appendWithThread(logTag).appendPlaceholder(580).appendInt(frame.length).appendPlaceholder(581).appendInt(bytesRead).newLine();
				}
				LOG.appendWithThread(logTag).appendPlaceholder(582).appendBoolean(replyFrames.hasContinuation()).newLine();
				if (replyFrames.hasContinuation()) {
					LOG.appendWithThread(logTag).appendPlaceholder(583).appendInt(replyFrames.getContinuationCount()).appendPlaceholder(584).newLine();
					timeout = replyFrames.getContinuationCount() * 10000;
				}
			} while (replyFrames.hasContinuation());
			encryptedReply = replyFrames.getPayload();
		}
		finally {
			operationLock.unlock();
		}

		byte[] reply = secureSession.decrypt(encryptedReply);
        // An empty decrypt result is treated as "no reply" and ends the call without dispatching
        // anything.
        if (reply.length == 0){
            LOG.appendWithThread(logTag).appendPlaceholder(603).newLine();
            return;
        }

		Header replyHeader;
		try {
			replyHeader = MessageCodec.parse(reply);
		} catch (MessageCodec.ProtocolException e) {
			LOG.appendWithThread(logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
			throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
		}

		// Replies for the SSMS are written back to the SSMS connection and replies for the client
		// go out as a MessagePacket; any other destination is a protocol error.
		if (replyHeader.getDestination() == Origin.SSMS) {
			Header flag;
			boolean responseMessage = true;
			try {
				// This parses the same bytes again, giving the same header as replyHeader.
				flag = MessageCodec.parse(reply);
			}
			catch (MessageCodec.ProtocolException e) {
				LOG.appendWithThread(logTag).appendText(DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.toString()).appendThrowable(e).newLine();
				throw new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_PACKAGE_PARSING.code);
			}
			switch (MessageType.fromCode(flag.getCommandCode())) {
				case TRANSACTION:
					if (pollPending) {
						pollPending = false;
						notifyCallback(new TransactionPolledCommand());
					}
					break;
				case DISPLAY_MESSAGE:
					if (pollPending) {
						pollPending = false;
					}
					// A DISPLAY_MESSAGE reply is forwarded to the SSMS with the response flag
					// cleared; every other command keeps it set.
					responseMessage = false;
					break;
				default:
					break;
			}
			ssmsConnection.dispatch(new FlaggedDataCommand(reply, responseMessage, false));
		}
		else if (replyHeader.getDestination() == Origin.CLIENT) {
			notifyCallback(new MessagePacket(reply));
		}
		else {
			LOG.appendWithThread(logTag).appendText(DeviceErrorCode.ERROR_PACKAGE_PARSING_INVALID_DESTINATION.toString()).appendPlaceholder(604)
					.appendText(replyHeader.toString()).newLine();
			throw new CommException(ComponentId.HARDWARE_DEVICE,
					DeviceErrorCode.ERROR_PACKAGE_PARSING_INVALID_DESTINATION.code);
		}
	}

	/**
	 * Checks the battery of the device which is {@link ComponentId#HARDWARE_DEVICE} and not the host device.
	 * @throws CommException If an error occurs while reading the battery state.
	 */
	public void checkBattery() throws CommException {
		// The parameter client reads over the same transport without taking operationLock, so this
		// must not run while a message exchange is in progress.
		DeviceParameterClient deviceClient = new DeviceParameterClient(
				ComponentId.HARDWARE_DEVICE, this.transport);
		deviceClient.readParameter(DeviceParameterClient.ParameterKind.CheckBattery);
	}

	@Override
	protected ComponentId getErrorSource() {
		return ComponentId.HARDWARE_DEVICE;
	}

	@Override
	protected int getUncheckedErrorCode() {
		return AsmAlerts.GENERAL_UNCAUGHT_EXCEPTION.getKey();
	}

	/**
	 * Dispatches the given {@link Task} via the callback.
	 * @param task The {@link Task} which should be dispatched.
	 */
	private void notifyCallback(Task task) {
		callback.dispatch(task);
	}

	/**
	 * Switches the connection to {@link ConnectionState#FINAL_STATE} and dispatches the error, unless the final
	 * state was already reached.
	 * @param e The error which occurred.
	 */
	@Override
	public void onError(CommException e) {
		// Only the first error after leaving FINAL_STATE is dispatched; later ones are only
		// logged. setState cancels the keep-alive timer, and no other error handling follows.
		if (state == ConnectionState.FINAL_STATE) {
			LOG.appendWithThread(logTag).appendPlaceholder(605).appendInt(e.code).appendPlaceholder(606).appendInt(e.code).appendPlaceholder(607).appendText(state.toString())
					.newLine();
			return;
		}
		// The state is read here without the setState monitor, so two threads could both pass the
		// check and dispatch two errors.
		setState(ConnectionState.FINAL_STATE);
		notifyCallback(new ErrorTask(e, this));
	}

	@Override
	public void handle(CommException e, CallbackTask callbackTask) {
		onError(e);
	}

	/**
	 * Sets the state of the bluetooth connection to {@link ConnectionState#UNCONNECTED}.
	 */
	public void onDisconnect() {
        setState(ConnectionState.UNCONNECTED);
	}

    /**
     * Sets the state of the bluetooth connection to {@link ConnectionState#UNCONNECTED}.
     */
    public void markDisconnected() {
        setState(ConnectionState.UNCONNECTED);
    }

	/**
	 * Stops the bluetooth connection, deletes all resources of it and unregisters the receivers for bluetooth types of
	 * connection.
	 */
	public void stop() {
		// wake up possibly waiting threads
        try {
            // Each waiting condition is signalled before operationLock is taken, so threads
            // blocked in discover, connectTo or enableAdapter wake up, leave their operation and
            // free the lock for stop.
            aclDisconnectLock.lock();
            // signal wakes only one waiter per condition; each condition has at
            // most one waiting operation at a time because operationLock serializes them.
            aclDisconnectCondition.signal();
        }
        finally {
            aclDisconnectLock.unlock();
        }
        try {
            aclConnectLock.lock();
            aclConnectCondition.signal();
        }
        finally {
            aclConnectLock.unlock();
        }
        try {
            discoveryStartLock.lock();
            discoveryStartCondition.signal();
        }
        finally {
            discoveryStartLock.unlock();
        }
        try {
            discoveryFinishLock.lock();
            discoveryFinishCondition.signal();
        }
        finally {
            discoveryFinishLock.unlock();
        }
        try {
            stateLock.lock();
            stateCondition.signal();
        }
        finally {
            stateLock.unlock();
        }
		try {
		    operationLock.lock();
		    transport.close();
		    // The state goes back to UNINITIALIZED, so later connectTo and handleMessage calls
		    // return at once.
		    setState(ConnectionState.UNINITIALIZED);
		    if (bluetoothAdapter != null && adapterEnabledByUs) {
		        bluetoothAdapter.disable();
		        // The adapter is polled every 500 ms for up to 10000 ms total, which is 20 polls,
		        // until it reports disabled. An interrupt does not end the loop early.
		        int remaining = 10000; // 10 seconds
		        while (remaining > 0 && bluetoothAdapter.isEnabled()) {
		            try {
		                LOG.appendWithThread(logTag).appendPlaceholder(595).newLine();
		                Thread.sleep(500);
		            }
		            catch (InterruptedException ie) {
		                LOG.appendWithThread(logTag).appendText(ie.getMessage()).appendThrowable(ie).newLine();
		            }
		            remaining -= 500;
		        }
		        if (!bluetoothAdapter.isEnabled()) {
			        LOG.appendWithThread(logTag).appendPlaceholder(596).newLine();
		        }
		    }
		    release();
		}
		finally {
            operationLock.unlock();
		}
        LOG.appendWithThread(logTag).appendPlaceholder(613).newLine();
		// The receivers are unregistered last, after the lock is released, so broadcasts that
		// arrive during shutdown are still handled.
		ReceiverRegistry.INSTANCE.unregisterReceiver(adapterReceiver);
        LOG.appendWithThread(logTag).appendPlaceholder(615).newLine();
		ReceiverRegistry.INSTANCE.unregisterReceiver(deviceReceiver);
    }

	/**
	 * Sends the device name of the application to the device.
	 * Get the name of the device, to be used as a keyspace name in the SM410 devices.
	 * @param deviceName String to be set as the keyspace name.
	 * @throws CommException if any information is not available
	 */
	public void sendDeviceName(final String deviceName) throws CommException {
      LOG.appendWithThread(logTag).appendPlaceholder(608).appendText(deviceName).newLine();
      byte[] name = new byte[0];
      // The length is stored as one byte. For a name of 128 bytes or more the cast becomes
      // negative and the array size below becomes invalid; a name of exactly 256 bytes becomes 0
      // and sends an empty name.
      byte length = 0x00;
      try {
          if (deviceName != null) {
              name = deviceName.getBytes("UTF-8");
              length = (byte)name.length;
          }
      }
      catch (UnsupportedEncodingException e) {
          LOG.appendWithThread(logTag).appendPlaceholder(609).appendThrowable(e).newLine();
          throw new CommException(ComponentId.HARDWARE_DEVICE,
                  DeviceErrorCode.DEVICE_ERROR_UNSUPPORTED_STRING_ENCODING.code);
      }
      // build the write command: tag 0xDF 0x31, length, name
      byte[] parameter = new byte[3 + length];
      parameter[0] = (byte)0xDF;
      parameter[1] = 0x31;
      parameter[2] = length;
      System.arraycopy(name, 0, parameter, 3, length);
      DeviceParameterClient deviceClient = new DeviceParameterClient(
              ComponentId.HARDWARE_DEVICE, this.transport);
      deviceClient.writeParameter(parameter);
  }

    /**
     * Reads the requested information from the device and dispatches it as {@link InformationCommand}.
     * @param keyList The keys of the information which should be read.
     * @throws CommException If an error occurs while reading a parameter.
     */
    public void readInformation(final ArrayList<AstInformationKey> keyList) throws CommException {
        HashMap<AstInformationKey, byte[]> map = new HashMap<>();
        byte[] value = null;
        DeviceParameterClient deviceClient =
                new DeviceParameterClient(ComponentId.HARDWARE_DEVICE, transport);
        for (AstInformationKey key : keyList) {
            value = null;
            switch (key) {
                case DEVICE_SERIAL_NUMBER:
                    value= deviceClient.readParameter(DeviceParameterClient.ParameterKind.SerialNumber);
                    break;

                case LOCAL_KS_DEVICE_NAME:
                    value = deviceClient.readParameter(DeviceParameterClient.ParameterKind.DeviceName);
                    break;

                case DEVICE_FIRMWARE_VERSION:
                    value = deviceClient.readParameter(DeviceParameterClient.ParameterKind.FirmwareVersion);
                    break;

                case DEVICE_BLUETOOTH_VERSION:
                    value = deviceClient.readParameter(DeviceParameterClient.ParameterKind.BluetoothVersion);
                    break;

                case DEVICE_PRODUCT_ID:
                    value = deviceClient.readParameter(DeviceParameterClient.ParameterKind.ProductId);
                    break;

                case DEVICE_HARDWARE_VERSION:
                    final byte[] firmwareVersion = deviceClient.readParameter(
                            DeviceParameterClient.ParameterKind.FirmwareVersion);
                    // The hardware version is built from two separate reads. Both must return
                    // exactly 2 bytes, otherwise the value stays null.
                    if (firmwareVersion != null && firmwareVersion.length == 2) {
                        final byte[] bluetoothVersion = deviceClient.readParameter(
                                DeviceParameterClient.ParameterKind.BluetoothVersion);
                        if (bluetoothVersion != null && bluetoothVersion.length == 2) {
                            // Layout: firmware[0], firmware[1], 0, 0, bluetooth[0], bluetooth[1].
                            // For example, firmware 01 02 and bluetooth 03 04 give 01 02 00 00 03
                            // 04.
                            value = new byte[6];
                            value[0] = firmwareVersion[0];
                            value[1] = firmwareVersion[1];
                            value[2] = 0;
                            value[3] = 0;
                            value[4] = bluetoothVersion[0];
                            value[5] = bluetoothVersion[1];
                        }
                    }
                    break;
                default:
                    //NOP
            }
            LOG.appendWithThread(logTag).appendPlaceholder(610).appendText(key.name()).appendPlaceholder(
                    611).appendText(CommonUtils.toHex(value)).newLine();
            // Keys with no read, or with a failed hardware-version build, are put in the map with
            // a null value, so every requested key is present.
            map.put(key, value);
        }
        notifyCallback(new InformationCommand(map));
    }

	/**
	 * Registers bluetooth adapter receiver for the connection to the device.
	 */
	private void registerAdapterReceiver() {
        LOG.appendWithThread(logTag).appendPlaceholder(612).newLine();
		final IntentFilter filter = new IntentFilter();
		for (String action : adapterActions()) {
			filter.addAction(action);
		}
		ReceiverRegistry.INSTANCE.registerReceiver(adapterReceiver, filter);
	}

	/**
	 * Registers bluetooth device receiver for the connection to the device.
	 */
	private void registerDeviceReceiver() {
        LOG.appendWithThread(logTag).appendPlaceholder(614).newLine();
		final IntentFilter filter = new IntentFilter();
		for (String action : deviceActions()) {
			filter.addAction(action);
		}
		ReceiverRegistry.INSTANCE.registerReceiver(deviceReceiver, filter);
	}

	/**
	 * The {@link BroadcastReceiver} which handles all {@link BluetoothAdapter} based broadcasts.
	 */
	private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
            LOG.appendWithThread(logTag).appendPlaceholder(616).appendText(action).newLine();
            if (adapterActions().contains(action)) {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	                try {
	                    discoveryFinishLock.lock();
	                    discoveryFinishCondition.signal();
	                }
	                finally {
	                    discoveryFinishLock.unlock();
	                }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	                try {
	                    discoveryStartLock.lock();
	                    discoveryStartCondition.signal();
	                    // Clearing the names on DISCOVERY_STARTED gives each discovery a fresh
	                    // list. Any Throwable unlocks and returns, so the lock is never left held.
	                    discoveredNames.clear();
	                }
	                catch (Throwable t) {
	                    discoveryStartLock.unlock();
	                    return;
	                }
	                discoveryStartLock.unlock();
                }
                else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                }
                else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                }
                else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                }
                else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                }
                else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // MIN_VALUE is the missing-extra default and falls into the no-op default
                    // branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            LOG.appendWithThread(logTag).appendPlaceholder(619).newLine();
                            try {
                                stateLock.lock();
                                // Only STATE_ON wakes enableAdapter. When the adapter turns off,
                                // nothing signals, so enableAdapter's wait runs until its timeout
                                // or a stop.
                                stateCondition.signal();
                            }
                            finally {
                                stateLock.unlock();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LOG.appendWithThread(logTag).appendPlaceholder(617).newLine();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LOG.appendWithThread(logTag).appendPlaceholder(620).newLine();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LOG.appendWithThread(logTag).appendPlaceholder(618).newLine();
                            break;
                        default:
	                        //nop
                    }
                }
            }
		}
	};

	/**
	 * The {@link BroadcastReceiver} which handles all {@link BluetoothDevice} based broadcasts.
	 */
	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			String dbgMessage = String.format("BtDeviceReceiver action: %s", action);
			LOG.appendWithThread(logTag).appendText(dbgMessage).newLine();
			if (deviceActions().contains(action)) {
				BluetoothDevice discovered = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Broadcasts for devices not named mIDentity, including those with a null name,
				// are ignored before any lock is signalled.
				if (!isMidentityDevice(discovered)) {
					return;
				}
				String address;
				String deviceName;
				try {
					address = discovered.getAddress();
					deviceName = discovered.getName();
				}
				catch (Exception e) {
					onError(new CommException(ComponentId.HARDWARE_DEVICE,
							DeviceErrorCode.DEVICE_ERROR_GENERAL_EXCEPTION.getCode()));
					return;
				}
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
	                try {
	                    aclConnectLock.lock();
	                    // Any mIDentity ACL connect wakes connectTo, not just the requested
	                    // device.
	                    aclConnectCondition.signal();
	                }
	                finally {
	                    aclConnectLock.unlock();
	                }
	                if (device != null) {
		                // A new ACL connect for the device that is already connected is treated as
		                // a failure and moves the connection to FINAL_STATE.
		                if (device.getAddress().equals(address)) {
		                    // connection established, address fits
			                LOG.appendWithThread(logTag).appendPlaceholder(621).appendText(discovered.getName()).appendPlaceholder(
					                622).appendText(discovered.getAddress()).appendPlaceholder(623).newLine();
			                onError(new CommException(ComponentId.HARDWARE_DEVICE,
					                DeviceErrorCode.DEVICE_ERROR_CONNECT_TO_DISCOVERED_DEVICE_FAILED.getCode()));
		                }
	                }
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    try {
                        aclDisconnectLock.lock();
                        aclDisconnectCondition.signal();
                    }
                    finally {
                        aclDisconnectLock.unlock();
                    }
	                if (device != null) {
		                if (device.getAddress().equals(address)) {
		                    // disconnect established, address fits
			                LOG.appendWithThread(logTag).appendPlaceholder(624).appendText(discovered.getName()).appendPlaceholder(
					                625).appendText(discovered.getAddress()).appendPlaceholder(626).newLine();
			                onError(new CommException(ComponentId.HARDWARE_DEVICE, DeviceErrorCode.DEVICE_ERROR_CONNECTION_LOST
					                .getCode()));
		                }
	                }
                }
                // This starts a new if chain, separate from the ACL branches above; it is reached
                // for every mIDentity device action.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                }
                else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                try {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice d : pairedDevices) {
                            // A found device is recorded only if it is bonded, because connectTo
                            // can use only paired devices.
                            if (d.getAddress().equals(address)) {
                                discoveredNames.add(deviceName);
                                LOG.appendWithThread(logTag).appendPlaceholder(627).appendText(deviceName).newLine();
                            }
                        }
                        Set<BluetoothDevice> midentityDevices = new HashSet<>();
                        for (BluetoothDevice paired : pairedDevices) {
                            if (isMidentityDevice(paired)) {
                                midentityDevices.add(paired);
                            }
                        }
                        // Discovery is cancelled early once the number of distinct names found
                        // equals the number of paired mIDentity devices. Paired devices that share
                        // a name are counted once in discoveredNames, so for them this early stop
                        // may never happen.
                        if (midentityDevices.size() == discoveredNames.size()) {
                            bluetoothAdapter.cancelDiscovery();
                        }
	                }
	                catch (Throwable t) {
		                //nop
	                }
                }
                else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                }
            }
		}
	};

	/**
	 * The {@link BluetoothAdapter} broadcasts {@link Intent#getAction()}s.
	 * @return A set of all action strings after the adapter was changed.
	 */
	private static Set<String> adapterActions() {
		// A new set is built on every call, including once per broadcast received.
		Set<String> actions = new HashSet<>();
		actions.add(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		actions.add(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		actions.add(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
		actions.add(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		actions.add(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		actions.add(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		actions.add(BluetoothAdapter.ACTION_STATE_CHANGED);
		return actions;
	}

	/**
	 * The {@link BluetoothDevice} broadcasts {@link Intent#getAction()}s.
	 * @return A set of all action strings after the device was changed.
	 */
	private static Set<String> deviceActions() {
		Set<String> actions = new HashSet<>();
		actions.add(BluetoothDevice.ACTION_ACL_CONNECTED);
		actions.add(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		actions.add(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		actions.add(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		actions.add(BluetoothDevice.ACTION_CLASS_CHANGED);
		actions.add(BluetoothDevice.ACTION_FOUND);
		actions.add(BluetoothDevice.ACTION_NAME_CHANGED);
		return actions;
	}
}
