/*
 * Runs TSAClient against a local TimeStampServer that is started once for the class and closed
 * after it. It checks the returned token's imprint, policy, TSA signature and certificate, the raw
 * response, refusals, and an unreachable port. All tests share one SHA-256 imprint computed in
 * start.
 */
package com.garneno.jdigitsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.cmp.PKIFailureInfo;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

import standin.TimeStampServer;

/** Timestamps from an RFC 3161 server (the stand-in on 127.0.0.1). */
public class TSAClientTest {
	private static TimeStampServer tsa;
	private static byte[] imprint;

	@BeforeClass
	public static void start() throws Exception {
		tsa = new TimeStampServer(0);
		// A 32-byte SHA-256 digest, the imprint length a SHA-256 request needs.
		imprint = MessageDigest.getInstance("SHA-256").digest("a signature value".getBytes());
	}

	@AfterClass
	public static void stop() {
		tsa.close();
	}

	@Test
	public void tokenForTheImprintSignedByTheTsa() throws Exception {
		// getTimeStampToken returns the token's encoding, which is parsed back here as CMS.
		byte[] encoded = new TSAClient(tsa.getUrl()).getTimeStampToken(imprint);

		TimeStampToken token = new TimeStampToken(new CMSSignedData(encoded));
		assertArrayEquals(imprint, token.getTimeStampInfo().getMessageImprintDigest());
		assertEquals(TimeStampServer.POLICY, token.getTimeStampInfo().getPolicy().getId());
		// validate throws if the server's certificate did not sign the token.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
		// the client asks for the certificate
		assertEquals(1, token.getCertificates().getMatches(null).size());
	}

	@Test
	public void responseAsTheServerSentIt() throws Exception {
		// The variant with credentials. getTimeStampResponse hands back the parsed response.
		TimeStampResponse response = new TSAClient(tsa.getUrl(), "user", "secret").getTimeStampResponse(imprint);

		assertEquals(PKIStatus.GRANTED, response.getStatus());
		// A nonce in the granted token shows that the client sent one in its request.
		assertNotNull(response.getTimeStampToken().getTimeStampInfo().getNonce());

		// not checked: a refusal comes back as it is
		TimeStampResponse refused = new TSAClient(tsa.getUrl()).getTimeStampResponse(new byte[20]);
		assertEquals(PKIStatus.REJECTION, refused.getStatus());
		assertNull(refused.getTimeStampToken());
	}

	@Test
	public void tokenRefusedByTheServer() throws Exception {
		// a SHA-256 request whose imprint is not 32 bytes: the TSA answers with a rejection
		try {
			// The token method checks the status, unlike getTimeStampResponse, so the same 20-byte
			// imprint now throws.
			new TSAClient(tsa.getUrl()).getTimeStampToken(new byte[20]);
			fail();
		} catch (RuntimeException e) {
			// The message joins the URL and the numeric failure info with spaces.
			assertEquals("invalid tsa response code: " + tsa.getUrl() + " " + PKIFailureInfo.badDataFormat, e.getMessage());
		}
	}

	@Test(expected = IOException.class)
	public void noServer() throws Exception {
		int port;
		// Binding port 0 takes a free port. Closing it at once leaves nothing listening there, so
		// the request must fail with IOException.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new TSAClient("http://127.0.0.1:" + port + "/").getTimeStampToken(imprint);
	}
}
