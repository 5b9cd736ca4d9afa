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
     * @param handle {@link Command} which is stored by this key
     */
    public CommKey(Command handle) {
        this.handle = handle;
        this.primaryIndex = 0;
        this.secondaryIndex = 0;
    }

    /**
     * @param handle {@link Command} which is stored by this key
     * @param index secondary index
     * @param type primary index
     */
    public CommKey(Command handle, int index, int type) {
        this.handle = handle;
        this.primaryIndex = type;
        this.secondaryIndex = index;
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
