/*
 * Obtains RFC 3161 time stamps for a caller-supplied SHA-256 imprint. Each public method builds a
 * request that asks for the signer certificate and uses the clock as its nonce. It posts the DER
 * encoding to the configured URL through postTimeStampRequest and parses the reply.
 * getTimeStampToken also validates the reply against its own request and returns only the encoded
 * token, while getTimeStampResponse returns the parsed response without those checks. The URL and
 * the optional Basic credentials are set at construction and read on every request.
 */
package com.garneno.jdigitsign;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.spongycastle.asn1.cmp.PKIFailureInfo;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.encoders.Base64;

public class TSAClient {

    /**
     * The URL is opened on every POST, so a malformed value only fails, with an IOException from
     * the URL constructor, when a request is sent.
     */
    protected String tsaURL;
    /**
     * An Authorization header is added only when this is neither null nor empty.
     */
    protected String tsaUsername;
    protected String tsaPassword;

    public TSAClient(String tsaURL){
        // With no credentials, requests go out without an Authorization header.
        this(tsaURL, null, null);
    }

    public TSAClient(String tsaURL, String tsaUsername, String tsaPassword) {
        this.tsaURL = tsaURL;
        this.tsaUsername = tsaUsername;
        this.tsaPassword = tsaPassword;
    }

    public TimeStampResponse getTimeStampResponse(byte[] imprint) throws IOException, TSPException {
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        tsqGenerator.setCertReq(true);
        // The nonce is the current epoch time in milliseconds, so two requests made in the same
        // millisecond carry the same nonce.
        BigInteger nonce = BigInteger.valueOf(new Date().getTime());
        // The imprint is declared as SHA-256 and is not hashed here, so callers must pass the
        // digest itself.
        TimeStampRequest request = tsqGenerator.generate(NISTObjectIdentifiers.id_sha256.getId(), imprint, nonce);
        byte[] respBytes = postTimeStampRequest(request.getEncoded());
        // This only parses the reply: it does not match it to the request, check its failure info
        // or check for a missing token.
        return new TimeStampResponse(respBytes);
    }

    public byte[] getTimeStampToken(byte[] imprint) throws IOException, TSPException {

        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
        tsqGenerator.setCertReq(true);
        BigInteger nonce = BigInteger.valueOf(new Date().getTime());
        TimeStampRequest request = tsqGenerator.generate(NISTObjectIdentifiers.id_sha256.getId(), imprint, nonce);

        byte[] respBytes = postTimeStampRequest(request.getEncoded());

        TimeStampResponse response = new TimeStampResponse(respBytes);

        // Throws TSPException when the reply does not match this request, for example when the
        // nonce or the imprint differs.
        response.validate(request);

        PKIFailureInfo failure = response.getFailInfo();
        // A missing failure info counts as 0, meaning no failure bits are set.
        int value = (failure == null) ? 0 : failure.intValue();
        if (value != 0) {
            throw new RuntimeException("invalid tsa response code: " + tsaURL + " " + value);
        }

        TimeStampToken tsToken = response.getTimeStampToken();
// tsToken null es assignat quan status és rejected o waiting.
        if(tsToken==null){
            throw new RuntimeException("tsa failed to return time stamp token: " + tsaURL + " " + response.getStatusString());
        }

        tsToken.getTimeStampInfo();

        // Returns the DER encoding of the token alone, not of the whole response.
        return tsToken.getEncoded();
    }

    /**
     * Descripció: enviar paquet TimeStamp Request per Http POST
     */
    private byte[] postTimeStampRequest(byte[] postData) throws IOException {

        URL url = new URL(tsaURL);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        // POST request

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // The length is taken from the whole encoded request, which is written in one piece below.
        connection.addRequestProperty("Content-Length", String.valueOf(postData.length));
        connection.addRequestProperty("Content-Type", "application/timestamp-query");
        connection.setRequestMethod("POST");

        // Auth

        if(tsaUsername!=null && !tsaUsername.equals("")){
            String userPassword = tsaUsername + ":" + tsaPassword;
            // The user:password pair is Base64-encoded as the Basic scheme requires.
            String encoding = new String(Base64.encode(userPassword.getBytes()));
            connection.setRequestProperty("Authorization", "Basic " + encoding);
        }

        // Send Data

        DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
        printout.write(postData);
        printout.flush();

        // Analyze Response

        int statusCode = connection.getResponseCode();
        // Any status above 200, such as 204 or 404, throws before the body is read.
        if(statusCode > 200) {
            throw new RuntimeException("HTTP error n.: " + statusCode);
        }

        InputStream is = connection.getInputStream();
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end of the
        // stream.
        while((len = is.read(buffer)) > 0) {
            bao.write(buffer, 0, len);
        }
        is.close();
        byte[] received = bao.toByteArray();

        String encoding = connection.getContentEncoding();
        // A Content-Encoding of base64, matched in any letter case, is decoded back to raw bytes
        // before the reply is parsed.
        if(encoding != null && encoding.toLowerCase().equals("base64")) {
            received = Base64.decode(received);
        }

        return received;
    }
}
