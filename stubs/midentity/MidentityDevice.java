/*
 * Stand-in for the mIDentity hardware device (a Bluetooth token with smart card) that the AST SDK of 001_unnamed
 * talks to through BluetoothDeviceConnection. Not a rebuild: a plain device behind Robolectric's Bluetooth shadows
 * (a device named "mIDentity...", paired with the default adapter; the shadow RFCOMM socket's piped streams; the
 * discovery broadcasts of the Bluetooth stack), reading and writing the 64-byte frames of the project's own
 * FrameBuffer, the connection cipher of SecureSession under the challenge it hands out, and MessageCodec messages:
 * to the client with a MAC under the initial key (32 zero bytes, the client's device MAC key), to the SSMS stand-in
 * with the session key of its DEVICE_HELLO. It keeps real state: PIN and PUK with retry counters, a transport PIN
 * until the first PIN is set, its RSA key and the certificate the SSMS stand-in issued for it (APP_BINDING at
 * personalisation), the CA chain links the client loads, its parameters, and the login it runs with the SSMS.
 */
package stubs.midentity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import unnamed.AesCryptoGuard;
import unnamed.AuthMode;
import unnamed.CertificateUtils;
import unnamed.CommonUtils;
import unnamed.ComponentId;
import unnamed.DeviceModel;
import unnamed.FrameBuffer;
import unnamed.Header;
import unnamed.HidMessageType;
import unnamed.ProtocolMessage;
import unnamed.MessageCodec;
import unnamed.MessageDirection;
import unnamed.MessageType;
import unnamed.Origin;
import unnamed.ParameterId;
import unnamed.ResponseValidator;
import unnamed.ResultCode;
import unnamed.SecureChannel;
import unnamed.SecureSession;
import unnamed.TlvUtil;
import unnamed.VendorRequest;

public final class MidentityDevice implements Runnable {
    public static final int RETRIES = 3;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Smart-card states of CHECK_PIN: transport PIN and new PIN needed, ready, PIN blocked. */
    private static final int SC_NEED_PUK_PIN = 0x01, SC_OK = 0x0F, SC_BLOCKED = 0x10;
    private static final ComponentId HW = ComponentId.HARDWARE_DEVICE;

    private final String name;
    private final BluetoothDevice device;
    private final InputStream in;
    private final OutputStream out;
    private final PublicKey ssmsKey;
    private final KeyPair key = CertificateUtils.generateKeyPair();
    private X509Certificate certificate;
    private final List<X509Certificate> chain = new ArrayList<>();
    /** Parameters by tag: firmware (3) and Bluetooth version (0xDF09), key-space name (0xDF31) once set. */
    public final Map<Integer, byte[]> parameters = new HashMap<>(Map.of(3, "V1.05".getBytes(), 0xDF09, "V2.10".getBytes()));
    private String pin, transportPin;
    private final String puk;
    private int pinRetries = RETRIES, pukRetries = RETRIES;
    private SecureSession link;
    private final AesCryptoGuard client = guard();
    private AesCryptoGuard ssms;
    private byte[] checksum, otp;
    private String user;
    private Integer timeout;
    private byte frameType;

    /**
     * Switches the device on, paired with the default adapter (enabled).
     *
     * @param pin its PIN; null while the device waits for its first PIN under {@code transportPin}
     * @param ssmsKey the SSMS's public key, for the session key of the login
     */
    public MidentityDevice(String name, String pin, String puk, String transportPin, PublicKey ssmsKey) throws IOException {
        this.name = name;
        this.pin = pin;
        this.puk = puk;
        this.transportPin = transportPin;
        this.ssmsKey = ssmsKey;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
        in = socket.getOutputStreamSink();
        out = socket.getInputStreamFeeder();
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Personalisation: the SSMS at host:port issues the certificate of this device's key for user (APP_BINDING). */
    public void personalise(String ssmsAddress, String user, String activationCode) throws Exception {
        ProtocolMessage binding = toSsms(MessageType.APP_BINDING);
        binding.addParam(ParameterId.USER_ID, user);
        binding.addParam(ParameterId.ACTIVATION_CODE, activationCode);
        binding.addParam(ParameterId.HASH_PIN, new byte[0]); // the PIN stays on the device
        binding.addParam(ParameterId.CERTIFICATE, CertificateUtils.createCertificateRequest(key, name));
        AesCryptoGuard crypto = guard();
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + ssmsAddress + "/").openConnection();
        http.setDoOutput(true);
        try (OutputStream body = http.getOutputStream()) {
            body.write(encode(binding, crypto));
        }
        ProtocolMessage reply = MessageCodec.decode(http.getInputStream().readAllBytes(), () -> crypto);
        certificate = CertificateUtils.parseCertificate(TlvUtil.findBytes(ParameterId.CERTIFICATE, reply.getParams().iterator()));
    }

    /** Plays the Bluetooth stack for a discovery the app starts: started, this device found, finished. */
    public void answerDiscovery(Context context) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < 2000 && !adapter.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300); // an inquiry takes its time
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device: one request (vendor request or ASM message) after the other. */
    @Override
    public void run() {
        try {
            while (true) {
                byte[] request = readMessage();
                if (frameType == 0x02) {
                    FrameBuffer reply = new FrameBuffer(HW);
                    reply.addMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, link.encrypt(answer(link.decrypt(request))));
                    for (byte[] frame; (frame = reply.nextFrame()) != null; ) {
                        out.write(frame);
                    }
                    out.flush();
                } else {
                    vendorRequest(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] readMessage() throws Exception {
        FrameBuffer message = new FrameBuffer(HW);
        byte[] frame = frame();
        frameType = frame[0];
        message.addFrame(frame);
        while (message.needsData()) {
            message.addFrame(frame());
        }
        return message.getPayload();
    }

    /**
     * The next frame. The pipe reports itself broken whenever the thread that last wrote to it has ended, and the
     * app writes from a thread a task: the next task's frames come all the same.
     */
    private byte[] frame() {
        byte[] frame = new byte[64];
        for (int n = 0; n < frame.length; ) {
            try {
                n += Math.max(in.read(frame, n, frame.length - n), 0);
            } catch (IOException e) {
                // wait for the next writer
            }
        }
        return frame;
    }

    /** Answers a vendor request: a data frame and a status frame (the challenge: data and acknowledgement). */
    private void vendorRequest(byte[] request) throws Exception {
        int code = request[1] & 0xFF, parameter = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
        boolean in = (request[0] & 0xFF) == 0xC0;
        if (!in && code == VendorRequest.VR_SET_PARAMETER.getCode()) {
            byte[] data = readMessage(); // tag (2 bytes), length, value
            parameters.put((data[0] & 0xFF) << 8 | data[1] & 0xFF, Arrays.copyOfRange(data, 3, data.length));
            send(new byte[] {5, 0});
            return;
        }
        if (in && code == VendorRequest.VR_GET_CHALLENGE.getCode()) {
            byte[] challenge = random(16);
            link = new SecureSession(HW, challenge);
            send(challenge, new byte[] {6});
            return;
        }
        byte[] value = parameters.get(parameter), data = !in ? null
                : code == VendorRequest.VR_GET_SERIAL_NUMBER.getCode() ? "MID0004711".getBytes(StandardCharsets.UTF_16LE)
                : code == VendorRequest.VR_GET_PARAMETER.getCode() ? value
                : code == VendorRequest.VR_GET_PARAMETER_LENGTH.getCode() && value != null ? new byte[] {0, (byte) value.length}
                : code == VendorRequest.VR_CHECK_BATTERY.getCode() ? new byte[] {100} : null;
        send(data == null ? new byte[0] : data, new byte[] {5, (byte) (data == null ? 1 : 0)});
    }

    private void send(byte[]... frames) throws IOException {
        for (byte[] frame : frames) {
            out.write(Arrays.copyOf(frame, 64));
        }
        out.flush();
    }

    /** Answers a message from the client or, in the login, from the SSMS: the message to send on. */
    private byte[] answer(byte[] message) throws Exception {
        Header header = MessageCodec.parse(message);
        AesCryptoGuard crypto = header.getSource() == Origin.SSMS ? ssms : client;
        ProtocolMessage m = MessageCodec.decode(message, () -> crypto);
        Iterator<?> p = m.getParams().iterator();
        MessageType type = MessageType.fromCode(header.getCommandCode());
        ProtocolMessage r = toClient(type, ResultCode.OK);
        switch (type) {
        case DEVICE_RESET: { // a new session of the client: counters from zero
            byte[] reply = encode(r, client);
            client.reset();
            return reply;
        }
        case EXCHANGE_PROPERTIES:
            if (!ResponseValidator.isAstDeviceValid(TlvUtil.findBytes(ParameterId.CAPABILITIES, p))) {
                r.setCommandStatus(ResultCode.UNKNOWN_VERSION);
            }
            r.addParam(ParameterId.DEVICE_TYPE, DeviceModel.MIDENTITY_AIR_PLUS.getCode());
            r.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstDevicePayload());
            break;
        case CHECK_PIN:
            r.addParam(ParameterId.PIN_STATE, transportPin != null ? SC_NEED_PUK_PIN : pinRetries == 0 ? SC_BLOCKED : SC_OK);
            r.addParam(ParameterId.PIN_MIN_LENGTH, 4);
            r.addParam(ParameterId.PIN_MAX_LENGTH, 8);
            r.addParam(ParameterId.PUK_MIN_LENGTH, 8);
            r.addParam(ParameterId.PUK_MAX_LENGTH, 8);
            break;
        case LOAD_CERTIFICATE_CHAIN_LINK:
            chain.add(CertificateUtils.parseCertificate(TlvUtil.findBytes(ParameterId.CARDHOLDER_CERTIFICATE, p)));
            break;
        case GET_CERTIFICATE:
            if (certificate == null) {
                r.setCommandStatus(ResultCode.NO_CERTIFICATE_FOUND);
            } else {
                r.addParam(ParameterId.CERTIFICATE, certificate.getEncoded());
            }
            break;
        case HANDLE_TRANSPORT_PIN: {
            String given = TlvUtil.findString(ParameterId.PUK, p), newPin = TlvUtil.findString(ParameterId.PIN, p);
            if (transportPin != null && transportPin.equals(given)) {
                pin = newPin;
                transportPin = null;
            } else {
                r.setCommandStatus(ResultCode.INVALID_PIN);
            }
            break;
        }
        case CHANGE_PIN: { // without the PIN an unblock with the PUK, else a change of the PIN
            String newPin = TlvUtil.findString(ParameterId.NEW_PIN, p), given = TlvUtil.findString(ParameterId.PUK, p);
            String old = TlvUtil.findString(ParameterId.PIN, p);
            boolean unblock = old == null || old.isEmpty();
            boolean right = unblock ? pukRetries > 0 && puk.equals(given) : pinRetries > 0 && old.equals(pin);
            int left = right ? RETRIES : Math.max((unblock ? pukRetries : pinRetries) - 1, 0);
            if (unblock) {
                pukRetries = left;
            } else {
                pinRetries = left;
            }
            if (right) {
                pin = newPin;
                pinRetries = RETRIES;
            }
            r.setCommandStatus(right ? ResultCode.OK : ResultCode.INVALID_PIN);
            r.addParam(ParameterId.RETRY_COUNTER, left);
            break;
        }
        case START_DEVICE_HELLO: { // the PIN opens the login, which the device runs with the SSMS
            TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, p);
            String locale = TlvUtil.findString(ParameterId.LOCALE, p);
            byte[] version = TlvUtil.findBytes(ParameterId.CLIENT_VERSION, p);
            checksum = TlvUtil.findBytes(ParameterId.CLIENT_CHECKSUM, p);
            boolean right = transportPin == null && pinRetries > 0 && TlvUtil.findString(ParameterId.PIN, p).equals(pin);
            pinRetries = right ? RETRIES : Math.max(pinRetries - 1, 0);
            if (!right) {
                r.setCommandStatus(ResultCode.INVALID_PIN);
                r.addParam(ParameterId.RETRY_COUNTER, pinRetries);
                break;
            }
            byte[] sessionKey = random(32);
            ssms = guard();
            ssms.setKey(sessionKey);
            ProtocolMessage hello = toSsms(MessageType.DEVICE_HELLO);
            hello.setEncryptedSessionKey(CertificateUtils.encrypt(ssmsKey, sessionKey));
            hello.addParam(ParameterId.CERT_SERIAL_NUMBER, certificate.getSerialNumber().toByteArray());
            hello.addParam(ParameterId.CERT_ISSUER, certificate.getIssuerX500Principal().getName("RFC2253"));
            hello.addParam(ParameterId.LOCALE, locale);
            hello.addParam(ParameterId.DEVICE_TYPE, DeviceModel.MIDENTITY_AIR_PLUS.getCode());
            hello.addParam(ParameterId.CLIENT_VERSION, version);
            hello.addParam(ParameterId.DEVICE_VERSION, new byte[] {1, 0, 0, 0, 0, 0});
            return encode(hello, ssms);
        }
        case SERVER_HELLO: {
            if (m.getCommandStatus() != ResultCode.OK) {
                return encode(toClient(MessageType.START_DEVICE_HELLO, m.getCommandStatus()), client);
            }
            user = TlvUtil.findString(ParameterId.USER_ID, p);
            timeout = TlvUtil.findInt(ParameterId.TIMEOUT_VALUE, p);
            otp = TlvUtil.findBytes(ParameterId.LOGIN_OTP, p);
            TlvUtil.findBytes(ParameterId.SERVER_VERSION, p);
            ssms.rotateKeys(TlvUtil.findBytes(ParameterId.AES2, p));
            ProtocolMessage signature = toSsms(MessageType.DEVICE_SIGNATURE);
            signature.addParam(ParameterId.CLIENT_CHECKSUM, checksum);
            signature.addParam(ParameterId.SIGNATURE_PKCS_1_5, CertificateUtils.sign(key.getPrivate(), otp));
            return encode(signature, ssms);
        }
        case DEVICE_SIGNATURE: // the SSMS's verdict answers the client's START_DEVICE_HELLO
            r = toClient(MessageType.START_DEVICE_HELLO, m.getCommandStatus());
            break;
        case GET_LOGIN_OTP:
            r.addParam(ParameterId.USER_ID, user);
            r.addParam(ParameterId.TIMEOUT_VALUE, timeout);
            r.addParam(ParameterId.LOGIN_OTP, otp);
            break;
        case DISCONNECT:
            break;
        default:
            r.setCommandStatus(ResultCode.UNSUPPORTED_COMMAND);
        }
        return encode(r, client);
    }

    private static ProtocolMessage toClient(MessageType type, ResultCode status) {
        ProtocolMessage m = SecureChannel.newMessage(type, type == MessageType.DEVICE_RESET ? AuthMode.NO : AuthMode.MAC);
        m.setDirection(MessageDirection.RESPONSE);
        m.setSource(Origin.DEVICE);
        m.setDestination(Origin.CLIENT);
        m.setCommandStatus(status);
        return m;
    }

    private static ProtocolMessage toSsms(MessageType type) {
        ProtocolMessage m = new ProtocolMessage(CommonUtils.protocolVersion, type);
        m.setSource(Origin.DEVICE);
        m.setDestination(Origin.SSMS);
        return m;
    }

    private static byte[] encode(ProtocolMessage m, AesCryptoGuard crypto) throws MessageCodec.EncodingException {
        return MessageCodec.encode(m, () -> crypto);
    }

    private static AesCryptoGuard guard() {
        try {
            return new AesCryptoGuard(Origin.DEVICE.getCode(), CertificateUtils.cipherSpec);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
