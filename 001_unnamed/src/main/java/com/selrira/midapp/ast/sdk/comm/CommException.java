package com.selrira.midapp.ast.sdk.comm;

import unnamed.ComponentId;

/**
 * Main exception class of internal communication of SDK.
 * This class contains the module code of the error location and the value that defines the error.
 */
public final class CommException extends Exception {
    public int code;
    public int detail;

    @Override
    public final String toString() {
        return this.code + "," + this.detail;
    }

    /**
     * @param module {@link ComponentId} enum that defines module on which error occurred
     * @param description error that occurred
     */
    public CommException(ComponentId module, int description) {
        this.code = module.getCode();
        this.detail = description;
    }

    /**
     * @param module location code
     * @param description error that occurred
     */
    public CommException(int module, int description) {
        this.code = module;
        this.detail = description;
    }

    /**
     * Constructor that also stores the {@link Throwable} cause of the communication error.
     *
     * @param cause the cause of exception
     * @param module {@link ComponentId} enum that defines module on which error occurred
     * @param description error that occurred
     */
    public CommException(Throwable cause, ComponentId module, int description) {
        super(cause);
        this.code = module.getCode();
        this.detail = description;
    }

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
