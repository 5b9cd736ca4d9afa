/*
 * Gives each component a fixed integer code that getCode returns. There is no lookup from a code
 * back to a constant, so decoding one needs a scan of values().
 */
package unnamed;

public enum ComponentId {
	/**
	 * General components fill 0x00 to 0x16 without gaps. Later blocks start at 0x64 (100), 0xc8
	 * (200), 0x12c (300) and 0x190 (400). Inside the 0x64 block, 0x66 and 0x67 have no constant.
	 */
	APP(0x00), SSMS_CLIENT_COMMUNICATOR(0x01), CLIENT_LOGIC(0x02), SDK(0x03), VIRTUAL_DEVICE(
			0x04), HARDWARE_DEVICE(0x05), SSMS_NATIVE_CLIENT_COMMUNICATOR(
			0x06), HTTP_STATUS_CODE(0x07), NATIVE_NB1(0x08), NATIVE_NB2(0x09), NATIVE_NB3(
			0x0a), NATIVE_NB4(0x0b), NATIVE_NB5(0x0c), ROUTER(0x0d), NATIVE_HTTP_STATUS_CODE(
			0x0e), APP_SDK_MODEL(0x0f), CLIENT_MODEL(0x10), NATIVE_SSMS_MODEL(
			0x11), HTTP_SSMS_MODEL(0x12), SDK_API_MODEL(0x13), WEBVIEW_MODEL(
			0x14), BID_REQUESTER(0x15), NATIVE_NB11(0x16), /*
															 * Platform specific
															 * components
															 */
	IOS_SSMS_CLIENT_COMMUNICATOR(0x64), IOS_CLIENT_LOGIC(0x65), IOS_VIRTUAL_DEVICE(
			0x68), IOS_DEVICE_COMMUICATOR(0x69), PC_SSMS_CLIENT_COMMUNICATOR(
			0xc8), PC_CLIENT_LOGIC(0xc9), PC_VIRUTAL_DEVICE(0xcc), PC_DEVICE_COMMUNICATOR(
			0xcd),
	MIMOSE_PROTOCOL(0x12c), /* Hardware Specifc */
	/**
	 * 0x190 to 0x195 form a contiguous block.
	 */
	HARDWARE_DEVICE_GENERAL(0x190), HARDWARE_DEVICE_MIMOSE(0x191), HARDWARE_DEVICE_VENDOR_REQUESTS(
			0x192), HARDWARE_DEVICE_KOSEP(0x193), HARDWARE_DEVICE_DATASAFE(
			0x194), HARDWARE_DEVICE_CVCERTIFICATE(0x195);

	/**
	 * Every code is distinct, so each code maps to exactly one constant.
	 */
	private int code;

	private ComponentId(int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
