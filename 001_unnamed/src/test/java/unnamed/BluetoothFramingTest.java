/*
 * Checks FrameBuffer in both directions and SecureSession on both ends. An outgoing buffer cuts a
 * message into 64-byte frames that nextFrame hands out until it returns null. An incoming buffer
 * joins frames until needsData turns false, then yields the payload. A repeated frame and a wait
 * frame are each recognised. Two sessions built from the same challenge must decrypt each other's
 * output.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The frames and the session cipher between BluetoothDeviceConnection and the device. */
public class BluetoothFramingTest {

    /**
     * Fills the bytes 1, 2, 3 and so on, so the content and order of a rebuilt message can be
     * compared; values past 127 wrap to negative bytes.
     */
    private static byte[] message(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i + 1);
        }
        return data;
    }

    @Test
    public void aLongMessageIsSplitIntoFramesAndJoined() throws Exception {
        FrameBuffer out = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
        out.addMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, message(150));
        List<byte[]> frames = new ArrayList<>();
        byte[] frame;
        while ((frame = out.nextFrame()) != null) {
            assertEquals(64, frame.length);
            frames.add(frame);
        }
        // Two 64-byte frames hold only 128 bytes, fewer than 150, so three is the least possible
        // count.
        assertEquals(3, frames.size());
        // the frames can be sent once more, as a retry does
        assertArrayEquals(frames.get(0), out.nextFrame());

        FrameBuffer in = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
        for (byte[] f : frames) {
            // needsData stays true until the last frame is in.
            assertTrue(in.needsData());
            in.addFrame(f);
        }
        assertFalse(in.needsData());
        assertFalse(in.hasContinuation());
        assertArrayEquals(message(150), in.getPayload());
    }

    @Test
    public void framesOutOfTurnAndWaitFramesAreRecognised() throws Exception {
        FrameBuffer out = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
        out.addMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, message(100));
        byte[] first = out.nextFrame();
        FrameBuffer in = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
        in.addFrame(first);
        try {
            // The same first frame again is out of turn; the CommException's detail carries the
            // parse error code.
            in.addFrame(first);
            fail("frame taken twice");
        } catch (CommException e) {
            assertEquals(DeviceErrorCode.ERROR_BT_PARSE_RX_BYTES.code, e.detail);
        }

        byte[] wait = new byte[64];
        // A frame whose first byte is 0x04 and second byte is 3 completes the buffer as a
        // continuation, with that second byte as its count.
        wait[0] = 0x04;
        wait[1] = 3;
        FrameBuffer busy = new FrameBuffer(ComponentId.HARDWARE_DEVICE);
        busy.addFrame(wait);
        assertFalse(busy.needsData());
        assertTrue(busy.hasContinuation());
        assertEquals(Integer.valueOf(3), busy.getContinuationCount());
        // A fresh buffer has no continuation, so its count is null rather than zero.
        assertNull(new FrameBuffer(ComponentId.HARDWARE_DEVICE).getContinuationCount());
    }

    @Test
    public void secureSessionRoundTrips() throws Exception {
        // The first 16 of 20 counting bytes give a 16-byte challenge that both ends share.
        byte[] challenge = Arrays.copyOf(message(20), 16);
        SecureSession host = new SecureSession(ComponentId.HARDWARE_DEVICE, challenge);
        SecureSession device = new SecureSession(ComponentId.HARDWARE_DEVICE, challenge);

        byte[] sent = host.encrypt(message(150));
        // Bytes 16 to 165 of the output, as long as the plaintext, differ from it, so the message
        // is not sent in the clear; the first 16 bytes are not checked.
        assertFalse(Arrays.equals(message(150), Arrays.copyOfRange(sent, 16, 166)));
        assertArrayEquals(message(150), device.decrypt(sent));
        // an empty reply means the device had nothing to say
        assertEquals(0, host.decrypt(new byte[0]).length);
    }
}
