/*
 * Routes app calls to two device back ends, a virtual device and a MIDENTITY device, each wrapped
 * in an SdkApi, and picks one through getDeviceModel and the mode held in the SdkContext. Most
 * public operations take the shared lock and validate the device type. On a bad type they answer
 * through the listener's end callback plus onReport; otherwise they forward to the chosen device.
 * The constructor builds the context and both devices, calls configure and starts a native-library
 * signature check. init then runs the setup checks and initializes the devices for the mode.
 * Device events trigger shutdowns, and exit tears down web views and per-thread channels.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;
import com.selrira.midapp.ast.sdk.comm.InterfaceNative;
import com.selrira.midapp.ast.sdk.comm.LoggingListener;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.SdkContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SdkController implements DeviceEventListener, AstSdk {
	/**
	 * Component code used as the module in every CommException built here and in the verifier
	 * alert.
	 */
	private static final ComponentId moduleId = ComponentId.ROUTER;
	private static final String logTag = CommonUtils.simpleNameOf(SdkController.class);
	/**
	 * Set once by the static block. When false, the constructor stops early and init returns
	 * INTERNAL_ERROR.
	 */
	public static boolean nativeLoaded;
	/**
	 * Static, so each new controller replaces the thread reference left by the previous one.
	 */
	public static VerifierThread verifierThread;
	/**
	 * Device type used for reports and alerts that are not tied to a specific device, such as
	 * reportError, downloads and the verifier.
	 */
	private static final AstDeviceType defaultDeviceType;

	static {
		try {
			// Throwable is caught so that a missing or unloadable library does not fail class
			// initialization; the flag records the outcome instead.
			System.loadLibrary("nb");
			nativeLoaded = true;
		} catch (Throwable localError) {
			nativeLoaded = false;
		}
		defaultDeviceType = AstDeviceType.VIRTUALDEVICE;
	}

	/**
	 * Monitor taken by most public operations. The web view close methods synchronize on the
	 * controller itself, and openWebView and the DeviceEventListener callbacks take no lock.
	 */
	private final Object lock = new Object();
	/**
	 * One WebViewController per Activity. An entry is added only after a controller was built and
	 * its URL accepted, and is removed by closeWebView or closeWebViews.
	 */
	private HashMap<Activity, WebViewController> webViewMap;
	/**
	 * Channels keyed by Thread id. Every entry is a NativeHttpChannel created in getAstChannel,
	 * which the cast in exit depends on.
	 */
	private HashMap<Long, AstChannel> channelMap;
	private SdkApi midIdentityDevice;
	private final InterfaceNative nativeInterface = new InterfaceNative();
	private SdkContext sdkConfig;
	private LoggingListener sdkListener;
	private SdkApi virtualDevice;

	public SdkController(final Context context, final LoggingListener listener) {
		this.webViewMap = new HashMap<Activity, WebViewController>();
		this.channelMap = new HashMap<Long, AstChannel>();

		this.sdkListener = listener;
		// When the native library did not load, the listener is kept but sdkConfig and both
		// devices stay null.
		if (!nativeLoaded) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(184).newLine();
			return;
		}

		// The context and both devices must exist before configure, because configure writes the
		// listener into each of them.
		this.sdkConfig = new SdkContext(listener, moduleId);
		this.midIdentityDevice = new SdkApi(listener, AstDeviceType.MIDENTITY);
		this.virtualDevice = new SdkApi(listener, AstDeviceType.VIRTUALDEVICE);

		configure(context, listener);

		showDevWarning(context);

		// The signature check runs in the background and the constructor does not wait for it.
		verifierThread = new VerifierThread();
		verifierThread.start();

		// log when a debugger is attached or the device looks like an emulator
		if (Debug.waitingForDebugger()) {
			Log.e("system", "finish (15)");
		}
		if (Build.FINGERPRINT.startsWith("generic")) {
			Log.e("system", "finish (116)");
		}
	}

	/**
	 * Report to AstSdkListener
	 *
	 * @param code
	 *            code to report
	 */
	private void reportError(final int code) {
		// Reports are always attributed to the default virtual device type, whatever device caused
		// them.
		sdkListener.onReport(defaultDeviceType, code);
	}

	/**
	 * A toast is shown in both branches; the level from nb_15 only picks the text. Values 1 and 4
	 * give the SDK-libraries message, and any other value gives the native-libraries one.
	 */
	public static void showDevWarning(Context context) {
		int level = new InterfaceNative().nb_15();
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(186).appendInt(level).newLine();
		if (level == 1 || level == 4) {
			Toast.makeText(context, "Development SDK libraries\n" + "Do not release!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, "Development native libraries\n" + "Do not release!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set application parameters
	 *
	 * @param context
	 *            android context
	 * @param listener
	 *            callback for SDK to report to
	 */
	public final void configure(final Context context, final LoggingListener listener) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(187).newLine();

			// The null context is rejected by throwing, not by a listener report, because there
			// may be no usable listener yet.
			if (context == null) {
				throw new NullPointerException("Activity is null");
			}

			// The context is stored before the listener is checked, so a null listener throws
			// after the new context is already in place.
			ContextHolder.INSTANCE.setContext(context);

			if (listener == null) {
				throw new NullPointerException("AstSdkListener is null");
			}

			this.sdkListener = listener;
			// Registering as observer routes device alert and state callbacks back to this
			// controller's DeviceEventListener methods.
			this.sdkListener.setObserver(this);

			// The same listener goes to the context and both devices so that every callback ends
			// in one place.
			this.sdkConfig.setListener(listener);
			this.midIdentityDevice.listener = listener;
			this.virtualDevice.listener = listener;

			// The app config bundle is loaded only after the listener is wired, so any reports
			// raised while loading reach the new listener.
			this.sdkConfig.loadAppConfigBundle();

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(188).newLine();
		}
	}

	/**
	 * Initialize the SDK
	 */
	public AstStatus init(final String locale, final byte[] appVersion, final String appName) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(189).appendText(locale).appendPlaceholder(190).appendText(CommonUtils.toHex(appVersion))
					.appendPlaceholder(191).appendText(appName).appendPlaceholder(192).newLine();

			// Without the native library, no further step runs; the error is logged, reported and
			// returned as INTERNAL_ERROR.
			if (!nativeLoaded) {
				NativeLogger.LOG.appendWithThread(logTag).appendText(SdkApiErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.toString());
				reportError(SdkApiErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.getCode());
				return AstStatus.INTERNAL_ERROR;
			}

			// Cookies are cleared first so that a repeated init starts without cookies from an
			// earlier session.
			NativeHttpChannel.clearCookies();

			AstStatus status;
			// Four setup checks run in a fixed order. The first non-OK status is returned at once,
			// which skips the loader and any device initialization.
			if ((status = this.sdkConfig.setAppParameters(locale, appVersion, appName)) != AstStatus.OK) {
				return status;
			}

			if ((status = this.sdkConfig.loadConnectionParameters()) != AstStatus.OK) {
				return status;
			}

			if ((status = this.sdkConfig.initDeviceInfo()) != AstStatus.OK) {
				return status;
			}

			if ((status = this.sdkConfig.checkPermissions()) != AstStatus.OK) {
				return status;
			}

			// The native loader starts only once every configuration check has passed.
			this.nativeInterface.startLoader();

			// When the screen is refused, both devices are blocked. The status still holds OK from
			// checkPermissions, so the caller gets OK and learns of the refusal through
			// onInformationAvailable.
			if (!isScreenAllowed()) {
				NativeLogger.LOG.appendWithThread(logTag).appendText(String.valueOf(SdkApiErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE)).newLine();
				this.sdkListener.onInformationAvailable(AstContextType.SYSTEM,
						AstInformationKey.UNSUPPORTED_HOST_DEVICE, null);

				this.virtualDevice.state = CommandState.BLOCKED_STATE;
				this.midIdentityDevice.state = CommandState.BLOCKED_STATE;
			} else {

				// Create a connection for the VirtualDevice
				if (this.sdkConfig.getMode() != DeviceSession.ComponentScope.SOFTWARE
						&& this.sdkConfig.getMode() != DeviceSession.ComponentScope.BOTH) {
					// no action
				} else if ((status = this.virtualDevice.initialize(this.sdkConfig)) != AstStatus.OK) {
					// SOFTWARE or BOTH initializes the virtual device, and HARDWARE or BOTH
					// initializes the MIDENTITY device, virtual first. A failure returns at once,
					// so in BOTH mode a virtual failure leaves the MIDENTITY device untouched. Any
					// other mode initializes neither and returns OK.
					return status;
				}

				// Connect to MID device
				if (this.sdkConfig.getMode() != DeviceSession.ComponentScope.HARDWARE
						&& this.sdkConfig.getMode() != DeviceSession.ComponentScope.BOTH) {
					// no action
				} else if ((status = this.midIdentityDevice.initialize(this.sdkConfig)) != AstStatus.OK) {
					return status;
				}
			}

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(193).appendText(status.toString()).appendPlaceholder(194).newLine();

			return status;
		}
	}

	/**
	 * Activate application
	 */
	public void doActivation(AstDeviceType deviceType, char[] activationCode, final String userId, char[] pin) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(195).appendText(userId).appendPlaceholder(196).newLine();
			// Both secrets are wrapped before any check so that each early return can wipe them.
			// On success, the wrappers are handed to activate and are not wiped here.
			SecureChars securePin = new SecureChars(pin);
			SecureChars secureActivationCode = new SecureChars(activationCode);

			// A null type is answered with INVALID_DEVICE plus an INVALID_DEVICE_TYPE report, and
			// the null itself is passed back as the device type.
			if (deviceType == null) {
				this.sdkListener.onActivationEnd(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				SecureChars.wipe(securePin);
				SecureChars.wipe(secureActivationCode);
				return;
			}

			SdkApi device;
			// getDeviceModel returns null when the type is not served by the current mode, for example
			// MIDENTITY in SOFTWARE mode.
			if ((device = getDeviceModel(deviceType)) == null) {
				sdkListener.onActivationEnd(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				SecureChars.wipe(securePin);
				SecureChars.wipe(secureActivationCode);
				return;
			}

			NativeLogger.LOG.setUser(userId);
			device.activate(securePin, userId, secureActivationCode);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(197).newLine();
		}
	}

	/**
	 * Activate application
	 */
	public void doActivation(final AstDeviceType deviceType, final String sActivationCode, final String userId,
			final String sPin) {
		// Null strings become null arrays through toCharArray before the array overload runs.
		final char[] pin = toCharArray(sPin);
		final char[] activationCode = toCharArray(sActivationCode);
		doActivation(deviceType, activationCode, userId, pin);
	}

	/**
	 * User login to selected device
	 */
	public void doLogin(AstDeviceType deviceType, char[] pin, final String userName) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(198).appendText(String.valueOf(deviceType)).appendPlaceholder(199).newLine();

			// Only the PIN is secret here; the user name is passed as a plain String.
			SecureChars securePin = new SecureChars(pin);

			if (deviceType == null) {
				// The login end callback carries null data and zero counters when no device was
				// reached.
				this.sdkListener.onLoginEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				SecureChars.wipe(securePin);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				sdkListener.onLoginEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				SecureChars.wipe(securePin);
				return;
			}

			// The log user is switched to userName before the device call, so the login's own log
			// lines carry it.
			NativeLogger.LOG.setUser(userName);
			device.login(securePin, userName);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(200).newLine();
		}
	}

	/**
	 * User login to selected device
	 */
	public void doLogin(final AstDeviceType deviceType, final String sPin, final String userName) {
		final char[] pin = toCharArray(sPin);
		doLogin(deviceType, pin, userName);
	}

	public void doReactivation(char[] activationCode, final String userId, char[] pin) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(201).newLine();
			// There is no device-type check here, so the wrappers go straight to reActivate and
			// are never wiped in this method.
			SecureChars secureActivationCode = new SecureChars(activationCode);
			SecureChars securePin = new SecureChars(pin);
			// Reactivation always targets the virtual device, whatever the mode, and skips the
			// getDeviceModel mode check.
			this.virtualDevice.reActivate(securePin, userId, secureActivationCode);
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(202).newLine();
		}
	}

	public void doReactivation(final String sActivationCode, final String userId, final String sPin) {
		final char[] pin = toCharArray(sPin);
		final char[] activationCode = toCharArray(sActivationCode);
		doReactivation(activationCode, userId, pin);
	}

	public void doPinRequired(final AstDeviceType deviceType, final AstConfirmation confirm, char[] pin) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(203).appendText(String.valueOf(confirm)).appendPlaceholder(204).newLine();
			SecureChars securePin = new SecureChars(pin);

			// Each rejection wipes the PIN and reports it with a zero count through
			// onPinRequiredEnd.
			if (deviceType == null) {
				sdkListener.onPinRequiredEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				SecureChars.wipe(securePin);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				sdkListener.onPinRequiredEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				SecureChars.wipe(securePin);
				return;
			}
			// The confirmation choice is forwarded unchanged; the device decides what a cancel or
			// an accept does with the PIN.
			device.confirmPin(confirm, securePin);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(205).newLine();
		}
	}

	public void doPinRequired(final AstDeviceType deviceType, final AstConfirmation confirm, final String pin) {
		final char[] _pin = toCharArray(pin);
		doPinRequired(deviceType, confirm, _pin);
	}

	public void doPinChangeRequest(final AstDeviceType deviceType) {
		synchronized (lock) {
			// Nothing secret is wrapped here, since a PIN change request carries no PIN.
			if (deviceType == null) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(206).newLine();
				this.sdkListener.onPinChangeBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			// The type is logged only after the null check, because toString on a null type would
			// throw.
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(207).appendText(deviceType.toString()).appendPlaceholder(208).newLine();
			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(209).appendText(AstStatus.INVALID_DEVICE.toString()).appendPlaceholder(210).newLine();
				this.sdkListener.onPinChangeBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			device.requestPinChange();

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(211).newLine();
		}
	}

	public void doPinChange(final AstDeviceType deviceType, final AstConfirmation confirm, final char[] pin,
			final char[] newPIN) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(212).appendText(String.valueOf(confirm)).appendPlaceholder(213).newLine();
			// The old and new PINs are both wrapped and both wiped on every early return.
			SecureChars oldPin = new SecureChars(pin);
			SecureChars _newPIN = new SecureChars(newPIN);

			if (deviceType == null) {
				this.sdkListener.onPinChangeEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				SecureChars.wipe(oldPin);
				SecureChars.wipe(_newPIN);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(214).appendText(AstStatus.INVALID_DEVICE.toString()).appendPlaceholder(215).newLine();
				this.sdkListener.onPinChangeEnd(deviceType, AstStatus.INVALID_DEVICE, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				SecureChars.wipe(oldPin);
				SecureChars.wipe(_newPIN);
				return;
			}

			// The wrappers are passed to changePin together with the confirmation and are not
			// wiped on this path.
			device.changePin(confirm, oldPin, _newPIN);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(216).newLine();
		}
	}

	public void doPinChange(final AstDeviceType deviceType, final AstConfirmation confirm, final String sPin,
			final String sNewPin) {
		final char[] pin = toCharArray(sPin);
		final char[] newPIN = toCharArray(sNewPin);
		doPinChange(deviceType, confirm, pin, newPIN);
	}

	public void doTransaction(final AstDeviceType deviceType, final AstConfirmation confirm, final String transactionData) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(217).appendText(String.valueOf(confirm)).appendPlaceholder(218).newLine();
			// The transaction data is a plain String, so nothing is wrapped or wiped in this
			// method.
			if (deviceType == null) {
				this.sdkListener.onTransactionEnd(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				this.sdkListener.onTransactionEnd(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			device.confirmTransaction(confirm, transactionData);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(219).newLine();
		}
	}

	public WebView openWebView(final Activity activity, final String url) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(220).appendText(url).appendPlaceholder(221).newLine();
		// Delegates with no web view observer.
		return openWebView(activity, url, null);
	}

	public WebView openWebView(final Activity activity, final String url,
			final AstWebViewListener astWebViewObserver) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(222).appendText(url).appendPlaceholder(223).newLine();
		// A null activity throws instead of reporting, since it is the map key and the owner of
		// the web view.
		if (activity == null) {
			throw new NullPointerException("Activity parameter must not be null.");
		}

		// The whitelist and error page are read from the listener's app config on each call, so
		// later config changes apply to new web views.
		@SuppressWarnings("unchecked")
		final List<String> whitelist = (List<String>) this.sdkListener
				.getAppConfigParameter(AstConfigParameter.WHITELIST);
		String errorPage = (String) this.sdkListener.getAppConfigParameter(AstConfigParameter.WEB_VIEW_ERROR_PAGE);
		if (errorPage == null) {
			errorPage = "Error - The requested page could not be opened";
		}

		WebView webView = null;
		try {
			// A CommException from building the view is logged and reported as
			// WEBVIEW_INITIALIZE_FAILED, and null is returned to the caller.
			webView = createWebView(activity, url, whitelist, errorPage, astWebViewObserver);
		} catch (CommException error) {
			NativeLogger.LOG.appendWithThread(logTag).appendText(String.valueOf(SdkApiErrorCode.WEBVIEW_INITIALIZE_FAILED)).appendPlaceholder(224).appendThrowable(error).newLine();
			this.reportError(SdkApiErrorCode.WEBVIEW_INITIALIZE_FAILED.code);
		}
		return webView;
	}

	private WebView createWebView(final Activity activity, final String url, final List<String> whitelist,
			final String errorPage, final AstWebViewListener astWebViewObserver) throws CommException {

		// An existing controller for the activity is reused: it loads the new URL and its web view
		// is returned, and the new whitelist and error page are ignored.
		if (this.webViewMap.get(activity) != null) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(225).newLine();
			this.webViewMap.get(activity).loadUrl(url);
			return this.webViewMap.get(activity).getWebView();
		}

		// The whitelist is copied into a set for the controller.
		HashSet<String> whitelistSet = new HashSet<String>(whitelist);

		try {
			WebViewController wvc = new WebViewController(activity, whitelistSet, this.sdkListener, astWebViewObserver);

			wvc.setErrorPage(errorPage);
			if (url != null) {
				// The URL object only checks syntax and is discarded. A MalformedURLException maps
				// to ERROR_INVALID_URL_FORMAT, and a null url skips both the check and the load.
				new URL(url);
				wvc.loadUrl(url);
			}

			// The controller is stored only after everything above succeeded, so a failed attempt
			// leaves no entry and the next call builds a new controller.
			this.webViewMap.put(activity, wvc);

			return wvc.getWebView();
		} catch (UnrecoverableKeyException error) {
			// Each checked failure becomes a CommException with this module and its own
			// WebViewErrorCode.
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION.getCode());
		} catch (KeyManagementException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION.getCode());
		} catch (KeyStoreException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_KEY_STORE_EXCEPTION.getCode());
		} catch (NoSuchAlgorithmException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION.getCode());
		} catch (IllegalArgumentException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION.getCode());
		} catch (ClassNotFoundException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION.getCode());
		} catch (IllegalAccessException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION.getCode());
		} catch (MalformedURLException error) {
			throw new CommException(moduleId, WebViewErrorCode.ERROR_INVALID_URL_FORMAT.getCode());
		}
	}

	public void closeWebView(final Activity activity) {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(226).newLine();
		synchronized (this) {
			// An activity with no controller needs no release; remove is still called and the
			// method returns.
			if (this.webViewMap.get(activity) == null) {
				this.webViewMap.remove(activity);
				return;
			}

			// The page is switched to about:blank before release, which stops the old content
			// before the controller is dropped.
			this.webViewMap.get(activity).getWebView().loadUrl("about:blank");
			this.webViewMap.get(activity).release();
			this.webViewMap.remove(activity);
		}
	}

	/**
	 * Close all web views opened by this SDK
	 */
	public void closeWebViews() {
		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(227).newLine();
		synchronized (this) {
			// Every live controller gets the same blank-and-release treatment as in closeWebView;
			// null values are skipped, then the whole map is cleared.
			for (WebViewController wvc : this.webViewMap.values()) {
				if (wvc != null) {
					wvc.getWebView().loadUrl("about:blank");
					wvc.release();
				}
			}
			this.webViewMap.clear();
		}
	}

	/**
	 * Clean up upon exit
	 */
	public void exit(final int exitCode) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(228).newLine();
			// Teardown order: receivers are unregistered and nb_14 is called, then both devices
			// are shut down. After that come channels, web views, cookies and the connection flag.
			ReceiverRegistry.INSTANCE.unregisterAll();
			this.nativeInterface.nb_14();

			this.midIdentityDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
			this.virtualDevice.shutdown(new CommKey(ExitReason.DO_EXIT));

			// The cast holds because getAstChannel is the only code shown that fills channelMap,
			// always with NativeHttpChannel objects.
			for (AstChannel obj : this.channelMap.values()) {
				((NativeHttpChannel) obj).disconnect();
			}
			this.channelMap.clear();

			closeWebViews();

			NativeHttpChannel.clearCookies();

			// The static firstAttempt flag is set back to true so that the next session begins
			// with it set.
			NativeSsmsConnection.firstAttempt = true;

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(229).newLine();
		}
	}

	public void enableCookieSharing(boolean enable) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(230).appendBoolean(enable).appendPlaceholder(231).newLine();
			// The setting is static on NativeHttpChannel, so it is not tied to this controller
			// instance.
			NativeHttpChannel.setCookiesEnabled(enable);
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(232).newLine();
		}
	}

	@Deprecated
	public void deactivate() {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(233).newLine();
			try {
				// The user removal is passed null, and a failure is only logged; no listener
				// callback is made.
				UserDataStore.getInstance().removeUser(null);
			} catch (CommException e) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(234).appendThrowable(e).newLine();
			}
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(235).newLine();
		}
	}

	/**
	 * delete a user access credentials
	 *
	 * @param userId
	 *            user name to be removed
	 */
	public void doDeactivate(final String userId) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(236).appendText(userId).appendPlaceholder(237).newLine();

			// This check uses the context's device type, not the mode, and refuses MIDENTITY with
			// INVALID_STATE and an empty user list.
			if (this.sdkConfig.getDeviceType() == AstDeviceType.MIDENTITY) {
				this.sdkListener.onDeactivateEnd(AstStatus.INVALID_STATE, new LinkedList<String>());
				this.sdkListener.onReport(AstDeviceType.MIDENTITY,
						SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			// parameter are out of bounds
			try {
				if (userId != null) {
					// The limit counts UTF-8 bytes, not characters. For example, 64 ASCII
					// characters pass, while 33 two-byte characters make 66 bytes and are
					// rejected. A null userId skips this check.
					if (userId.getBytes("UTF-8").length > 64) {
						this.sdkListener.onDeactivateEnd(AstStatus.INVALID_PARAMETER,
								UserDataStore.getInstance().listUsers());
						this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
								SdkApiErrorCode.DEACTIVATE_PARAMETER_USERID_IS_TOO_LONG.code);
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				this.sdkListener.onDeactivateEnd(AstStatus.INVALID_PARAMETER,
						UserDataStore.getInstance().listUsers());
				this.sdkListener.onReport(AstDeviceType.VIRTUALDEVICE,
						SdkApiErrorCode.UNSUPPORTED_STRING_ENCODING.code);
				return;
			}

			try {
				// Both outcomes report the user list as it stands after the attempt: OK on
				// success, and INVALID_USER_ID when removeUser throws.
				UserDataStore.getInstance().removeUser(userId);
				this.sdkListener.onDeactivateEnd(AstStatus.OK, UserDataStore.getInstance().listUsers());
			} catch (CommException error) {
				this.sdkListener
						.onDeactivateEnd(AstStatus.INVALID_USER_ID, UserDataStore.getInstance().listUsers());
			}
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(238).newLine();
		}
	}

	/**
	 * Returns the byte array from the application configuration file bound to
	 * the SDK.
	 *
	 * @return application configuration data, or null if it could not be read
	 */
	public byte[] getAppConfigParameterData() {
		byte[] rawAppConfig;
		try {
			// An IOException yields null plus a READ_APP_CONFIG_FAILED report, so callers must
			// handle null.
			rawAppConfig = ConfigStorage.INSTANCE.readAppConfig();
		} catch (IOException error) {
			rawAppConfig = null;
			reportError(SdkApiErrorCode.READ_APP_CONFIG_FAILED.code);
		}
		return rawAppConfig;
	}

	/**
	 * Sends a request to the MID to unblock the PIN.
	 */
	public void doPinUnblock(char[] unblockCode, char[] newPIN) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(239).newLine();
			SecureChars secureUnblockCode = new SecureChars(unblockCode);
			SecureChars secureNewPin = new SecureChars(newPIN);
			// Always goes to the MIDENTITY device, with no device-type or mode check.
			this.midIdentityDevice.unblockPin(secureUnblockCode, secureNewPin);
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(240).newLine();
		}
	}

	public void doPinUnblock(final String unblockCode, final String newPIN) {
		final char[] _unblockCode = toCharArray(unblockCode);
		final char[] _newPIN = toCharArray(newPIN);
		doPinUnblock(_unblockCode, _newPIN);
	}

	/**
	 * Sends a request to the MID to change the transport PIN.
	 */
	public void doTransportPin(char[] transportPin, char[] newPIN) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(241).newLine();
			SecureChars secureTransportPin = new SecureChars(transportPin);
			SecureChars secureNewPin = new SecureChars(newPIN);
			// Like doPinUnblock, this goes straight to the MIDENTITY device without a mode check.
			this.midIdentityDevice.changeTransportPin(secureTransportPin, secureNewPin);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(242).newLine();
		}
	}

	public void doTransportPin(final String transportPin, final String newPIN) {
		final char[] _transportPin = toCharArray(transportPin);
		final char[] _newPIN = toCharArray(newPIN);
		doTransportPin(_transportPin, _newPIN);
	}

	public void doSetPropertyRequest(final AstDeviceType deviceType) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(243).newLine();

			if (deviceType == null) {
				// The rejection path sends the begin callback with INVALID_DEVICE, matching the
				// success path, which only sends a request.
				this.sdkListener.onSetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				this.sdkListener.onSetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			device.sendSetPropertyRequest();

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(244).newLine();
		}
	}

	public void doSetProperty(final AstDeviceType deviceType, final String propertyName, final byte[] data,
			final AstPropertyType propertyType, final AstPropertyOwner propertyOwner, final int ttl,
			final int flags) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(245).newLine();

			if (deviceType == null) {
				// The set-property end callback uses -1 for both numeric fields on rejection,
				// where other end callbacks here use 0.
				this.sdkListener.onSetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, -1, -1);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				this.sdkListener.onSetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, -1, -1);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			// All property arguments, including ttl and flags, are forwarded unchecked;
			// validation, if any, is left to the device.
			device.setProperty(propertyName, data, propertyType, propertyOwner, ttl, flags);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(246).newLine();
		}
	}

	public void doGetProperty(final AstDeviceType deviceType, final String propertyName,
			final AstPropertyOwner propertyOwner) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(247).newLine();

			if (deviceType == null) {
				// Rejection sends null name and data with zero numbers through the get-property
				// end callback.
				this.sdkListener.onGetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				this.sdkListener.onGetPropertyEnd(deviceType, AstStatus.INVALID_DEVICE, null, null, 0, 0);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			device.getProperty(propertyName, propertyOwner);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(248).newLine();
		}
	}

	public void doGetPropertyRequest(final AstDeviceType deviceType) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(249).newLine();

			if (deviceType == null) {
				this.sdkListener.onGetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				return;
			}

			SdkApi device;
			if ((device = getDeviceModel(deviceType)) == null) {
				this.sdkListener.onGetPropertyBegin(deviceType, AstStatus.INVALID_DEVICE);
				sdkListener.onReport(deviceType, SdkApiErrorCode.DEVICE_TYPE_NOT_AVAILABLE.code);
				return;
			}

			// Only the request is sent here; results arrive later through the listener's property
			// callbacks.
			device.sendGetPropertyRequest();

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(250).newLine();
		}
	}

	public AstUpdate registerUpdate(final AstUpdateListener updateListener) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(251).newLine();

			// Each call builds a new UpdateController and hands the same instance to both devices,
			// whatever the mode.
			UpdateController updateController = new UpdateController(updateListener, this.sdkListener, this);
			this.virtualDevice.setCallback(updateController);
			this.midIdentityDevice.setCallback(updateController);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(252).newLine();

			return updateController;
		}
	}

	/**
	 * Creates and returns an AstChannel
	 *
	 * @return AstChannel of the current thread
	 */
	public AstChannel getAstChannel() {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(253).newLine();

			// In SOFTWARE or BOTH only the virtual device must be initialized, and in HARDWARE
			// only the MIDENTITY device. A null mode returns null, and any other mode goes
			// straight on to channel creation.
			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.SOFTWARE
					|| this.sdkConfig.getMode() == DeviceSession.ComponentScope.BOTH) {
				if (this.virtualDevice.state == CommandState.UNINITIALIZED) {
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(254).newLine();
					return null;
				}
			} else if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.HARDWARE) {
				if (this.midIdentityDevice.state == CommandState.UNINITIALIZED) {
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(255).newLine();
					return null;
				}
			} else if (this.sdkConfig.getMode() == null) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(256).newLine();
				return null;
			}

			// The thread id is the key, so each calling thread gets its own channel and gets the
			// same one back while it stays open.
			Long threadId = Thread.currentThread().getId();
			synchronized (channelMap) {
				if (this.channelMap.get(threadId) == null) {
					NativeHttpChannel newChannel = new NativeHttpChannel(this.channelMap);
					this.channelMap.put(threadId, newChannel);
				} else if (!((NativeHttpChannel) this.channelMap.get(threadId)).isOpen()) {
					this.channelMap.remove(threadId).closeConnection();
					NativeHttpChannel newChannel = new NativeHttpChannel(this.channelMap);
					this.channelMap.put(threadId, newChannel);
				}
			}

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(257).newLine();

			// The lookup is outside the channelMap block but still under lock, and the entry was
			// just ensured, so it returns the open channel.
			return this.channelMap.get(threadId);
		}
	}

	/**
	 * Starts the detection of available MID devices.
	 */
	public void doDetectHwDevices() {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(258).newLine();

			// In BOTH mode, hardware detection requires the virtual device state to report
			// isInProgress. Otherwise INVALID_STATE is returned with an empty list.
			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.BOTH
					&& !this.virtualDevice.state.isInProgress()) {
				this.sdkListener.onDetectHwDevicesEnd(AstStatus.INVALID_STATE, new LinkedList<String>());
				sdkListener.onReport(AstDeviceType.MIDENTITY,
						SdkApiErrorCode.DETECTHWDEVICE_VIRTUAL_DEVICE_NOT_LOGGED_IN.code);
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(259).newLine();
				return;
			}

			SdkApi device = this.midIdentityDevice;

			// The MIDENTITY device is initialized on demand, and the status of that initialize
			// call is ignored.
			if (device.state == CommandState.UNINITIALIZED) {
				device.initialize(this.sdkConfig);
			}

			try {
				device.dispatchToMidentity(new DetectHwDevicesCommand());
			} catch (CommException e) {
				// A dispatch failure is turned into an end action with INTERNAL_ERROR and an empty
				// list, plus a Report carrying the exception's code and detail.
				device.dispatch(new DetectHwDevicesEndAction(AstStatus.INTERNAL_ERROR, new LinkedList<>()));
				device.dispatch(new Report(e.code, e.detail));
			}

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(260).newLine();
		}
	}

	/**
	 * Connects to the MID device with the given id.
	 *
	 * @param deviceId
	 *            the id of the mid device
	 */
	public void doConnectHwDevice(final String deviceId) {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(261).appendText(deviceId).appendPlaceholder(262).newLine();

			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.BOTH
					&& !this.virtualDevice.state.isInProgress()) {
				this.sdkListener.onConnectHwDeviceEnd(AstStatus.INVALID_STATE);
				sdkListener.onReport(AstDeviceType.MIDENTITY,
						SdkApiErrorCode.CONNECTHWDEVICE_VIRTUAL_DEVICE_NOT_LOGGED_IN.code);
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(263).newLine();
				return;
			}

			SdkApi device = this.midIdentityDevice;

			if (device.state == CommandState.UNINITIALIZED) {
				// Same on-demand initialization as in hardware detection, done before the connect
				// command is dispatched.
				device.initialize(this.sdkConfig);
			}

			try {
				device.dispatchToMidentity(new ConnectHwDeviceCommand(deviceId));
			} catch (CommException e) {
				// On failure the listener still receives a connect end, with INTERNAL_ERROR,
				// followed by the report.
				device.dispatch(new ConnectHwEndAction(AstStatus.INTERNAL_ERROR));
				device.dispatch(new Report(e.code, e.detail));
			}

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(264).newLine();
		}
	}

	/**
	 * Disconnects from the MID device.
	 */
	public void doDisconnectHwDevice() {
		synchronized (lock) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(265).newLine();

			// In SOFTWARE mode there is no hardware device, so the call is refused with
			// INVALID_DEVICE.
			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.SOFTWARE) {
				this.sdkListener.onDisconnectHwDeviceEnd(AstStatus.INVALID_DEVICE);
				sdkListener.onReport(AstDeviceType.MIDENTITY, SdkApiErrorCode.INVALID_DEVICE_TYPE.code);
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(266).newLine();
				return;
			}

			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.HARDWARE) {
				// always clear the cookies for hardware communication.
				NativeHttpChannel.clearCookies();
			}

			// The shutdown runs on the calling thread, and OK is reported afterwards regardless of
			// how the shutdown went.
			this.midIdentityDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
			this.sdkListener.onDisconnectHwDeviceEnd(AstStatus.OK);

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(267).newLine();
		}
	}

	@Override
	public final void onDeviceAlert(final AstDeviceType deviceType, final int subSystem, final int errorCode) {
		// getDeviceModel returns null when the type does not fit the mode, and then no shutdown
		// thread is started.
		final SdkApi device = getDeviceModel(deviceType);
		if (device != null) {
			// The shutdown runs on its own thread, so the alert callback returns without waiting
			// for it.
			new ShutdownThread(device, new CommKey(ExitReason.ALERT, subSystem, errorCode)).start();
		}

		// In BOTH mode, an alert from the virtual device also shuts the MID device down, on the
		// calling thread.
		if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.BOTH && deviceType == AstDeviceType.VIRTUALDEVICE) {
			this.midIdentityDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
		}
	}

	@Override
	public final void onServerConnectionChanged(final AstDeviceType deviceType, final AstConnectionState connectionState) {
		// Only a DISCONNECTED state leads to any action; other states are ignored.
		if (connectionState == AstConnectionState.DISCONNECTED) {
			final SdkApi device = getDeviceModel(deviceType);
			if (device != null) {
				new ShutdownThread(device, new CommKey(ExitReason.DO_EXIT)).start();
			}

			if (deviceType == AstDeviceType.VIRTUALDEVICE) {
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(269).newLine();
				// A lost server connection on the virtual device also shuts the MIDENTITY device
				// down synchronously, in every mode.
				this.midIdentityDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
			}
		}
	}

	@Override
	public final void onDeviceConnectionChanged(final AstDeviceType deviceType, AstConnectionState connectionState) {
		SdkApi device;
		// Only a disconnect of a device that is valid for the current mode continues past this
		// point.
		if (connectionState != AstConnectionState.DISCONNECTED || (device = getDeviceModel(deviceType)) == null) {
			return;
		}

		// Only a MIDENTITY disconnect in BOTH mode triggers a shutdown; in HARDWARE mode a
		// disconnect is ignored here.
		if (deviceType == AstDeviceType.MIDENTITY && this.sdkConfig.getMode() == DeviceSession.ComponentScope.BOTH) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(270).newLine();
			new ShutdownThread(device, new CommKey(ExitReason.DO_EXIT)).start();
		}
	}

	/**
	 * Unlike getDeviceModel, this ignores the mode and falls back to the virtual device for any type
	 * that is not MIDENTITY, including null.
	 */
	public final SdkApi getDevice(final AstDeviceType deviceType) {
		if (deviceType == AstDeviceType.MIDENTITY) {
			return this.midIdentityDevice;
		}
		return this.virtualDevice;
	}

	/**
	 * Carries one device and one shutdown key so that a shutdown can run off the callback thread.
	 */
	final class ShutdownThread extends Thread {
		private final CommKey command;
		private final SdkApi device;

		public ShutdownThread(final SdkApi device, final CommKey command) {
			this.command = command;
			this.device = device;
		}

		@Override
		public final void run() {
			// The thread is renamed so its work is recognizable in thread dumps and log lines.
			Thread.currentThread().setName("InternalShutdownThread");
			NativeLogger.LOG.appendWithThread(SdkController.logTag).appendPlaceholder(268).newLine();
			this.device.shutdown(this.command);
		}
	}

	public SdkApi getDeviceModel(AstDeviceType deviceType) {
		// Resolution: MIDENTITY gives null in SOFTWARE mode, and VIRTUALDEVICE gives null in
		// HARDWARE mode. BOTH or a null mode allows either type. Any other type, or null, always
		// gives null.
		if (deviceType == AstDeviceType.MIDENTITY) {
			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.SOFTWARE) {
				return null;
			}
			return this.midIdentityDevice;
		} else if (deviceType == AstDeviceType.VIRTUALDEVICE) {
			if (this.sdkConfig.getMode() == DeviceSession.ComponentScope.HARDWARE) {
				return null;
			}
			return this.virtualDevice;
		}

		return null;
	}

	/**
	 * @return whether the screen of this device matches the allowed host devices
	 */
	private boolean isScreenAllowed() {
		boolean isScreenAllowed = true;

		Configuration config = ContextHolder.INSTANCE.getContext().getResources().getConfiguration();
		// The separator position is found before the format check. For ".*" it is -1, but that
		// branch never uses it.
		int separatorIndex = this.sdkConfig.getAllowedHostDevices().indexOf(';');
		boolean equalsOrGreaterCheck = false;
		// The string must match whole: either the literal ".*", or a size rule and a three-digit
		// dp rule separated by ';'. For example ">=normal;>=600" matches, while ">=normal;>=60"
		// fails and refuses the screen.
		String regex = "^(\\.\\*|[<>][=](small|normal|large|xlarge)[;][<>][=][0-9]{3})";

		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(271).newLine();
		if (!this.sdkConfig.getAllowedHostDevices().matches(regex)) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(272).appendText(this.sdkConfig.getAllowedHostDevices()).newLine();
			isScreenAllowed = false;
		}

		else if (this.sdkConfig.getAllowedHostDevices().equals(".*")) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(273).newLine();
			isScreenAllowed = true;
		}

		else {
			String sizeRule;
			// Newer API levels use the dp half after ';', and older ones use the size-class half
			// before it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// For ">=normal;>=600" this gives ";>=600", so the leftover ';' is removed by the
				// replaceAll below.
				sizeRule = this.sdkConfig.getAllowedHostDevices().substring(separatorIndex).trim();
			} else {
				sizeRule = this.sdkConfig.getAllowedHostDevices().substring(0, separatorIndex).trim();
			}

			// ">=" means the device must be at least the configured size; otherwise, with "<=", at
			// most.
			if (sizeRule.contains(">=")) {
				equalsOrGreaterCheck = true; // check for larger screen
			}
			sizeRule = sizeRule.replaceAll("[><=;]", "");

			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(274).appendText(sizeRule).appendPlaceholder(275).appendInt(Build.VERSION.SDK_INT).newLine();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int deviceScreenSize = 0;
				// The regex guarantees exactly three digits here, so the parse cannot fail.
				int configScreenSize = Integer.valueOf(sizeRule);

				try {
					// The field is read by reflection. Any failure is reported as a config access
					// error and refuses the screen.
					deviceScreenSize = config.getClass().getDeclaredField("smallestScreenWidthDp").getInt(config);
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(276).appendInt(deviceScreenSize).newLine();
					// Example: with a smallest width of 411 dp and a rule of ">=600", 411 >= 600
					// is false, so the screen is refused. With "<=600" it would be allowed.
					if ((deviceScreenSize <= configScreenSize && !equalsOrGreaterCheck)
							|| (deviceScreenSize >= configScreenSize && equalsOrGreaterCheck)) {
						NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(277).newLine();
						isScreenAllowed = true;
					} else {
						isScreenAllowed = false;
						NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(281).newLine();
					}
				} catch (Exception e) {
					reportError(SdkApiErrorCode.ERROR_ALLOWED_HOST_DEVICES_ACCESSING_DEVICE_CONFIG.code);
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(278).newLine();
					isScreenAllowed = false;
				}
			} else {
				int deviceScreenSize = 0;
				int configScreenSize = 0;
				if (sizeRule.equals("small")) {
					configScreenSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
				} else if (sizeRule.equals("normal")) {
					configScreenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
				} else if (sizeRule.equals("large")) {
					configScreenSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
				} else if (sizeRule.equals("xlarge")) {
					configScreenSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
				}

				// The mask keeps only the size class bits, whose values rise from small to xlarge,
				// so the numeric comparison below orders them correctly.
				deviceScreenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(279).appendInt(deviceScreenSize).newLine();

				if ((deviceScreenSize <= configScreenSize && !equalsOrGreaterCheck)
						|| (deviceScreenSize >= configScreenSize && equalsOrGreaterCheck)) {
					isScreenAllowed = true;
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(280).newLine();
				} else {
					isScreenAllowed = false;
					NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(281).newLine();
				}

			}
		}

		return isScreenAllowed;
	}

	private static char[] toCharArray(final String s) {
		// Null maps to null so the array overloads receive the same null that the caller passed.
		if (s == null) {
			return null;
		}
		return s.toCharArray();
	}

	public InputStream getHardenedDownload(URL url) {
		// A null URL is reported as PARAM_URL_IS_NULL and returns null before any whitelist
		// lookup.
		if (url == null || url.toExternalForm() == null) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(282).newLine();
			sdkListener.onReport(defaultDeviceType, SdkApiErrorCode.PARAM_URL_IS_NULL.code);
			return null;
		}

		NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(283).appendText(url.toExternalForm()).appendPlaceholder(284).newLine();

		try {
			@SuppressWarnings("unchecked")
			List<String> whitelist = (List<String>) sdkListener.getAppConfigParameter(AstConfigParameter.WHITELIST);
			SecureDownloader downloader = new SecureDownloader(whitelist);
			// The stream comes from a downloader bound to the app's whitelist; every failure path
			// below ends by returning null.
			return downloader.openStream(url);
		} catch (CommException e) {
			// A blocked URL is told to the app through onUrlBlocked; any other CommException
			// becomes an alert with its code and detail.
			if (e.detail == WebViewErrorCode.DOWNLOADER_URL_BLOCKED.getCode()) {
				sdkListener.onUrlBlocked(url.toExternalForm());
			} else {
				sdkListener.onAlert(defaultDeviceType, e.code, e.detail);
			}
		} catch (ClassCastException e) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(285).appendThrowable(e).newLine();
			sdkListener.onReport(defaultDeviceType, SdkApiErrorCode.PARAM_INVALID_WHITELIST_TYPE.code);
		} catch (Throwable t) {
			NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(286).appendThrowable(t).newLine();
			sdkListener.onAlert(defaultDeviceType, ComponentId.WEBVIEW_MODEL.getCode(),
					WebViewErrorCode.DOWNLOADER_UNRECOVERABLE_KEY_EXCEPTION.getCode());
		}
		return null;
	}

	public final class VerifierThread extends Thread {
		private SdkController owner;
		/**
		 * Holds the result of verifyLibrary and stays false until the check completes.
		 */
		public boolean verified;

		public VerifierThread() {
			this.verified = false;
			this.owner = SdkController.this;
		}

		@Override
		public final void run() {
			try {
				// The RSA public key is built from the embedded X.509 key bytes through the Bouncy
				// Castle provider.
				X509EncodedKeySpec spec = new X509EncodedKeySpec(CertificateUtils.publicKeyBytes);
				PublicKey publicKey = KeyFactory.getInstance("RSA", new BouncyCastleProvider())
						.generatePublic(spec);

				// The library path is chosen by CPU type: x86 or armeabi.
				if (CommonUtils.isX86Cpu())
					this.verified = CertificateUtils.verifyLibrary("lib/x86/libnb.so", publicKey);
				else
					this.verified = CertificateUtils.verifyLibrary("lib/armeabi/libnb.so", publicKey);
			} catch (Throwable t) {
				// An exception during verification raises a signature alert and shuts both devices
				// down; a plain false result is only stored in verified.
				NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(185).appendThrowable(t).newLine();

				owner.sdkListener.onAlert(defaultDeviceType, moduleId.getCode(),
						SdkApiErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.getCode());
				owner.midIdentityDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
				owner.virtualDevice.shutdown(new CommKey(ExitReason.DO_EXIT));
			}
		}
	}
}
