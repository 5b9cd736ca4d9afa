package com.selrira.midapp.ast.sdk.comm;

import android.content.Context;

/**
 * Singleton class that holds the reference to Android application's context.
 */
public enum ContextHolder {
    /**
     * The single constant gives one process-wide holder.
     */
    INSTANCE;
    private Context context = null;

    public final void setContext(Context ctx) {
        context = ctx;
    }

    public final Context getContext() {
        // Reading before setContext fails at once instead of returning null.
        if (context == null) {
            throw new RuntimeException("No context was set.");
        }
        return context;
    }
}
