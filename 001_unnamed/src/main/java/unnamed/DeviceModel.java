/*
 * Device models with stored codes 0x00 to 0x03. Because the code is stored, reordering the
 * constants does not change getCode.
 */
package unnamed;

public enum DeviceModel {

    MIDENTITY_MINI(0x00), MIDENTITY_AIR(0x01), MIDENTITY_AIR_PLUS(0x02), VIRTUAL_DEVICE(
            0x03);

    private int code;

    private DeviceModel(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
