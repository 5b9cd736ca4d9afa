/*
 * Implements AstUpdate by keeping the latest update information in two slots, one for the virtual
 * device and one for every other device type. setUpdateInfo fills a slot and announces it.
 * doStartUpdate and doOpenInfoUrl read the slot and check the URL, refuse while the device
 * session's lock is held, shut the device model down with the DO_UPDATE exit reason, then open the
 * URL through an Android VIEW intent. Results go to the update listener, with failures also
 * reported to the SDK listener, and each outcome is logged through NativeLogger.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.sdk.comm.CommKey;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;

import java.net.MalformedURLException;
import java.net.URL;

public final class UpdateController implements AstUpdate
{
	/**
	 * Both slots stay null until setUpdateInfo fills them; until then, both URL actions answer
	 * INVALID_STATE with the no-update code.
	 */
	private UpdateInfo deviceInfo;
	private UpdateInfo virtualDeviceInfo;
	private final AstUpdateListener updateListener;
	private final AstSdkListener sdkListener;
	/**
	 * Supplies the device model for a type; its session lock and its shutdown gate both URL
	 * actions.
	 */
	private DeviceEventListener deviceManager;

	public UpdateController( AstUpdateListener updateListener, AstSdkListener sdkListener, DeviceEventListener deviceManager )
	{
		super();
		this.updateListener = updateListener;
		this.sdkListener = sdkListener;
		this.deviceManager = deviceManager;
	}

	/**
	 * Each failure ends with exactly one onUpdateBegin plus a report and returns. The checks run
	 * in order: device, info, download URL, market scheme, lock, submit, launch.
	 */
	public final void doStartUpdate( AstDeviceType deviceType )
	{
		NativeLogger.LOG.appendWithThread("API").appendPlaceholder(344).appendEnum(deviceType).appendPlaceholder(345).newLine();
		
		// invalid device?
		if (deviceType == null)
		{
			this.updateListener.onUpdateBegin( deviceType, AstUpdateStatus.INVALID_DEVICE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(346).appendEnum(AstUpdateStatus.INVALID_DEVICE).appendPlaceholder(347).newLine();
			return;
		}

		// any update available at all?
		final UpdateInfo info = deviceType == AstDeviceType.VIRTUALDEVICE ? this.virtualDeviceInfo : this.deviceInfo;
		// Any type other than VIRTUALDEVICE reads the shared deviceInfo slot.
		if ( info == null )
		{
			// no update available
			this.updateListener.onUpdateBegin( deviceType, AstUpdateStatus.INVALID_STATE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(348).appendEnum(AstUpdateStatus.INVALID_STATE).appendPlaceholder(349).newLine();
			return;
		}

		// update url available?
		if ( info.downloadUrl == null )
		{
			// no update available
			this.updateListener.onUpdateBegin( deviceType, AstUpdateStatus.INVALID_STATE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(350).appendEnum(AstUpdateStatus.INVALID_STATE).appendPlaceholder(351).newLine();
			return;
		}

		// market url valid?
		if (!info.downloadUrl.startsWith("market://"))
		{
			// invalid update url
			this.updateListener.onUpdateBegin(deviceType, AstUpdateStatus.INVALID_PARAMETER);
			this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_UPDATE_URL_NOT_VALID.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(352).appendEnum(AstUpdateStatus.INVALID_PARAMETER).appendPlaceholder(353).newLine();
			return;
		}

		// available device?
		if (this.deviceManager.getDeviceModel(deviceType).session.getLock().isLocked())
		{
			// device busy
			this.updateListener.onUpdateBegin(deviceType, AstUpdateStatus.CANCELLED);
			this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_TRANSACTION_OR_MESSAGE_RUNNING.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(354).appendEnum(AstUpdateStatus.CANCELLED).appendPlaceholder(355).newLine();
			return;
		}
		// The lock check comes first, so a busy device is not shut down. A false result from
		// shutdown ends the call as CANCELLED. After a true result, no reconnect is attempted
		// here, even if opening the URL then fails.
		if (!this.deviceManager.getDeviceModel(deviceType).shutdown(new CommKey(ExitReason.DO_UPDATE)))
		{
				// submit failed
				this.updateListener.onUpdateBegin(deviceType, AstUpdateStatus.CANCELLED);
				this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_DEVICE_DISCONNECT_FAILED.getCode() );
				NativeLogger.LOG.appendWithThread("API").appendPlaceholder(356).appendEnum(AstUpdateStatus.CANCELLED).appendPlaceholder(357).newLine();
				return;
		}

		// open the market url
		if (!openUrlInBrowser( info.downloadUrl ) )
		{
			// no marketplace available
			this.updateListener.onUpdateBegin(deviceType, AstUpdateStatus.INVALID_UPDATER);
			this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_NO_MARKETPLACE.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(358).appendEnum(AstUpdateStatus.INVALID_UPDATER).appendPlaceholder(359).newLine();
			return;
		}

		// update started
		this.updateListener.onUpdateBegin(deviceType, AstUpdateStatus.OK);
		NativeLogger.LOG.appendWithThread("API").appendPlaceholder(360).newLine();
	}

	public final void doOpenInfoUrl(final AstDeviceType deviceType)
	{
		NativeLogger.LOG.appendWithThread("API").appendPlaceholder(361).newLine();
		
		// invalid device?
		if (deviceType == null)
		{
			this.updateListener.onOpenInfoUrlEnd( deviceType, AstUpdateStatus.INVALID_DEVICE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.INVALID_DEVICE_TYPE.code );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(362).appendEnum(AstUpdateStatus.INVALID_DEVICE).appendPlaceholder(363).newLine();
			return;
		}

		// any update available at all?
		final UpdateInfo info = deviceType == AstDeviceType.VIRTUALDEVICE ? this.virtualDeviceInfo : this.deviceInfo;
		if ( info == null )
		{
			// no update available
			this.updateListener.onOpenInfoUrlEnd( deviceType, AstUpdateStatus.INVALID_STATE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(364).appendEnum(AstUpdateStatus.INVALID_STATE).appendPlaceholder(365).newLine();
			return;
		}

		// url available
		if ( info.infoUrl == null )
		{
			// no info url available
			this.updateListener.onOpenInfoUrlEnd( deviceType, AstUpdateStatus.INVALID_STATE );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_INFO_URL_AVAILABLE.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(366).appendEnum(AstUpdateStatus.INVALID_STATE).appendPlaceholder(367).newLine();
			return;
		}

		// url valid?
		try
		{
			// The URL is built only for its exception. A MalformedURLException, for example from a
			// missing or unknown protocol, maps to INVALID_PARAMETER.
			new URL(info.infoUrl);
		}
		catch (MalformedURLException e)
		{
			// invalid info url
			this.updateListener.onOpenInfoUrlEnd( deviceType, AstUpdateStatus.INVALID_PARAMETER );
			this.sdkListener.onReport( deviceType, SdkApiErrorCode.ERROR_UPDATE_INFO_URL_NOT_VALID.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(368).appendEnum(AstUpdateStatus.INVALID_PARAMETER).appendPlaceholder(369).newLine();
			return;
		}
		
		// available device?
		if (this.deviceManager.getDeviceModel(deviceType).session.getLock().isLocked())
		{
			// device busy
			this.updateListener.onOpenInfoUrlEnd(deviceType, AstUpdateStatus.CANCELLED);
			this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_TRANSACTION_OR_MESSAGE_RUNNING.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(370).appendEnum(AstUpdateStatus.CANCELLED).appendPlaceholder(371).newLine();
			return;
		}
		// Even though only a web page is opened, the device must be idle and is shut down with
		// DO_UPDATE before the browser starts.
		if (!this.deviceManager.getDeviceModel(deviceType).shutdown(new CommKey(ExitReason.DO_UPDATE)))
		{
				// submit failed
				this.updateListener.onOpenInfoUrlEnd(deviceType, AstUpdateStatus.CANCELLED);
				this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_DEVICE_DISCONNECT_FAILED.getCode() );
				NativeLogger.LOG.appendWithThread("API").appendPlaceholder(372).appendEnum(AstUpdateStatus.CANCELLED).appendPlaceholder(373).newLine();
				return;
		}

		// open in browser
		if (!openUrlInBrowser( info.infoUrl ))
		{
			// no browser available
			this.updateListener.onOpenInfoUrlEnd(deviceType, AstUpdateStatus.INVALID_UPDATER);
			// A missing browser reports ERROR_UPDATE_NO_BROWSER; the download path reports
			// NO_MARKETPLACE. Both use INVALID_UPDATER.
			this.sdkListener.onReport(deviceType, SdkApiErrorCode.ERROR_UPDATE_NO_BROWSER.getCode() );
			NativeLogger.LOG.appendWithThread("API").appendPlaceholder(374).appendEnum(AstUpdateStatus.INVALID_UPDATER).appendPlaceholder(375).newLine();
			return;
		}
		
		// url opened in browser
		this.updateListener.onOpenInfoUrlEnd(deviceType, AstUpdateStatus.OK);
		NativeLogger.LOG.appendWithThread("API").appendPlaceholder(376).newLine();
	}

	/**
	 * info must not be null, since info.downloadUrl is read for logging. Any non-virtual type,
	 * including null, stores into the device slot. A null expiresIn is reported as 0.
	 */
	public final void setUpdateInfo( final AstDeviceType deviceType, final UpdateInfo info )
	{
		NativeLogger.LOG.appendWithThread("API").appendPlaceholder(377).appendEnum(deviceType).appendPlaceholder(378).appendText(info.downloadUrl).appendPlaceholder(379).newLine();
		
		// Replaces any earlier info for the chosen slot only. A VIRTUALDEVICE call leaves
		// deviceInfo untouched, and the listener is told on every call.
		if ( deviceType == AstDeviceType.VIRTUALDEVICE )
		{
			this.virtualDeviceInfo = info;
		}
		else
		{
			this.deviceInfo = info;
		}
		this.updateListener.onUpdateInformationAvailable( deviceType, info.status, info.downloadUrl, info.infoUrl, info.updateType, ( info.expiresIn == null ? 0 : info.expiresIn ) );
	}

	/**
	 * Returns true once an activity has been started for the URL, and false when none can be
	 * found.
	 */
	private static boolean openUrlInBrowser( String url )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW );
		// startActivity from a non-Activity context, such as the one ContextHolder may hold,
		// requires a new task.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setData( Uri.parse( url ) );
		// A null result means no installed app handles this URI. The catch below also covers a
		// handler that disappears between resolution and launch.
		if ( intent.resolveActivity( ContextHolder.INSTANCE.getContext().getPackageManager() ) == null )
		{
			return false;
		}
		try
		{
			ContextHolder.INSTANCE.getContext().startActivity( intent );
		}
		catch ( ActivityNotFoundException e )
		{
			return false;
		}
		return true;
	}
}
