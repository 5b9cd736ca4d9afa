/*
 * Reads configuration and certificate files from the app's Android assets, each as one whole byte
 * array, through a single enum instance. Each read method prefixes a fixed file name with the base
 * path last given to setBasePath. Call setBasePath first if reads should come from an asset
 * subdirectory rather than the assets root.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.ContextHolder;

import java.io.IOException;
import java.io.InputStream;

public enum ConfigStorage {

    INSTANCE;

    /**
     * Always either empty or ending in "/", so it can be put directly in front of a file name.
     */
    private String basePath = "";

    private ConfigStorage() {
    }

    public final byte[] readSdkConfig() throws IOException {
        return readAsset(this.basePath + "sdk_config.xml");
    }


    public final byte[] readAppConfig() throws IOException {
        return readAsset(this.basePath + "app_config.xml");
    }


    public final byte[] readTrustedCerts() throws IOException {
        return readAsset(this.basePath + "trusted_certs.pem");
    }


    /**
     * The buffer is sized from available() and filled by a single read call. If fewer bytes
     * arrive, the count is logged and the full-size buffer is still returned.
     */
    private static byte[] readAsset(String path) throws IOException {
        final InputStream input = ContextHolder.INSTANCE.getContext().getResources().getAssets().open(path);
        final byte[] bytes = new byte[input.available()];
        final int read = input.read(bytes);

        if (read != bytes.length) {
            NativeLogger.LOG.appendWithThread("ConfigStorage").appendPlaceholder(681).appendInt(read).newLine();
        }
        input.close();
        return bytes;
    }


    /**
     * Example: "cfg" is stored as "cfg/", so readSdkConfig opens "cfg/sdk_config.xml". Null or ""
     * clears the prefix.
     */
    public final void setBasePath(String basePath) {

        if (basePath == null || basePath.length() == 0) {
            this.basePath = "";
        } else {
            this.basePath = basePath + "/";
        }
        NativeLogger.LOG.appendWithThread("ConfigStorage").appendPlaceholder(682).appendText(basePath).appendPlaceholder(683)
            .newLine();
    }


    public static ConfigStorage getInstance() {
        return INSTANCE;
    }
}
