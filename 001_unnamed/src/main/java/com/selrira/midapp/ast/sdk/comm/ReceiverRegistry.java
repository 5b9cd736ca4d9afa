/*
 * Keeps one process-wide set of broadcast receivers registered through the Context held by
 * ContextHolder, so each receiver is registered at most once through this registry and can be
 * unregistered singly or all at once. Every public method is synchronized on the single enum
 * constant, and the set holds only receivers whose registration call did not throw. Platform
 * failures are logged and swallowed, never passed to the caller.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.NativeLogger;
import unnamed.CommonUtils;

/**
 * Manage the receivers registered with the Android system.
 */
public enum ReceiverRegistry {
    INSTANCE;

    private final String TAG = CommonUtils.simpleNameOf(ReceiverRegistry.class);
    /**
     * Membership uses the receiver's equals and hashCode; a receiver enters only after a
     * successful platform registration.
     */
    private Set<BroadcastReceiver> receivers;

    ReceiverRegistry() {
        receivers = new HashSet<BroadcastReceiver>();
    }

    /**
     * A receiver already in the set is skipped even if a different filter is passed, so its filter
     * cannot change without unregistering first.
     */
    public final synchronized void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (isRegistered(receiver)) {
            return;
        }

        boolean registered = false;
        try {
            ContextHolder.INSTANCE.getContext().registerReceiver(receiver, filter);
            registered = true;
        } catch (Exception e) {
            String message = String.format("registeredReceiver() failed (%s)", e.getMessage());
            NativeLogger.LOG.appendWithThread(TAG)
                    .appendText(message)
                    .newLine();
        } finally {
            // Adding in finally, guarded by the flag, keeps failed registrations out of the set.
            if (registered) {
                receivers.add(receiver);
            }
        }
    }

    /**
     * Runs with the monitor already held by the public callers; the monitor is reentrant, so the
     * nested synchronized call does not block. Logs its result on each call.
     */
    private synchronized boolean isRegistered(final BroadcastReceiver receiver) {
        boolean result = receivers.contains(receiver);
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(575).appendBoolean(result)
                .newLine();
        return result;
    }

    public final synchronized void unregisterReceiver(final BroadcastReceiver receiver) {
        if (!isRegistered(receiver)) {
            return;
        }

        try {
            ContextHolder.INSTANCE.getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            NativeLogger.LOG.appendWithThread(TAG)
                    .appendPlaceholder(576).appendText(e.getMessage())
                    .newLine();
        } finally {
            // Removal happens even when the platform call throws, so the receiver cannot stay in
            // the set after this call.
            receivers.remove(receiver);
        }

    }

    public final synchronized void unregisterAll() {
        if (receivers.size() == 0) {
            return;
        }

        try {
            // A receiver the system rejects is logged and the loop goes on with the next one.
            for (Iterator<BroadcastReceiver> iterator = receivers.iterator(); iterator.hasNext(); ) {
                BroadcastReceiver receiver = iterator.next();
                try {
                    ContextHolder.INSTANCE.getContext().unregisterReceiver(receiver);
                } catch (Exception e) {
                    NativeLogger.LOG.appendWithThread(TAG)
                            .appendPlaceholder(577).appendText(e.getMessage())
                            .newLine();
                }
            }
        } finally {
            // Cleared in finally, so the set is empty afterwards even if iterating fails.
            receivers.clear();
        }
    }

}
