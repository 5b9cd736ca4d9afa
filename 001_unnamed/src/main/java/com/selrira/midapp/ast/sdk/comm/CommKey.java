package com.selrira.midapp.ast.sdk.comm;

import unnamed.Command;

/**
 * Communication command key representation.
 */
public final class CommKey {
    public final Command handle;
    public final int primaryIndex;
    public final int secondaryIndex;

    /**
     * @param command {@link Command} which is stored by this key
     */
    public CommKey(Command command) {
        this.handle = command;
        this.primaryIndex = 0;
        this.secondaryIndex = 0;
    }

    /**
     * @param command {@link Command} which is stored by this key
     * @param subSystem sub-system (component code) of an ALERT
     * @param errorCode error code of an ALERT
     */
    public CommKey(Command command, int subSystem, int errorCode) {
        this.handle = command;
        this.primaryIndex = errorCode;
        this.secondaryIndex = subSystem;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CommKey)) {
            return false;
        }
        CommKey object = (CommKey) o;
        if (this.handle == object.handle && this.primaryIndex == object.primaryIndex && this.secondaryIndex == object.secondaryIndex) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 17;
        hash = hash * 31 + this.handle.hashCode();
        hash = hash * 31 + this.primaryIndex;
        hash = hash * 31 + this.secondaryIndex;
        return hash;
    }

    @Override
    public final String toString() {
        return this.handle.toString();
    }
}
