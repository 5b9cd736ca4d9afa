package com.selrira.midapp.ast.api.astchannel;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * The {@code AstResponse} represents the result of a data request sent by the
 * AST Core using the method {@code transfer} of an {@code AstChannel} instance.
 * It contains all necessary information for the AST Core and the response received from the server.
 * </p>
 * <p>
 * <em>Error Handling</em>
 * At least the received byte length must be equal to zero after failed transfers.<br/>
 * {@code AstTransferStatus} provides some more details
 * on how to handle errors.
 * </p>
 */
public interface AstResponse {

    /**
     * <b>Note:</b> do not return {@code null}.<br/>
     * An unsuccessful transfer should return an empty Array.
     *
     * @return the data received from the server
     */
    public byte[] getReceivedData();

    /**
     * The status of the transfer they and is returned as {@code AstTransferStatus}.<br/>
     *
     * @return the transfer status
     * @see AstTransferStatus
     */
    public AstTransferStatus getStatus();

    /**
     * <b>Note:</b> do not return {@code null}.<br/>
     * An unsuccessful transfer should return an empty List.
     *
     * @return http header fields of a received message, but not of a sent one
     */
    public List<String> getReceivedHeader();

    /**
     * <b>Note:</b> do not return {@code null}.<br/>
     * An unsuccessful transfer should return an empty List.
     * <p>
     * For details about header fields see {@link AstResponse#getReceivedHeader()}.<br/>
     * This method needs to transform the list by splitting the header fields in a key and a value<br/>
     * and to fill it into a Map as follows<br/>
     * map.key = headerField
     * map.value = value+parameters
     * e.g.<br/>
     * map.key: "Content-length"<br/>
     * map.value: "300"
     * </p>
     *
     * @return the map for the received headerfields. An empty map, if there was a problem.
     */
    public Map<String, String> getReceivedHeaderMap();

    /**
     * In case of any http problem the returned http result code must be returned here.<br/>
     * <b>Example:</b><br/>
     * <pre>
     * HTTP/1.1 200 OK
     * </pre><br/>
     * In this example the http method returns 200 as result code.
     *
     * @return success = 200, else  != 200
     */
    public int getHttpCode();

    /**
     * The internal error code should be returned here.<br/>
     *
     * @return the internal error code
     */
    public int getInternalError();

    /**
     * <p>
     * Note that this method is only used for tests and debugging - the output might be security related.<br/>
     * Don't assume any format of this string in order to parse it i.e. to use the data.<br/>
     * Instead use the methods for all details.<br/>
     *
     * @return security related information about the AST Response.
     */
    @Override
    public String toString();
}
