/*
 * Builds capability request payloads for two kinds, AST and AST_DEVICE, and checks whether a
 * device response agrees on a supported code. Each supported code is encoded together with the
 * kind's code as a 4-byte pair. A response is parsed into a capability map, and
 * TlvParser.Tlv.findHighestCommon picks the agreed code from the supported list. Each kind
 * currently supports only code 5.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ResponseValidator {

    private static final List<Integer> astDeviceCodes = Arrays.asList(5);
    private static final List<Integer> astCodes = Arrays.asList(5);

    /**
     * Reserves 4 bytes per code and advances 4 bytes per pair, so each encoded pair must fit in 4
     * bytes. One code gives a 4-byte payload.
     */
    private static byte[] buildPayload(AstKind kind, List<Integer> codes) {
        byte[] out = new byte[4 * codes.size()];
        int i = 0;

        for (Integer code : codes) {
            byte[] pair = TlvParser.Tlv.encodePair(kind.getCode(), code);
            System.arraycopy(pair, 0, out, i, pair.length);
            i += 4;
        }
        return out;
    }


    /**
     * A ProtocolException or IllegalArgumentException while parsing or matching yields -2. That
     * value is in neither code list, so isAstValid and isAstDeviceValid then return false.
     */
    private static int checkResponse(AstKind kind, byte[] response, List<Integer> codes) {
        try {
            Map<Integer, List<Integer>> tlvs = TlvParser.Tlv.parseCapabilities(response);
            return TlvParser.Tlv.findHighestCommon(kind.getCode(), codes, tlvs);

        } catch (MessageCodec.ProtocolException e) {
            return -2;
        } catch (IllegalArgumentException e) {
            return -2;
        }
    }

    /* ===================== AST ===================== */

    public static byte[] buildAstPayload() {
        return buildPayload(AstKind.AST, astCodes);
    }

    public static boolean isAstValid(byte[] response) {

        final int agreed = checkResponse(AstKind.AST, response, astCodes);
        return astCodes.contains(agreed);
    }


    /* ===================== AST DEVICE ===================== */

    public static byte[] buildAstDevicePayload() {
        return buildPayload(AstKind.AST_DEVICE, astDeviceCodes);
    }

    public static boolean isAstDeviceValid(byte[] response) {

        final int agreed = checkResponse(AstKind.AST_DEVICE, response, astDeviceCodes);

        return astDeviceCodes.contains(agreed);
    }
}
