package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;

/**
 * Callbacks for device alerts, server and device connection changes, plus lookup of the api model
 * for each device type.
 */
public interface DeviceEventListener {

	public void onDeviceAlert (AstDeviceType deviceType, int subSystem, int errorCode);

	public void onServerConnectionChanged (AstDeviceType deviceType, AstConnectionState state);

	public void onDeviceConnectionChanged (AstDeviceType deviceType, AstConnectionState state);

	public SdkApi getDeviceModel (AstDeviceType deviceType);
}
