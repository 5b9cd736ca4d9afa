/*
 * Adds to TaskReceiver the callbacks for incoming raw message bytes and for disconnection.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.TaskReceiver;

public interface MessageHandler extends TaskReceiver {

    void handleMessage(byte[] message) throws CommException;

    void onDisconnect();

}
