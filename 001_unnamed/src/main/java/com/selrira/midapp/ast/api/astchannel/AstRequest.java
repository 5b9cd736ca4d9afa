package com.selrira.midapp.ast.api.astchannel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.spongycastle.util.Arrays;

import unnamed.CommonUtils;
import unnamed.NativeLogger;

/**
 * Class that contains all information to execute a HTTP request.
 *
 * <p><b>Note:</b> All {@code AstRequest} instances are immutable.</p>
 *
 * @see AstChannel
 */
public class AstRequest {

    /**
     * Log tag shared by the Builder checks, so each failure is logged with this class name.
     */
    private final static String TAG = CommonUtils.simpleNameOf(AstRequest.class);

    private final String url;
    private final byte[] sendData;
    private final int timeout;
    private final List<String> header;
    private final AstHttpMethod httpMethod;

    /**
     * Copies the URL, each header line and the send data, so later changes to the Builder's list
     * or array do not alter this request. Runs only after build() has rejected null values; a null
     * url, header or transferData would throw here.
     */
    private AstRequest(final Builder builder) {
        this.url = new String(builder.url);
        this.timeout = builder.timeout;
        this.httpMethod = builder.httpMethod;

        this.header = new LinkedList<String>();
        for (final String element : builder.header) {
            this.header.add(new String(element));
        }

        this.sendData = new byte[builder.transferData.length];
        System.arraycopy(builder.transferData, 0, this.sendData, 0, builder.transferData.length);
    }

    /**
     * For <tt>GET</tt> this represents a complete URL with all the needed GET parameter<br/>
     * included in the format {@code https://host.example/?a=1&amp;b=2}.
     *
     * @return the URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Contains the data to be sent.<br/>
     * For <tt>GET</tt> method this will be an empty byte array.<br/>
     * Not {@code null}.
     *
     * @return data to be sent
     */
    public byte[] getSendData() {
        return this.sendData.clone();
    }

    /**
     * A request prescribes a timeout.<br/>
     * The request has to timeout if the operation does not succeed within the given time.<br/>
     * Value in milliseconds.
     *
     * @return the timeout
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * This says which HTTP method should be used<br/>
     * Not {@code null}.
     *
     * @return the HTTP method
     */
    public AstHttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    /**
     * Contains all pre-generated header fields to be set.<br/>
     * The transport implementation has to set these header fields for the HTTP<br/>
     * request if it builds the request itself.<br/>
     * Not {@code null}.
     *
     * @return header
     */
    public List<String> getHeader() {
        return Collections.unmodifiableList(this.header);
    }

    /**
     * Like {@link #getHeader()} but result is given as map.<br/>
     *
     * @see java.net.HttpCookie
     * @see java.net.CookieStore
     * @return header header
     */
    public Map<String, String> getHeaderMap() {

        // Rebuilt on every call, so changes to the returned map never reach the request.
        Map<String, String> headerMap = new HashMap<String, String>();

        // for all headerfields read the key (e.g "Content-Type") and the trimmed value after the first ':'
        for (String headerField : header) {
            // Splits each line at its first ':' only. "Content-Type: text/plain" gives the key
            // "Content-Type" and the value "text/plain". A value such as "Host: a:443" keeps its
            // later colons, giving "a:443". Only the value is trimmed, not the key. A line without
            // ':' makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException. If two lines have the same key, the later line
            // wins.
            headerMap.put(headerField.substring(0, headerField.indexOf(':', 0)),
                    headerField.substring(headerField.indexOf(':', 0) + 1, headerField.length()).trim());
        }

        return headerMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AstRequest)) {
            return false;
        }

        AstRequest other = (AstRequest) obj;

        // Send data is compared by content, not by array identity, and headers are compared in
        // order. Two requests are equal only if all five fields match.
        if (this.url.equals(other.url) &&
                Arrays.areEqual(this.sendData, other.sendData) &&
                this.header.equals(other.header) &&
                this.timeout == other.timeout &&
                this.httpMethod == other.httpMethod) {

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields that equals() compares, so requests that are equal also have
        // equal hash codes. This keeps them usable as HashMap or HashSet keys.
        int hashCode = 17;
        hashCode = 31 * hashCode + this.url.hashCode();
        hashCode = 31 * hashCode + Arrays.hashCode(this.sendData);
        hashCode = 31 * hashCode + this.timeout;
        hashCode = 31 * hashCode + this.header.hashCode();
        hashCode = 31 * hashCode + this.httpMethod.hashCode();
        return hashCode;
    }

    /**
     * Builder that is used to create an {@link AstRequest} instance.
     *
     * @see AstRequest
     */
    public static class Builder {

        /**
         * The only field without a default. It is final, so the URL can be changed only by
         * creating a new Builder.
         */
        private final String url;
        /**
         * A timeout of 0 is kept as given. build() does not reject it, and it is not turned into
         * another value.
         */
        private int timeout = 0;
        /**
         * An empty array by default, which matches the rule that GET sends no data.
         */
        private byte[] transferData = new byte[0];
        private List<String> header = new LinkedList<String>();
        private AstHttpMethod httpMethod = AstHttpMethod.GET;

        /**
         * Creates a new Builder that contains all values from the AstRequest instance.
         *
         * @param request AstRequest instance from where to copy the information. Must not be {@code null}.
         * @throws NullPointerException if request is {@code null}
         */
        public Builder(final AstRequest request) {
            if (request == null) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(100).newLine();
                throw new NullPointerException("AstRequest must not be null");
            }

            // These references are shared with the source request, not copied. build() copies them
            // again, so the new request does not share state with the old one.
            this.url = request.getUrl();
            this.transferData = request.getSendData();
            this.timeout = request.getTimeout();
            this.header = request.getHeader();
            this.httpMethod = request.getHttpMethod();
        }

        /**
         * Creates a new Builder with the given url set.<br/>
         *
         * @param url the url. For more details see {@link AstRequest#getUrl()}
         */
        public Builder(final String url) {
            // A null URL is accepted here and rejected only in build().
            this.url = url;
        }

        /**
         * Sets the data to be sent in the actual request.<br/>
         * The data will be send as single package without any additional information.<br/>
         * If not set the default value is an empty byte array.<br/>
         * May not be {@code null}.
         *
         * @param transferData the data. For more details see #getSendData().
         * @return {@code this} for method chaining
         */
        public Builder transferData(final byte[] transferData) {
            // Stores the caller's array as given. It is copied only when build() runs, so changes
            // made before that call still take effect.
            this.transferData = transferData;
            return this;
        }

        /**
         * Sets the timeout for this request.<br/>
         * For details see #getTimeout().<br/>
         * If not set the default value is 0.
         *
         * @param timeout the timeout
         * @return {@code this} for method chaining
         */
        public Builder timeout(final int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Condition of the setter argument is the same as for {@link #headerMap(Map)}.<br/>
         * If not set an empty list is set.<br/>
         * For details see {@link #getHeader()}
         *
         * @param header the header List
         * @return {@code this} for method chaining
         */
        public Builder header(final List<String> header) {
            // A null list is stored here, and build() then throws NullPointerException.
            this.header = header;
            return this;
        }

        /**
         * For setter argument conditions see {@link #header(List)}.<br/>
         * The method takes the given map and turns it into a list using following format:<br/>
         * {@code headerfieldkey: value}<br/>
         * <br/>
         * If not set an empty list is set.<br/>
         * For details see {@link #getHeader()}
         *
         * @param headerMap the header Map
         * @return {@code this} for method chaining
         */
        public Builder headerMap(final Map<String, String> headerMap) {
            // A null map sets the header to null on purpose, so build() rejects it just as it
            // rejects header(null).
            if (headerMap == null) {
                this.header = null;
            } else {
                this.header = new LinkedList<String>();
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    // Writes "key: value" with one space after the colon. getHeaderMap() splits at
                    // that colon and trims the value, which gives back the same pair. Line order
                    // follows the map's iteration order.
                    this.header.add(entry.getKey() + ": " + entry.getValue());
                }
            }
            return this;
        }

        /**
         * Sets the HTTP method used for the sent request.<br/>
         * If not set the default value is {@code AstHttpMethod.GET}.
         *
         * @param httpMethod the HTTP method. For details see #getHttpMethod(). May not be {@code null}.
         * @return {@code this} for method chaining
         */
        public Builder httpMethod(final AstHttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * Builds an AstRequest instance using the settings that have been previously set.<br/>
         *
         * @return a new AstRequest instance with data that equals the set data.<br/>
         * @throws java.security.InvalidParameterException if one of the following cases occur:<br/>
         *                                                 - url is malformed or not {https} <em>(HTTPS is mandatory!)</em><br/>
         *                                                 - if a set header parameter starts with "Set-Cookie", "Cookie" or "Set-Cookie2"<br/>
         *                                                 - if HTTP method is GET but transferData is not empty.<br/>
         * @throws java.lang.NullPointerException         if one of the following cases occur:<br/>
         *                                                 - url, transferData, header or httpMethod is {@code null}
         */
        public AstRequest build() {
            // The null checks come before the constructor call, because the constructor
            // dereferences the URL, the header and the transfer data.
            if (url == null) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(101).newLine();
                throw new NullPointerException("URL must not be null");
            }
            if (header == null) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(102).newLine();
                throw new NullPointerException("header must not be null");
            }
            if (httpMethod == null) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(103).newLine();
                throw new NullPointerException("httpMethod must not be null");
            }
            if (transferData == null) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(104).newLine();
                throw new NullPointerException("sendData must not be null");
            }
            // Validation runs on the built copy, not on the Builder's fields. Later changes to the
            // caller's list or array cannot bypass the checks.
            AstRequest res = new AstRequest(this);

            // https mandatory check
            try {
                URL u = new URL(res.getUrl());
                // Only an https URL is accepted. Plain http, or any other protocol URL knows, is
                // rejected with InvalidParameterException.
                if (!u.getProtocol().equals("https")) {
                    NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(105).newLine();
                    throw new InvalidParameterException("URL protocol must be https");
                }
            } catch (MalformedURLException e) {
                // A URL with no protocol, or an unknown one, ends up here and also becomes
                // InvalidParameterException.
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(106).newLine();
                throw new InvalidParameterException("Malformed URL");
            }

            // no cookie header param check
            for (String s : res.getHeader()) {
                // Rejects every header line that starts with one of these names. The prefix test
                // is case-sensitive.
                if (s.startsWith("Set-Cookie") || s.startsWith("Cookie") || s.startsWith("Set-Cookie2")) {
                    NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(107).newLine();
                    throw new InvalidParameterException("No cookie header allowed");
                }
            }

            // only POST is allowed to send an entity (=data)
            if (res.httpMethod == AstHttpMethod.GET && res.getSendData().length != 0) {
                NativeLogger.LOG.appendWithThread(TAG).appendPlaceholder(108).newLine();
                throw new InvalidParameterException("GET does not allow to post data");
            }
            return res;
        }
    }
}
