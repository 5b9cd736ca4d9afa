/*
 * Wraps another AstSdkListener and, for every callback, first writes one log line and then
 * forwards the call with unchanged arguments to that delegate, returning the delegate's result
 * where there is one. Each log line starts with appendWithThread(TAG), mixes fixed numbered
 * placeholder entries with the callback's enum, int or text arguments, and ends with newLine.
 * Three callbacks, onServerConnection, onDeviceConnection and onAlert, also notify the
 * DeviceEventListener set through setObserver, always after the delegate has returned. Several
 * arguments reach the delegate but not the log: the OTP and user id in onLoginEnd, message texts,
 * byte arrays, and the data object in onInformationAvailable.
 */
package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.util.List;

import unnamed.DeviceEventListener;
import unnamed.NativeLogger;
import unnamed.CommonUtils;

public class LoggingListener implements AstSdkListener {
    /**
     * Log tag computed once from the class through CommonUtils and passed to every
     * appendWithThread call in this class.
     */
    private static final String TAG = CommonUtils.simpleNameOf(LoggingListener.class);

    /**
     * Must be non-null: each callback dereferences it right after logging, and it cannot be
     * replaced after construction.
     */
    private final AstSdkListener delegate;

    /**
     * Set only through setObserver and read only by onServerConnection, onDeviceConnection and
     * onAlert; until it is set, those three throw NullPointerException after the delegate has
     * already run, while all other callbacks work.
     */
    private DeviceEventListener observer;

    /**
     * Takes the listener that gets every forwarded call; the observer is supplied separately, so
     * setObserver has to follow before any connection or alert callback arrives.
     */
    public LoggingListener(final AstSdkListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces any earlier observer; connection and alert callbacks after this go to the new one.
     */
    public final void setObserver(final DeviceEventListener observer) {
        this.observer = observer;
    }

    @Override
    public void onActivationBegin(final AstDeviceType deviceType) {
        // Logging comes before forwarding in every callback, so the log line exists even if the
        // delegate throws.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(476).appendEnum(deviceType).appendPlaceholder(477)
                .newLine();
        delegate.onActivationBegin(deviceType);
    }

    @Override
    public void onActivationEnd(final AstDeviceType deviceType, final AstStatus status) {
        // Begin and End callbacks are logged independently; nothing here pairs them or checks that
        // they arrive in order.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(478).appendEnum(deviceType).appendPlaceholder(479).appendEnum(status).appendPlaceholder(480)
                .newLine();
        delegate.onActivationEnd(deviceType, status);
    }

    @Override
    public void onLoginBegin(
            final AstDeviceType deviceType, final List<String> userIds
    ) {
        // Each id gets a leading separator, e.g. ["u1", "u2"] becomes ", u1, u2" and an empty list
        // gives ""; a null list throws here, before anything is logged or forwarded.
        StringBuilder userIdText = new StringBuilder();
        for (String userId : userIds) {
            userIdText.append(", ").append(userId);
        }
        // Unlike onLoginEnd and onDeactivateEnd, this line includes the user ids themselves.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(481).appendEnum(deviceType).appendText(userIdText.toString()).appendPlaceholder(482)
                .newLine();
        delegate.onLoginBegin(deviceType, userIds);
    }

    @Override
    public void onLoginEnd(
            final AstDeviceType deviceType, final AstStatus status, final String otp,
            final String userId, final int retryCounter, final int retryDelay
    ) {
        // Only device type and status are logged; otp, userId and the two retry values go to the
        // delegate alone.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(483).appendEnum(deviceType).appendPlaceholder(484).appendEnum(status).appendPlaceholder(485)
                .newLine();
        delegate.onLoginEnd(deviceType, status, otp, userId, retryCounter, retryDelay);
    }

    @Override
    public void onReActivationEnd(final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(486).appendEnum(status).appendPlaceholder(487)
                .newLine();
        delegate.onReActivationEnd(status);
    }

    @Override
    public void onPinChangeBegin(final AstDeviceType deviceType, final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(488).appendEnum(deviceType).appendPlaceholder(489).appendEnum(status).appendPlaceholder(490)
                .newLine();
        delegate.onPinChangeBegin(deviceType, status);
    }

    @Override
    public void onPinChangeEnd(
            final AstDeviceType deviceType,
            final AstStatus status,
            final int errorRetryCounter
    ) {
        // The retry counter is written as a plain int after the status.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(491).appendEnum(deviceType).appendPlaceholder(492).appendEnum(status).appendPlaceholder(493).appendInt(errorRetryCounter).appendPlaceholder(494)
                .newLine();
        delegate.onPinChangeEnd(deviceType, status, errorRetryCounter);
    }

    @Override
    public void onServerConnection(final AstDeviceType deviceType, final AstConnectionState state) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(495).appendEnum(deviceType).appendPlaceholder(496).appendEnum(state).appendPlaceholder(497)
                .newLine();
        delegate.onServerConnection(deviceType, state);
        // The observer is told after the delegate, so if the delegate throws, the observer never
        // hears of this state change.
        observer.onServerConnectionChanged(deviceType, state);
    }

    @Override
    public void onDeviceConnection(final AstDeviceType deviceType, final AstConnectionState state) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(498).appendEnum(deviceType).appendPlaceholder(499).appendEnum(state).appendPlaceholder(500)
                .newLine();
        delegate.onDeviceConnection(deviceType, state);
        // Same order as onServerConnection: delegate first, then the observer's device-connection
        // hook.
        observer.onDeviceConnectionChanged(deviceType, state);
    }

    @Override
    public void onTransactionBegin(
            final AstDeviceType deviceType, final String message,
            final AstConfirmationType confirmation
    ) {
        // Only the size of the message is logged: its length in bytes under the platform default
        // charset, so non-ASCII text can count more than its character count, and a null message
        // counts as 0.
        int messageByteLength = 0;
        if (message != null && message.getBytes() != null) {
            messageByteLength = message.getBytes().length;
        }
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(501).appendEnum(deviceType).appendPlaceholder(502).appendInt(messageByteLength).appendPlaceholder(503).appendEnum(confirmation).appendPlaceholder(504)
                .newLine();
        delegate.onTransactionBegin(deviceType, message, confirmation);
    }

    @Override
    public void onTransactionEnd(final AstDeviceType deviceType, final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(505).appendEnum(deviceType).appendPlaceholder(506).appendEnum(status).appendPlaceholder(507)
                .newLine();
        delegate.onTransactionEnd(deviceType, status);
    }

    @Override
    public void onDisplayMessage(
            final AstDeviceType deviceType, final String message,
            final AstMessageType type
    ) {
        // Same byte-length measure as onTransactionBegin; the message type is forwarded but not
        // logged.
        int messageByteLength = 0;
        if (message != null && message.getBytes() != null) {
            messageByteLength = message.getBytes().length;
        }
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(508).appendEnum(deviceType).appendPlaceholder(509).appendInt(messageByteLength).appendPlaceholder(510)
                .newLine();
        delegate.onDisplayMessage(deviceType, message, type);
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        // No arguments, so the line holds only the thread tag and one placeholder.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(511)
                .newLine();
        delegate.onInfoHardwareTransactionBegin();
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(512)
                .newLine();
        delegate.onInfoHardwareTransactionEnd();
    }

    @Override
    public void onPinRequiredBegin(final AstDeviceType deviceType, final AstPinReason reason) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(513).appendEnum(deviceType).appendPlaceholder(514).appendEnum(reason).appendPlaceholder(515)
                .newLine();
        delegate.onPinRequiredBegin(deviceType, reason);
    }

    @Override
    public void onPinRequiredEnd(
            final AstDeviceType deviceType,
            final AstStatus status,
            final int errorCounter
    ) {
        // errorCounter is written as an int after the status.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(516).appendEnum(deviceType).appendPlaceholder(517).appendEnum(status).appendPlaceholder(518).appendInt(errorCounter).appendPlaceholder(519)
                .newLine();
        delegate.onPinRequiredEnd(deviceType, status, errorCounter);
    }

    @Override
    public void onAlert(
            final AstDeviceType deviceType, final int subSystem,
            final int errorCode
    ) {
        // subSystem and errorCode are logged as raw ints, with no interpretation.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(520).appendEnum(deviceType).appendPlaceholder(521).appendInt(subSystem).appendPlaceholder(522).appendInt(errorCode).appendPlaceholder(523)
                .newLine();
        delegate.onAlert(deviceType, subSystem, errorCode);
        // Alerts also go to the observer, after the delegate, with the same three values.
        observer.onDeviceAlert(deviceType, subSystem, errorCode);
    }

    @Override
    public Object getAppConfigParameter(final AstConfigParameter parameter) {
        // Logs which parameter is requested and returns the delegate's value unchanged, null
        // included; the returned value itself is not logged.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(524).appendEnum(parameter).appendPlaceholder(525)
                .newLine();
        return delegate.getAppConfigParameter(parameter);
    }

    @Override
    public void onCertificateDataAvailable(final AstDeviceType deviceType, final byte[] encodedCertificates) {
        // The certificate bytes are forwarded but neither they nor their length are logged.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(526).appendEnum(deviceType).appendPlaceholder(527)
                .newLine();
        delegate.onCertificateDataAvailable(deviceType, encodedCertificates);
    }

    @Override
    public void onUrlBlocked(final String blockedUrl) {
        // The blocked URL is logged as full text.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(528).appendText(blockedUrl).appendPlaceholder(529)
                .newLine();
        delegate.onUrlBlocked(blockedUrl);
    }

    @Override
    public void onTransportPinBegin(final AstCheckPinReason reason) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(530).appendEnum(reason).appendPlaceholder(531)
                .newLine();
        delegate.onTransportPinBegin(reason);
    }

    @Override
    public void onTransportPinEnd(final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(532).appendEnum(status).appendPlaceholder(533)
                .newLine();
        delegate.onTransportPinEnd(status);
    }

    @Override
    public void onPinUnblockBegin() {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(534)
                .newLine();
        delegate.onPinUnblockBegin();
    }

    @Override
    public void onPinUnblockEnd(final AstStatus status, final int errorRetryCounter) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(535).appendEnum(status).appendPlaceholder(536).appendInt(errorRetryCounter).appendPlaceholder(537)
                .newLine();
        delegate.onPinUnblockEnd(status, errorRetryCounter);
    }

    @Override
    public void onSetPropertyBegin(final AstDeviceType deviceType, final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(538).appendEnum(deviceType).appendPlaceholder(539).appendEnum(status).appendPlaceholder(540)
                .newLine();
        delegate.onSetPropertyBegin(deviceType, status);
    }

    @Override
    public void onSetPropertyEnd(
            final AstDeviceType deviceType,
            final AstStatus status,
            final int propertyId,
            final int errorRetryCounter
    ) {
        // propertyId and errorRetryCounter are both written as ints, in that order.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(541).appendEnum(deviceType).appendPlaceholder(542).appendEnum(status).appendPlaceholder(543).appendInt(propertyId).appendPlaceholder(544).appendInt(errorRetryCounter).appendPlaceholder(545)
                .newLine();
        delegate.onSetPropertyEnd(deviceType, status, propertyId, errorRetryCounter);
    }

    @Override
    public void onGetPropertyBegin(final AstDeviceType deviceType, final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(546).appendEnum(deviceType).appendPlaceholder(547).appendEnum(status).appendPlaceholder(548)
                .newLine();
        delegate.onGetPropertyBegin(deviceType, status);
    }

    @Override
    public void onGetPropertyEnd(
            final AstDeviceType deviceType,
            final AstStatus status,
            final byte[] value,
            final AstPropertyType type,
            final int propertyId,
            final int errorRetryCounter
    ) {
        // value, type, propertyId and errorRetryCounter reach the delegate but not the log, unlike
        // onSetPropertyEnd, which logs the id and the counter.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(549).appendEnum(deviceType).appendPlaceholder(550).appendEnum(status).appendPlaceholder(551)
                .newLine();
        delegate.onGetPropertyEnd(deviceType, status, value, type, propertyId, errorRetryCounter);
    }

    @Override
    public void onInformationAvailable(
            final AstContextType contextType, final AstInformationKey key,
            final Object data
    ) {
        // Only the context type and key appear in the log; the data object is forwarded untouched.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(552).appendEnum(contextType).appendPlaceholder(553).appendEnum(key).appendPlaceholder(554)
                .newLine();
        delegate.onInformationAvailable(contextType, key, data);
    }

    @Override
    public void onReport(
            final AstDeviceType deviceType,
            final int detail
    ) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(555).appendEnum(deviceType).appendPlaceholder(556).appendInt(detail).appendPlaceholder(557)
                .newLine();
        delegate.onReport(deviceType, detail);
    }

    @Override
    public void onDeactivateEnd(final AstStatus status, final List<String> userIds) {
        // The user id list is forwarded but, unlike in onLoginBegin, not logged.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(558).appendEnum(status).appendPlaceholder(559)
                .newLine();
        delegate.onDeactivateEnd(status, userIds);
    }

    @Override
    public void onDetectHwDevicesEnd(final AstStatus status, final List<String> deviceNames) {
        // Device names are forwarded without being logged.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(560).appendEnum(status).appendPlaceholder(561)
                .newLine();
        delegate.onDetectHwDevicesEnd(status, deviceNames);
    }

    @Override
    public void onConnectHwDeviceEnd(final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(562).appendEnum(status).appendPlaceholder(563)
                .newLine();
        delegate.onConnectHwDeviceEnd(status);
    }

    @Override
    public void onDisconnectHwDeviceEnd(final AstStatus status) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(564).appendEnum(status).appendPlaceholder(565)
                .newLine();
        delegate.onDisconnectHwDeviceEnd(status);
    }

    @Override
    public void appExit(final int status) {
        // The exit status is logged as an int before the delegate gets it.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(566).appendInt(status).appendPlaceholder(567)
                .newLine();
        delegate.appExit(status);
    }

    @Override
    public void onTransactionBlockBegin(final AstDeviceType deviceType, final int size) {
        // The block size is logged as an int.
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(568).appendEnum(deviceType).appendPlaceholder(569).appendInt(size).appendPlaceholder(570)
                .newLine();
        delegate.onTransactionBlockBegin(deviceType, size);
    }

    @Override
    public void onTransactionBlockEnd(final AstDeviceType deviceType) {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(571).appendEnum(deviceType).appendPlaceholder(572)
                .newLine();
        delegate.onTransactionBlockEnd(deviceType);
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(573)
                .newLine();
        delegate.onInfoHardwareDisplayMessageBegin();
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        NativeLogger.LOG.appendWithThread(TAG)
                .appendPlaceholder(574)
                .newLine();
        delegate.onInfoHardwareDisplayMessageEnd();
    }
}
