package com.selrira.midapp.ast.api.astchannel;

/**
 * AstChannel provides the functions requested by the Core:<br/>
 * <ul>
 * <li>transfer()</li>
 * <li>closeConnection()</li>
 * <li>cancelTransfer()</li>
 * </ul>
 * <p>
 * Since the SDK uses HTTPS as underlying protocol and the Core already provides an end-to-end encryption and other security features,<br/>
 * there are no requirements for the transport channel to provide any additional security features.<br/>
 * But it is needed that the AST Channel ensures threadsafe processing of all it's method since all the AST Core methods are called<br/>
 * in the same (internal) thread which is (usually) different from the main UI thread. <br/>
 * </p>
 * <p>
 * The AST Core provides a basic implementation of an AST Channel <br/>
 * </p>
 * <p>
 * <em>Timeouts</em><br/>
 * A transfer is considered to have timed out when a connect or a read timeout occurs on the underlying connection. <br/>
 * When a timeout occurs, the AST Channel treats this timeout like a connection failure<br/>
 * and closes the current connection respectively.
 * </p>
 */
public interface AstChannel
{

    /**
     * Attempts to close the channel i.e. to go back from a transfer state to an idle state.<br/>
     * The AST Core interprets the returned {@link AstTransferStatus} as follows:<br/>
     * <ul>
     * <li><tt>OK</tt>: the channel was successfully closed and other AST Core methods are available for further use.</li>
     * <li><tt>INTERNAL_ERROR</tt>: an error occurred during attempt to close the connection.<br/>
     * The AST Core does not call closeConnection again but calls cancelTransfer instead.</li>
     * <li><tt>WRONG_THREAD</tt>: closeConnection() or cancelTransfer was invoked from the wrong thread<br/>
     * The AST Core does not call cancelTransfer.</li>
     * </ul>
     */
    AstTransferStatus closeConnection();

    /**
     * Requests channels cancellation from internals.
     * <p>
     * There are no returns required.
     * </p>
     */
    void cancelTransfer();

    /**
     * Requests a data transfer over-the-air.
     * <p>
     * The Core provides data as well as network parameters like header, URL or HTTP-Method<br/>
     * and expects a response containing the received data and further information<br/>
     * like header, HTTP result code, status or internal error.<br/>
     * </p>
     *
     * @param request the request
     * @return the response
     */
    AstResponse transfer(AstRequest request);
}
