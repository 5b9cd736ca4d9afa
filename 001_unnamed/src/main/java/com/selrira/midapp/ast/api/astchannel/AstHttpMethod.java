package com.selrira.midapp.ast.api.astchannel;

/**
 * This enum contains possible values of supported HTTP methods<br/>
 */
public enum AstHttpMethod {
    /**
     * Use <tt>POST</tt> to send data to the AST Server.
     */
    POST,

    /**
     * Use <tt>GET</tt> to receive data from the AST Server.
     */
    GET
}
