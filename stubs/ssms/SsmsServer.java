/*
 * Stand-in for the SSMS mobile-ID server (the bank's sign-in service) that the AST SDK of 001_unnamed talks to
 * through the native transport (stubs/nb: one HTTP POST to nb.server a message, the reply is the body). Not a
 * rebuild: a plain server on 127.0.0.1 that reads and writes the messages with the project's own MessageCodec,
 * ProtocolMessage, TlvParser/TlvUtil, AesCryptoGuard and CertificateUtils. It holds an RSA key pair (its public half is
 * the ssmsSSLBundle of the caller's sdk_config.xml) and a test CA made at start, remembers the activation codes it
 * handed out and the users it bound, and answers EXCHANGE_CAPABILITIES, APP_BINDING, APP_STARTUP, APP_REACTIVATION,
 * the device session (DEVICE_HELLO -> SERVER_HELLO with OTP and key, DEVICE_SIGNATURE), and DISCONNECT. In the
 * session the client always has one request open on its channel (CLIENT_IDLE, or the TRANSACTION_ACKNOWLEDGEMENT
 * answer): it is held until the server has a command for it, a transaction the test queued or the GIVE_DIRECTION
 * that a CLIENT_BID on the bid channel asks for. It checks the PKCS#7 of a signed transaction against the user's
 * certificate, VERIFY_PIN and REGISTER_PIN against the PIN hash, keeps SET_PROPERTY values for GET_PROPERTY, and
 * answers APP_STARTUP with the update the test offers.
 */
package stubs.ssms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import unnamed.AesCryptoGuard;
import unnamed.CertificateUtils;
import unnamed.CommonUtils;
import unnamed.Header;
import unnamed.ProtocolMessage;
import unnamed.MessageCodec;
import unnamed.MessageDirection;
import unnamed.MessageType;
import unnamed.Origin;
import unnamed.ParameterId;
import unnamed.ResponseValidator;
import unnamed.ResultCode;
import unnamed.TlvParser;
import unnamed.TlvUtil;

public final class SsmsServer {
    public static final int RETRIES = 3;

    /** A bound user: its certificate, PIN hash, the key its private key is stored under, PIN tries left. */
    public static final class User {
        public final String id;
        final X509Certificate certificate;
        final byte[] deviceKey = random(32);
        byte[] pinHash;
        public int retries = RETRIES;
        /** The last login OTP issued to this user. */
        public byte[] otp;
        /** SET_PROPERTY values by "owner/key": value, type, flags. */
        final Map<String, Object[]> properties = new ConcurrentHashMap<>();

        User(String id, X509Certificate certificate, byte[] pinHash) {
            this.id = id;
            this.certificate = certificate;
            this.pinHash = pinHash;
        }
    }

    /** Activation codes handed out, by user id; a binding or reactivation uses its code up. */
    public final Map<String, String> activationCodes = new ConcurrentHashMap<>();
    /** The users bound, by certificate serial number. */
    public final Map<BigInteger, User> users = new ConcurrentHashMap<>();
    /** The transaction texts whose signature the server accepted. */
    public final List<String> signed = new CopyOnWriteArrayList<>();
    /** APP_STARTUP answers a right PIN with this status (UPDATE_AVAILABLE / UPDATE_NECESSARY) and URLs when set. */
    public volatile ResultCode update;
    public volatile String downloadUrl, infoUrl;

    private final PrivateKey key;
    private final KeyPair ca = CertificateUtils.generateKeyPair();
    private final X500Name caName = new X500Name("CN=SSMS test CA");
    /** Counters of the plain replies, per destination. */
    private final AesCryptoGuard plain = guard();
    /** The device session: its crypto (session key from DEVICE_HELLO) and user. */
    private AesCryptoGuard session;
    private User sessionUser;
    private boolean pinVerified;
    /** Commands for the client's open request, and the texts of the transactions sent, in order. */
    private final BlockingQueue<ProtocolMessage> pushes = new LinkedBlockingQueue<>();
    private final Queue<String> transactions = new ConcurrentLinkedQueue<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer http;

    /** @param pkcs8Key the private half of the key pair whose public half is the client's ssmsSSLBundle */
    public SsmsServer(byte[] pkcs8Key) throws GeneralSecurityException, IOException {
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8Key));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(threads);
        http.start();
    }

    /** host:port, the value of the native stand-in's nb.server setting. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Queues a transaction to confirm, with PIN entry first when {@code pin}, for the logged-in device. */
    public void queueTransaction(String text, boolean pin) {
        ProtocolMessage t = request(MessageType.TRANSACTION, Origin.DEVICE);
        t.addParam(ParameterId.DISPLAY_MESSAGE, text);
        t.addParam(ParameterId.TIMEOUT_VALUE, 60);
        t.addParam(ParameterId.REQUIRES_USER_CONFIRMATION, true);
        t.addParam(ParameterId.REQUIRES_PIN_ENTRY, pin);
        transactions.add(text);
        pushes.add(t);
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] out = null;
        try {
            out = answer(ex.getRequestBody().readAllBytes());
        } catch (InterruptedException e) {
            // stopped while holding the client's open request
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (out == null) {
            ex.sendResponseHeaders(500, -1);
        } else {
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream body = ex.getResponseBody()) {
                body.write(out);
            }
        }
        ex.close();
    }

    private byte[] answer(byte[] in) throws Exception {
        Header header = MessageCodec.parse(in);
        MessageType type = MessageType.fromCode(header.getCommandCode());
        if (type == MessageType.CLIENT_IDLE || type == MessageType.TRANSACTION_ACKNOWLEDGEMENT) {
            ProtocolMessage next = pushes.take();
            synchronized (this) {
                return encode(next);
            }
        }
        synchronized (this) {
            if (type == MessageType.DEVICE_HELLO) {
                return serverHello(in, header);
            }
            AesCryptoGuard crypto = header.isEncrypted() ? session : guard();
            ProtocolMessage m = MessageCodec.decode(in, () -> crypto);
            Iterator<?> p = m.getParams().iterator();
            switch (type) {
            case EXCHANGE_CAPABILITIES: {
                ProtocolMessage r = reply(m, type, ResultCode.OK);
                r.addParam(ParameterId.CAPABILITIES, ResponseValidator.buildAstPayload());
                return encode(r);
            }
            case APP_BINDING: {
                String id = TlvUtil.findString(ParameterId.USER_ID, p);
                String code = TlvUtil.findString(ParameterId.ACTIVATION_CODE, p);
                byte[] pinHash = TlvUtil.findBytes(ParameterId.HASH_PIN, p);
                JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(TlvUtil.findBytes(ParameterId.CERTIFICATE, p));
                if (code == null || !code.equals(activationCodes.get(id))
                        || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
                    return encode(reply(m, type, ResultCode.INVALID_ACTIVATION_CODE));
                }
                activationCodes.remove(id);
                BigInteger serial = new BigInteger(64, new SecureRandom());
                Date now = new Date();
                X509Certificate cert = CertificateUtils.parseCertificate(new JcaX509v3CertificateBuilder(caName, serial, now,
                        new Date(now.getTime() + 365L * 86400000), csr.getSubject(), csr.getPublicKey())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
                User user = new User(id, cert, pinHash);
                users.put(serial, user);
                ProtocolMessage r = reply(m, type, ResultCode.OK);
                r.addParam(ParameterId.DEVICE_KEY, user.deviceKey);
                r.addParam(ParameterId.CERTIFICATE, cert.getEncoded());
                return encode(r);
            }
            case APP_STARTUP: {
                User user = user(p);
                if (user == null) {
                    return encode(reply(m, type, ResultCode.UNMAPPED_CERTIFICATE));
                }
                boolean right = pinRight(user, TlvUtil.findBytes(ParameterId.HASH_PIN, p));
                ResultCode update = right ? this.update : null;
                ProtocolMessage r = reply(m, type, right ? update != null ? update : ResultCode.OK : ResultCode.WRONG_CREDENTIALS);
                if (right && update != ResultCode.UPDATE_NECESSARY) {
                    r.addParam(ParameterId.DEVICE_KEY, user.deviceKey);
                }
                r.addParam(ParameterId.RETRY_COUNTER, user.retries);
                if (update != null) {
                    r.addParam(ParameterId.DOWNLOAD_URL, downloadUrl);
                    r.addParam(ParameterId.UPDATE_TYPE, 0);
                    r.addParam(ParameterId.EXPIRED_IN_SECONDS, 86400);
                    r.addParam(ParameterId.INFO_URL, infoUrl);
                }
                return encode(r);
            }
            case APP_REACTIVATION: {
                User user = user(p);
                if (user == null) {
                    return encode(reply(m, type, ResultCode.UNMAPPED_CERTIFICATE));
                }
                String code = TlvUtil.findString(ParameterId.ACTIVATION_CODE, p);
                if (code == null || !code.equals(activationCodes.get(user.id))) {
                    return encode(reply(m, type, ResultCode.WRONG_CREDENTIALS));
                }
                activationCodes.remove(user.id);
                user.pinHash = TlvUtil.findBytes(ParameterId.HASH_PIN, p);
                user.retries = RETRIES;
                return encode(reply(m, type, ResultCode.OK));
            }
            case DEVICE_SIGNATURE: {
                TlvUtil.findBytes(ParameterId.CLIENT_CHECKSUM, p);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(sessionUser.certificate.getPublicKey());
                signature.update(sessionUser.otp);
                boolean valid = signature.verify(TlvUtil.findBytes(ParameterId.SIGNATURE_PKCS_1_5, p));
                return encode(reply(m, type, valid ? ResultCode.OK : ResultCode.INVALID_CERTIFICATE));
            }
            case CLIENT_BID:
                // the bid is granted: the client's open request gets the direction
                pushes.add(request(MessageType.GIVE_DIRECTION, Origin.CLIENT));
                return encode(reply(m, type, ResultCode.OK));
            case VERIFY_PIN: {
                pinVerified = pinRight(sessionUser, TlvUtil.findBytes(ParameterId.HASH_PIN, p));
                ProtocolMessage r = reply(m, type, pinVerified ? ResultCode.OK : ResultCode.INVALID_PIN);
                r.addParam(ParameterId.RETRY_COUNTER, sessionUser.retries);
                return encode(r);
            }
            case REGISTER_PIN: {
                // only the PIN change's own VERIFY_PIN lets a new PIN in
                byte[] hash = TlvUtil.findBytes(ParameterId.HASH_PIN, p);
                boolean ok = pinVerified && hash != null;
                pinVerified = false;
                if (ok) {
                    sessionUser.pinHash = hash;
                }
                return encode(reply(m, type, ok ? ResultCode.OK : ResultCode.REGISTER_PIN_ERROR));
            }
            case TRANSACTION: {
                // the device's answer: a signed text, or the user's cancel / timeout
                String text = transactions.poll();
                pinVerified = false;
                boolean valid = m.getCommandStatus() != ResultCode.OK || verify(TlvUtil.findBytes(ParameterId.PKCS7_DATA, p), text);
                ProtocolMessage r = request(MessageType.TRANSACTION_ACKNOWLEDGEMENT, Origin.CLIENT);
                r.setCommandStatus(valid ? ResultCode.OK : ResultCode.INVALID_CERTIFICATE);
                return encode(r);
            }
            case SET_PROPERTY: {
                String key = TlvUtil.findInt(ParameterId.PROPERTY_OWNER, p) + "/" + TlvUtil.findString(ParameterId.PROPERTY_KEY, p);
                // the value is optional: looked for on its own so that type and flags are found after it
                byte[] value = TlvUtil.findBytes(ParameterId.PROPERTY_VALUE, m.getParams().iterator());
                sessionUser.properties.put(key, new Object[] {value, TlvUtil.findInt(ParameterId.PROPERTY_TYPE, p),
                        TlvUtil.findInt(ParameterId.PROPERTY_FLAGS, p)});
                return encode(reply(m, type, ResultCode.OK));
            }
            case GET_PROPERTY: {
                Object[] property = sessionUser.properties.get(
                        TlvUtil.findInt(ParameterId.PROPERTY_OWNER, p) + "/" + TlvUtil.findString(ParameterId.PROPERTY_KEY, p));
                ProtocolMessage r = reply(m, type, property == null ? ResultCode.PROPERTY_NOT_EXISTS : ResultCode.OK);
                if (property != null) {
                    r.addParam(ParameterId.PROPERTY_VALUE, property[0]);
                    r.addParam(ParameterId.PROPERTY_TYPE, property[1]);
                    r.addParam(ParameterId.PROPERTY_FLAGS, property[2]);
                }
                return encode(r);
            }
            case DISCONNECT:
                if (m.getSource() == Origin.CLIENT) {
                    session = null;
                    sessionUser = null;
                }
                return encode(reply(m, type, ResultCode.OK));
            case ALERT:
                return new byte[0];
            default:
                return encode(reply(m, type, ResultCode.UNSUPPORTED_COMMAND));
            }
        }
    }

    /**
     * DEVICE_HELLO carries the session key RSA-encrypted after the header, which MessageCodec does not decode: the
     * key is taken out here, the MAC over the whole frame checked and the data decrypted with the session crypto.
     */
    private byte[] serverHello(byte[] in, Header header) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        AesCryptoGuard crypto = guard();
        crypto.setKey(rsa.doFinal(in, 16, 256));
        crypto.beginMac();
        crypto.updateMac(in, in.length - 16);
        byte device = Origin.DEVICE.getCode();
        if (!Arrays.equals(crypto.finishMac(), Arrays.copyOfRange(in, in.length - 16, in.length))
                || !crypto.checkCounter(header.getSequenceNumber(), in.length, device)) {
            throw new GeneralSecurityException("DEVICE_HELLO: wrong MAC or replayed");
        }
        byte[] data = Arrays.copyOfRange(in, 16 + 256, 16 + 256 + header.getDataLength());
        crypto.startDecryption(device, header.getSequenceNumber());
        crypto.decrypt(data, data);
        crypto.advanceExpectedCounter(in.length, device);
        ProtocolMessage m = new ProtocolMessage(header);
        m.setParams(TlvParser.parse(data, data.length));
        User user = user(m.getParams().iterator());
        ProtocolMessage r = reply(m, MessageType.SERVER_HELLO, user == null ? ResultCode.UNMAPPED_CERTIFICATE : ResultCode.OK);
        byte[] aes2 = random(32);
        if (user != null) {
            user.otp = random(6);
            r.addParam(ParameterId.USER_ID, user.id);
            r.addParam(ParameterId.TIMEOUT_VALUE, 300);
            r.addParam(ParameterId.LOGIN_OTP, user.otp);
            r.addParam(ParameterId.SERVER_VERSION, new byte[] {1, 0, 0, 0, 0, 0});
            r.addParam(ParameterId.AES2, aes2);
        }
        session = crypto;
        sessionUser = user;
        byte[] out = encode(r);
        // the device continues with the payload key from the hello
        crypto.rotateKeys(aes2);
        return out;
    }

    /** Checks a PIN hash; with no PIN tries left the user stays locked until a reactivation. */
    private static boolean pinRight(User user, byte[] pinHash) {
        boolean right = user.retries > 0 && MessageDigest.isEqual(user.pinHash, pinHash);
        user.retries = right ? RETRIES : Math.max(user.retries - 1, 0);
        return right;
    }

    /** The PKCS#7 holds the text and a signature over it that the session user's certificate verifies. */
    private boolean verify(byte[] pkcs7, String text) throws Exception {
        CMSSignedData cms = new CMSSignedData(pkcs7);
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        boolean valid = text != null && Arrays.equals((byte[]) cms.getSignedContent().getContent(), text.getBytes("UTF-8"))
                && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sessionUser.certificate));
        if (valid) {
            signed.add(text);
        }
        return valid;
    }

    private User user(Iterator<?> params) throws MessageCodec.ProtocolException {
        byte[] serial = TlvUtil.findBytes(ParameterId.CERT_SERIAL_NUMBER, params);
        return serial == null ? null : users.get(new BigInteger(serial));
    }

    private static ProtocolMessage reply(ProtocolMessage request, MessageType type, ResultCode status) {
        ProtocolMessage r = new ProtocolMessage(CommonUtils.protocolVersion, type);
        r.setDirection(MessageDirection.RESPONSE);
        r.setSource(Origin.SSMS);
        r.setDestination(request.getSource());
        r.setCommandStatus(status);
        return r;
    }

    /** A command of the server's own, sent as the answer to the client's open request. */
    private static ProtocolMessage request(MessageType type, Origin destination) {
        ProtocolMessage r = new ProtocolMessage(CommonUtils.protocolVersion, type);
        r.setDirection(MessageDirection.REQUEST);
        r.setSource(Origin.SSMS);
        r.setDestination(destination);
        r.setCommandStatus(ResultCode.OK);
        return r;
    }

    private byte[] encode(ProtocolMessage reply) throws MessageCodec.EncodingException {
        return MessageCodec.encode(reply, () -> reply.isEncrypted() ? session : plain);
    }

    private static AesCryptoGuard guard() {
        try {
            return new AesCryptoGuard(Origin.SSMS.getCode(), CertificateUtils.cipherSpec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
