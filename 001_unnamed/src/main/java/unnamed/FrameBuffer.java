package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames of the HID link to the mIDentity device. Every frame is 64 bytes; byte 0 is its type.
 * <ul>
 * <li>Message frames: 0x01 vendor request, 0x02 ASM message, 0x03 data (the out-data of a
 * vendor request). Byte 1 is the frame's number within the message (modulo 256), bytes 2-3 the
 * message length (big-endian, at most 65535), bytes 4-63 the next part of the message, zero
 * padded. A message of n bytes takes max(1, ceil(n / 60)) frames.</li>
 * <li>0x04 wait: the device needs more time; byte 1 is the number of 10-second periods to wait.</li>
 * <li>0x05 status: byte 1 is 0x00 when the vendor request passed.</li>
 * <li>0x06 acknowledgement.</li>
 * </ul>
 * A vendor request is a message of 6 bytes: request type, vendor request code (0 for none),
 * 2-byte length and 2-byte parameter, big-endian. The device answers one with a data frame for
 * in-requests (the data from byte 0, without a header) followed by a status or, for the challenge,
 * an acknowledgement frame.
 * <p>
 * Outgoing: {@link #addMessage}, {@link #addData}, then {@link #nextFrame()} until null; the
 * frames can then be taken once more. Incoming: {@link #addFrame} while {@link #needsData()}.
 */
public final class FrameBuffer {

    private static final int FRAME_SIZE = 64;
    private static final int HEADER_SIZE = 4;
    /**
     * 60 payload bytes per frame; for example, 130 bytes need 3 frames of 60, 60 and 10.
     */
    private static final int PART_SIZE = FRAME_SIZE - HEADER_SIZE;
    /**
     * Bytes 2-3 hold the length, so 0xFFFF = 65535 is the largest message; split throws above it.
     */
    private static final int MAX_LENGTH = 0xFFFF;

    private static final byte TYPE_VENDOR_REQUEST = 0x01;
    private static final byte TYPE_ASM = 0x02;
    private static final byte TYPE_DATA = 0x03;
    private static final byte TYPE_WAIT = 0x04;
    private static final byte TYPE_STATUS = 0x05;
    private static final byte TYPE_ACK = 0x06;

    private final ComponentId component;

    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Reset to 0 when nextFrame runs past the end, so the same frames can be sent again; frames is
     * never cleared.
     */
    private int nextFrameIndex = 0;

    private byte receivedType;
    private byte[] payload;
    private int received = 0;
    private int receivedFrames = 0;
    private boolean complete = false;
    /**
     * Stays null until a wait frame arrives; Integer keeps "no wait frame" apart from a count of
     * 0.
     */
    private Integer continuationCount = null;

    public FrameBuffer(ComponentId component) {
        this.component = component;
    }

    public void addMessage(HidMessageType type, byte[] message) throws CommException {
        split(type == HidMessageType.HID_MESSAGE_TYPE_ASM ? TYPE_ASM : TYPE_VENDOR_REQUEST, message);
    }

    public void addData(byte[] data) throws CommException {
        split(TYPE_DATA, data);
    }

    private void split(byte type, byte[] message) throws CommException {
        if (message.length > MAX_LENGTH) {
            throw new CommException(this.component, DeviceErrorCode.ERROR_BT_TRANSFER_DATA.code);
        }
        int offset = 0;
        int number = 0;
        // do-while, so an empty message still yields one frame with length 0.
        do {
            byte[] frame = new byte[FRAME_SIZE];
            frame[0] = type;
            // The frame number wraps modulo 256: frame 256 carries 0 again, which is what addFrame
            // checks.
            frame[1] = (byte) number;
            frame[2] = (byte) (message.length >> 8);
            frame[3] = (byte) message.length;
            int part = Math.min(PART_SIZE, message.length - offset);
            System.arraycopy(message, offset, frame, HEADER_SIZE, part);
            this.frames.add(frame);
            offset += part;
            number++;
        } while (offset < message.length);
    }

    /** The next frame to send; null after the last, and the next call starts again at the first. */
    public byte[] nextFrame() {
        if (this.nextFrameIndex < this.frames.size()) {
            return this.frames.get(this.nextFrameIndex++);
        }
        this.nextFrameIndex = 0;
        return null;
    }

    /** Takes the next received frame of a message or a wait frame. */
    public void addFrame(byte[] frame) throws CommException {
        // One buffer takes one message or one wait frame. Any frame after completion is rejected,
        // so each reply needs a new FrameBuffer.
        if (this.complete || frame == null || frame.length < 2) {
            throw parseError();
        }
        byte type = frame[0];
        if (type == TYPE_WAIT) {
            // A wait frame is accepted only before the first message frame.
            if (this.receivedFrames != 0) {
                throw parseError();
            }
            this.continuationCount = frame[1] & 0xFF;
            this.complete = true;
            return;
        }
        // The frame number must equal the count received so far, modulo 256, so a lost or repeated
        // frame fails.
        if (type != TYPE_VENDOR_REQUEST && type != TYPE_ASM && type != TYPE_DATA || frame.length < HEADER_SIZE
                || (frame[1] & 0xFF) != (this.receivedFrames & 0xFF)) {
            throw parseError();
        }
        int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        // The first frame fixes the type and length; later frames must repeat both.
        if (this.receivedFrames == 0) {
            this.receivedType = type;
            this.payload = new byte[length];
        } else if (type != this.receivedType || length != this.payload.length) {
            throw parseError();
        }
        // Copies at most 60 bytes, fewer if the frame is short or the message ends, so padding in
        // the last frame is skipped.
        int part = Math.min(Math.min(PART_SIZE, frame.length - HEADER_SIZE), length - this.received);
        System.arraycopy(frame, HEADER_SIZE, this.payload, this.received, part);
        this.received += part;
        this.receivedFrames++;
        // A length-0 message completes with its first frame.
        this.complete = this.received == length;
    }

    private CommException parseError() {
        return new CommException(this.component, DeviceErrorCode.ERROR_BT_PARSE_RX_BYTES.code);
    }

    /** True until a whole message or a wait frame has been received. */
    public boolean needsData() {
        return !this.complete;
    }

    /** True when the device asked for more time instead of answering. */
    public boolean hasContinuation() {
        return this.continuationCount != null;
    }

    /** The number of 10-second periods the device asked for; null without a wait frame. */
    public Integer getContinuationCount() {
        return this.continuationCount;
    }

    /** The received message. */
    public byte[] getPayload() {
        return this.payload;
    }

    public static byte[] buildVendorRequest(ScsiRequestType type, VendorRequest request, int length, int parameter) {
        // Only the low byte of each code, and the low 16 bits of length and parameter, are kept;
        // for example, length 300 gives 0x01 0x2C.
        return new byte[] { (byte) type.getCode(), (byte) (request == null ? 0 : request.getCode()),
                (byte) (length >> 8), (byte) length, (byte) (parameter >> 8), (byte) parameter };
    }

    public static boolean isAck(byte[] frame) {
        return frame != null && frame.length > 0 && frame[0] == TYPE_ACK;
    }

    public static boolean isStatusPassed(byte[] frame) {
        return frame != null && frame.length > 1 && frame[0] == TYPE_STATUS && frame[1] == 0x00;
    }

    /** The length a VR_GET_PARAMETER_LENGTH request answered: the first two data bytes, big-endian. */
    public static short parseLength(byte[] answer) {
        // Cast to short, so a length of 0x8000 or more reads as negative; for example, bytes 0x01
        // 0x2C give 300.
        return (short) (((answer[0] & 0xFF) << 8) | (answer[1] & 0xFF));
    }
}
