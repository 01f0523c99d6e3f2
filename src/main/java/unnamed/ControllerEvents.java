package unnamed;

import java.util.Vector;

/**
 * Events a controller-driven task reports back: an error, a transition with the controller
 * involved, a return to idle, a block of received bytes and a listing of items (type 3 is a
 * root listing).
 */
public interface ControllerEvents {
    void onError(Exception error);

    void onTransition(int event, ChatController source);

    void onIdle();

    void onData(byte[] data);

    void onRequest(int type, Vector items);
}
