/*
 * Names two HID message kinds; copyValues returns a cloned array.
 */
package unnamed;

public enum HidMessageType {

	HID_MESSAGE_TYPE_VENDOR_REQUEST, 
	HID_MESSAGE_TYPE_ASM;

	 public static HidMessageType[] copyValues() {
		 return HidMessageType.values().clone();
	 }
}
