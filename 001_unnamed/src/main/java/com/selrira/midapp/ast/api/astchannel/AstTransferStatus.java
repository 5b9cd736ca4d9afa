package com.selrira.midapp.ast.api.astchannel;

/**
 * The {@code AstTransferStatus} will represents the state of the AST Channel.
 * It contains specific values indicating whether the transfer was successful,
 * terminated or whatever it needs during any of the given AST Channels's act.
 */
public enum AstTransferStatus
{
    /**
     * No problem during transfer.
     */
    OK,

    /**
     * HTTP result code != 200
     */
    HTTP_STATUS,

    /**
     * A problem occurred in the SSL/TLS protocol
     */
    SSL_ERROR,

    /**
     * An internal error that cannot be described properly.
     */
    INTERNAL_ERROR,

    /**
     * connecting to server failed.
     */
    CONN_FAILED,

    /**
     * connecting to server was successful but the connection already timed out.
     */
    CONN_TIMEOUT,

    /**
     * connection closed by server.
     */
    CONN_CLOSED,

    /**
     * connection might need to be closed explicitly.
     */
    CONN_ABORTED,

    /**
     * transfer() or cancelTransfer() was called from different threads.
     */
    WRONG_THREAD,

    /**
     * Error returned by the Core if an invalid parameter is given
     */
    INVALID_PARAMETER
}
