// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.network;

import immersive_paintings.cobalt.network.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** No server is rebuilt: every message sent is kept here, in send order, for tests to read. */
public class LazyNetworkManager {
    public static final List<Message> SENT = new CopyOnWriteArrayList<>();

    public static void sendToServer(Message message) {
        SENT.add(message);
    }
}
