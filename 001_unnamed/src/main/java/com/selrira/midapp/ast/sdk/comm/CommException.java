package com.selrira.midapp.ast.sdk.comm;

import unnamed.ComponentId;

/**
 * Main exception class of internal communication of SDK.
 * This class contains the module code of the error location and the value that defines the error.
 */
public final class CommException extends Exception {
    /**
     * code holds the module location and detail the error value. equals and hashCode use only
     * these two fields.
     */
    public int code;
    public int detail;

    @Override
    public final String toString() {
        // Prints as "code,detail"; for example, module code 3 with error 12 gives "3,12".
        return this.code + "," + this.detail;
    }

    /**
     * @param module {@link ComponentId} enum that defines module on which error occurred
     * @param errorCode error that occurred
     */
    public CommException(ComponentId module, int errorCode) {
        this.code = module.getCode();
        this.detail = errorCode;
    }

    /**
     * @param module location code
     * @param errorCode error that occurred
     */
    public CommException(int module, int errorCode) {
        this.code = module;
        this.detail = errorCode;
    }

    /**
     * Constructor that also stores the {@link Throwable} cause of the communication error.
     *
     * @param cause the cause of exception
     * @param module {@link ComponentId} enum that defines module on which error occurred
     * @param errorCode error that occurred
     */
    public CommException(Throwable cause, ComponentId module, int errorCode) {
        // Only this constructor keeps a cause; the other two leave getCause() returning null.
        super(cause);
        this.code = module.getCode();
        this.detail = errorCode;
    }

    /**
     * The cause and message are ignored, so exceptions from different places with the same code
     * and detail are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CommException)) {
            return false;
        }
        if (this.detail == ((CommException) o).detail && this.code == ((CommException) o).code) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 17;
        hash = (hash * 31) + this.detail;
        hash = (hash * 31) + this.code;
        return hash;
    }
}
