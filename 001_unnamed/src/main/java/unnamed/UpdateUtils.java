package unnamed;

import com.selrira.midapp.ast.api.enums.AstUpdateType;
import com.selrira.midapp.ast.sdk.comm.DeviceSession;

/**
 * Helpers for update type mapping and update connections.
 */
public final class UpdateUtils {


    /**
     * Translates a target type code into the matching update type.
     * @param targetTypeCode the target type code
     * @return the update type, or null if the target type has none
     */
    public static AstUpdateType toUpdateType(int targetTypeCode) {

        // fromCode must not return null, because switching on a null enum throws.
        switch (TargetType.fromCode(targetTypeCode)) {
        case APP:
            return AstUpdateType.CLIENT;

        case FIRMWARE:
            return AstUpdateType.FIRMWARE;

        default:
            return null;
        }
    }

    /**
     * Only wraps the constructor, so callers get a fresh connection each time.
     */
    public static NativeSsmsConnection createConnection(final DeviceSession session, final SecureChannel parent, ComponentType componentType) {

        return new NativeSsmsConnection(session, parent, componentType);
    }

}
