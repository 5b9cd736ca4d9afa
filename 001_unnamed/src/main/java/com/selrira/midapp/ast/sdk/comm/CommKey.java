package com.selrira.midapp.ast.sdk.comm;

import unnamed.ExitReason;

/**
 * Communication command key representation.
 */
public final class CommKey {
    /**
     * errorCode and subSystem stay 0 unless the ALERT constructor sets them.
     */
    public final ExitReason reason;
    public final int errorCode;
    public final int subSystem;

    /**
     * @param command {@link ExitReason} which is stored by this key
     */
    public CommKey(ExitReason command) {
        this.reason = command;
        this.errorCode = 0;
        this.subSystem = 0;
    }

    /**
     * @param command {@link ExitReason} which is stored by this key
     * @param subSystem sub-system (component code) of an ALERT
     * @param errorCode error code of an ALERT
     */
    public CommKey(ExitReason command, int subSystem, int errorCode) {
        this.reason = command;
        this.errorCode = errorCode;
        this.subSystem = subSystem;
    }

    /**
     * All three fields must match, and reason is compared with ==.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CommKey)) {
            return false;
        }
        CommKey object = (CommKey) o;
        if (this.reason == object.reason && this.errorCode == object.errorCode && this.subSystem == object.subSystem) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 17;
        // reason must be non-null, since its hashCode is called here.
        hash = hash * 31 + this.reason.hashCode();
        hash = hash * 31 + this.errorCode;
        hash = hash * 31 + this.subSystem;
        return hash;
    }

    /**
     * Only reason is printed, so keys that differ only in subSystem or errorCode print alike.
     */
    @Override
    public final String toString() {
        return this.reason.toString();
    }
}
