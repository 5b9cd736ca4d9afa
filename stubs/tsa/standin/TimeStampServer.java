/*
 * Stands in for an RFC 3161 time-stamp authority reached over HTTP, as 003_jdigitsign's TSAClient
 * calls it: an HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 at the port the caller picks
 * (0 = any free port, see getUrl()). A POST with Content-Type application/timestamp-query gets a
 * TimeStampResp (application/timestamp-reply): granted for the request's imprint and nonce, signed
 * by a TSA certificate made at start (critical extendedKeyUsage timeStamping, getCertificate()),
 * that certificate included when the request asks for it; a malformed or unacceptable request
 * (unknown digest, imprint of the wrong length) gets a rejection. Any other method or content type
 * gets HTTP 400.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cmp.PKIFailureInfo;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

public class TimeStampServer implements HttpHandler, Closeable {
	/** Policy of the tokens: an OID under the "example" arc 2.999. */
	public static final String POLICY = "2.999.3161";

	private final HttpServer server;
	private final X509Certificate certificate;
	private final TimeStampTokenGenerator tokens;
	private long serial;

	public TimeStampServer(int port) throws Exception {
		Provider sc = new BouncyCastleProvider();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Stand-in TSA,O=Security tests");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 3600000L), new Date(now + 24 * 3600000L), name, keys.getPublic());
		cert.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		certificate = new JcaX509CertificateConverter().setProvider(sc).getCertificate(
				cert.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(sc).build(keys.getPrivate())));

		tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider(sc).build("SHA256withRSA", keys.getPrivate(), certificate),
				new ASN1ObjectIdentifier(POLICY));
		// sent only when the request has certReq set
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())
				|| !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] answer;
		try {
			// one generator a request: it keeps the status and fail info of the last one
			TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
			TimeStampResponse response;
			try {
				// a request it cannot accept comes back as a rejection from generate
				response = responses.generate(new TimeStampRequest(body), BigInteger.valueOf(++serial), new Date());
			} catch (IOException | RuntimeException e) {
				response = responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "malformed request");
			}
			answer = response.getEncoded();
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
