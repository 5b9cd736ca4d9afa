package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.StateListener;

/**
 * Receives raw inbound messages and disconnect notices.
 */
public interface MessageHandler extends StateListener {

    void handleMessage(byte[] message) throws CommException;

    void onDisconnect();

}
