/*
 * Callers connect first, then write, flush and read frames; close ends the link. Only connect and
 * close replace socket, output and received, and they do it under the object lock; write, flush
 * and read copy these fields into locals without locking. Each link gets its own queue, where
 * END_OF_LINK marks that no more frames will come, so blocked and later reads fail fast.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth link to the device: an RFCOMM socket (serial port profile) carrying frames of 64
 * bytes (see {@link FrameBuffer}). A reader thread queues the frames that arrive; when the link
 * breaks, the handler hears {@link MessageHandler#onDisconnect()}.
 */
public final class Transport {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int FRAME_SIZE = 64;
    /** Queued after the last frame of a link that has ended. */
    private static final byte[] END_OF_LINK = new byte[0];

    private final ComponentId component;
    private final MessageHandler handler;
    private BluetoothSocket socket;
    private OutputStream output;
    /**
     * This starts as an empty queue, so a read before any connect times out instead of failing on
     * null.
     */
    private LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    public Transport(ComponentId component, MessageHandler handler) {
        this.component = component;
        this.handler = handler;
    }

    /**
     * Opens the link, closing an earlier one.
     *
     * @return false if the device could not be reached
     */
    public synchronized boolean connect(BluetoothDevice device) throws CommException {
        // Closing first makes the old reader see that its socket is no longer current, so it
        // reports no disconnect for a link replaced on purpose.
        close();
        BluetoothSocket newSocket;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        } catch (IOException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_CREATE_RFCOMM_SOCKET_FAILED.code);
        }
        try {
            newSocket.connect();
        } catch (IOException e) {
            // An unreachable device is a false return, not an exception; the fields stay cleared
            // by the earlier close.
            closeQuietly(newSocket);
            return false;
        }
        final InputStream input;
        try {
            input = newSocket.getInputStream();
            this.output = newSocket.getOutputStream();
        } catch (IOException e) {
            closeQuietly(newSocket);
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_CANNOT_GET_IOSTREAM.code);
        }
        this.socket = newSocket;
        // A fresh queue per link keeps the leftover frames and the sentinel of the previous link
        // out of reads on this one.
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        this.received = queue;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames(newSocket, input, queue);
            }
        }, "Transport_reader");
        // The thread is a daemon, so a reader blocked on input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readFrames(BluetoothSocket link, InputStream input, LinkedBlockingQueue<byte[]> queue) {
        try {
            while (true) {
                byte[] frame = new byte[FRAME_SIZE];
                int read = 0;
                // A read may return fewer bytes than asked; for example, reads of 20 and 44 bytes
                // together fill one frame. End of stream (-1) is handled like an I/O error.
                while (read < FRAME_SIZE) {
                    int n = input.read(frame, read, FRAME_SIZE - read);
                    if (n < 0) {
                        throw new IOException("link closed");
                    }
                    read += n;
                }
                queue.add(frame);
            }
        } catch (IOException e) {
            // The sentinel goes in first, so a read waiting on this queue wakes up whatever the
            // cause.
            queue.add(END_OF_LINK);
            boolean lost;
            synchronized (this) {
                // a link closed by close() is not lost
                lost = this.socket == link;
            }
            // The handler is called outside the lock, after close has cleared the fields and
            // queued a further sentinel.
            if (lost) {
                close();
                this.handler.onDisconnect();
            }
        }
    }

    public void write(byte[] frame) throws CommException {
        // Taking the stream once into a local means a concurrent close cannot null it between the
        // check and the write. A missing stream is reported with the same write error code.
        OutputStream out = this.output;
        try {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.write(frame);
        } catch (IOException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_WRITE_IO_EXCEPTION.code);
        }
    }

    public void flush() throws CommException {
        OutputStream out = this.output;
        try {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.flush();
        } catch (IOException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_WRITE_IO_EXCEPTION.code);
        }
    }

    /** The next frame from the device, waiting at most {@code timeoutMs} milliseconds. */
    public byte[] read(int timeoutMs) throws CommException {
        // The queue is captured once, so a read that spans a reconnect keeps polling the old
        // link's queue.
        LinkedBlockingQueue<byte[]> queue = this.received;
        byte[] frame;
        try {
            frame = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new CommException(e, this.component, DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_INTERRUPTED.code);
        }
        if (frame == null) {
            throw new CommException(this.component, DeviceErrorCode.ERROR_BT_ACKNOWLEDGE_TIMEOUT.code);
        }
        // The sentinel is compared by identity; real frames are always 64 bytes long. It is put
        // back so each later read on this queue also fails at once.
        if (frame == END_OF_LINK) {
            queue.add(END_OF_LINK);
            throw new CommException(this.component, DeviceErrorCode.DEVICE_ERROR_CONNECTION_LOST.code);
        }
        return frame;
    }

    /** Closes the link, if one is open. */
    public synchronized void close() {
        // Nothing happens when no link is open, so repeated calls queue no extra sentinels.
        if (this.socket != null) {
            closeQuietly(this.socket);
            this.socket = null;
            this.output = null;
            this.received.add(END_OF_LINK);
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // the link is given up either way
        }
    }
}
