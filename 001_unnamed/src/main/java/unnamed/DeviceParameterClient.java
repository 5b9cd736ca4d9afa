/*
 * Reads and writes device parameters over a framed vendor-request protocol carried by a Transport.
 * Each exchange sends every frame of a FrameBuffer, reads a data reply and then reads a status
 * reply that decides success. On a failed status the client issues a request sense before
 * retrying, for at most three attempts. readParameter picks a reply length for each kind, builds
 * the matching request and turns the reply into version bytes, a swapped product id or a decoded
 * serial number. writeParameter sends a header and then the data, and expects only a status reply.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import java.util.Arrays;

public class DeviceParameterClient {
    private final Transport channel;
    /**
     * Identifies the target in each FrameBuffer built here and in every CommException thrown here.
     */
    private final ComponentId component;
    private String logTag = "HW/" + CommonUtils.simpleNameOf(DeviceParameterClient.class);

    public DeviceParameterClient(ComponentId component, Transport channel) {
        this.component = component;
        this.channel = channel;
    }

    /**
     * Returns the processed parameter bytes, or null when a version reply holds no version
     * pattern. DeviceName yields an empty array when its length query fails three times, and a
     * CommException is thrown when the main request fails three times.
     */
    final byte[] readParameter(ParameterKind kind) throws CommException {
        short length = 0;
        ParameterTag parameterTag = null;

        FrameBuffer frameBuffer = new FrameBuffer(component);
        // Fixed-size kinds use 64 bytes. DeviceName falls through into default to ask the device
        // for the length, so parameterTag is already set whenever default runs.
        switch (kind) {
            case BluetoothVersion:
            case FirmwareVersion:
            case ProductId:
            case SerialNumber:
            case CheckBattery:
                length = 64;
                break;
            case DeviceName:
                parameterTag = ParameterTag.TagDeviceName;
            default:
                /* get length of parameter response*/
                int retries = 0;
                while(true) {
                    FrameBuffer lengthFrameBuffer = new FrameBuffer(component);
                    byte[] lengthRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                            VendorRequest.VR_GET_PARAMETER_LENGTH, 2, parameterTag.code);
                    lengthFrameBuffer.addMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, lengthRequest);

                    sendAll(lengthFrameBuffer);
                    // The data reply arrives first, and the second read is the status that decides
                    // whether that data is usable.
                    byte[] answer = channel.read(10000);

                    if (FrameBuffer.isStatusPassed(channel.read(10000))) {
                        length = FrameBuffer.parseLength(answer);
                        NativeLogger.LOG
                                .appendWithThread(logTag)
                                .appendPlaceholder(647)
                                .appendInt(length)
                                .newLine();
                        break;
                    } else {
                        NativeLogger.LOG
                                .appendWithThread(logTag)
                                .appendPlaceholder(646)
                                .newLine();
                    }

                    // handle not correctly response
                    requestSense();
                    CommonUtils.noop();

                    // After the third failed status the length becomes 0, which later skips the
                    // main request.
                    if (++retries >= 3) {
                        length = 0;
                        break;
                    }
                }
                break;
        }

        byte[] vendorRequest = null;
        switch (kind) {
            case ProductId:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_GET_PRODUCT_ID, 2, 0);
                break;
            case SerialNumber:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_GET_SERIAL_NUMBER, 2, 8);
                break;
            case FirmwareVersion:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_GET_PARAMETER, length, ParameterTag.TagFirmwareVersion.code);
                break;
            case DeviceName:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_GET_PARAMETER, length, ParameterTag.TagDeviceName.code);
                break;
            case BluetoothVersion:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_GET_PARAMETER, length, ParameterTag.TagBluetoothVersion.code);
                break;
            case CheckBattery:
                vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_IN,
                        VendorRequest.VR_CHECK_BATTERY, 0, 0);
                break;
            default:
                return null;
        }

        byte[] reply = null;
        // A zero length skips the request, so reply stays null for that kind.
        if (length != 0) {
            frameBuffer.addMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, vendorRequest);

            int retries = 0;
            while(true) {
                sendAll(frameBuffer);
                reply = channel.read(10000);
                if (FrameBuffer.isStatusPassed(channel.read(10000))) {
                    break;
                }

                NativeLogger.LOG
                        .appendWithThread(logTag)
                        .appendPlaceholder(649)
                        .newLine();

                requestSense();
                CommonUtils.noop();

                // Unlike the length query, a third failure here throws instead of continuing with
                // an empty result.
                if (++retries >= 3) {
                    throw new CommException(component,
                            DeviceErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
                }
            }
        }

        switch (kind) {
            case FirmwareVersion:
            case BluetoothVersion:
                byte[] ver = reply;
                reply = null;
                // Looks for a pattern like "V1.23" and returns {1, 23}; reply stays null if no match
                // is found.
                for (int i = 0; i + 4 < ver.length; i++) {
                    if (ver[i] == 'V' || ver[i] == 'v') {
                        // Reads up to four bytes past the 'V', which the loop keeps inside the reply.
                        if (Character.isDigit((char) ver[i + 1]) && ver[i + 2] == '.'
                                && Character.isDigit((char) ver[i + 3]) && Character.isDigit((char) ver[i + 4])) {
                            String major = String.valueOf((char) ver[i + 1]);
                            // For example, reply bytes "v2.07" give major "2" and minor "07",
                            // stored as {2, 7}.
                            String minor = String.valueOf((char) ver[i + 3]) + (char) ver[i + 4];
                            reply = new byte[] { Byte.parseByte(major), Byte.parseByte(minor) };
                            break;
                        }
                    }
                }
                break;
            case DeviceName:
                // A failed length query means no request was sent, so an empty array replaces the
                // null reply.
                if (length == 0) {
                    reply = new byte[] {};
                }
                break;
            case ProductId:
                // Swaps the first two bytes, so {0x34, 0x12} becomes {0x12, 0x34}. The reply needs
                // at least two bytes.
                reply = new byte[] { reply[1], reply[0] };
                break;
            case SerialNumber:
                reply = decodeSerialNumber(reply);
                break;
            default:
                break;
        }
        // Returns a copy so callers cannot share the array with the parser; null stays null.
        return reply == null ? null : Arrays.copyOf(reply, reply.length);
    }

    /**
     * Sends one VR_SET_PARAMETER header sized to data.length, then the data itself, and reads only
     * a status reply. Each retry resends both buffers, and a third failure throws CommException.
     */
    final void writeParameter(byte[] data) throws CommException {

        FrameBuffer headerFrameBuffer = new FrameBuffer(component);

        byte[] vendorRequest = FrameBuffer.buildVendorRequest(ScsiRequestType.SCSI_VR_REQUEST_OUT,
                VendorRequest.VR_SET_PARAMETER, data.length, 0);
        headerFrameBuffer.addMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, vendorRequest);

        FrameBuffer dataBuffer = new FrameBuffer(component);
        dataBuffer.addData(data);

        int retries = 0;
        while(true) {
            sendAll(headerFrameBuffer);
            sendAll(dataBuffer);

            if (FrameBuffer.isStatusPassed(channel.read(10000))) {
                break;
            }

            NativeLogger.LOG
                    .appendWithThread(logTag)
                    .appendPlaceholder(648)
                    .newLine();

            requestSense();
            CommonUtils.noop();

            if (++retries >= 3) {
                throw new CommException(component,
                        DeviceErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
            }
        }
    }

    /**
     * Asks the device for sense data after a failed status by reading the sense reply and then its
     * status. The status is read only to consume it, and callers here ignore the returned bytes.
     */
    private byte[] requestSense() throws CommException {
        FrameBuffer frameBuffer = new FrameBuffer(component);
        byte[] sense = FrameBuffer.buildVendorRequest(ScsiRequestType.HID_SCSI_COMMAND_REQUEST_SENSE, null, 0, 0);
        CommonUtils.noop();
        frameBuffer.addMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, sense);

        sendAll(frameBuffer);
        byte[] rsp = channel.read(10000);

        CommonUtils.noop();
        channel.read(10000);
        CommonUtils.noop();
        return rsp;
    }

    /**
     * Keeps every second byte, starting at index 0, until a zero byte or the end of the array. For
     * example, {'A', 0, 'B', 0, 0, 0} becomes "AB". The string is then encoded back with the
     * platform default charset.
     */
    private static byte[] decodeSerialNumber(byte[] reply) {
        int i = 0;

        String data = "";
        while (i < reply.length && reply[i] != 0) {
            data += (char) reply[i];
            i = i + 2;
        }
        return data.getBytes();
    }

    private void sendAll(FrameBuffer frameBuffer) throws CommException {
        byte[] frame;
        // Writes and flushes each frame in turn until nextFrame returns null.
        while ((frame = frameBuffer.nextFrame()) != null) {
            channel.write(frame);
            channel.flush();
        }
    }

    /**
     * Each code is passed as the last argument of a parameter request to select which parameter
     * the device reports.
     */
    enum ParameterTag {
        TagBluetoothVersion(57097),
        TagDeviceName(57137),
        TagFirmwareVersion(3);
        int code;

        ParameterTag(int code) {
            this.code = code;
        }
    }

    enum ParameterKind {
        BluetoothVersion,
        DeviceName,
        FirmwareVersion,
        ProductId,
        SerialNumber,
        CheckBattery;

        /**
         * Returns a fresh array, so callers may change it without affecting other callers.
         */
        public static ParameterKind[] valuesCopy() {
            return values().clone();
        }
    }
}
