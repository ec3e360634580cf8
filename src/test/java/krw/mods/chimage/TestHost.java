package krw.mods.chimage;

import chimagehost.ChimageHost;

/**
 * The one game every test shares, as the mod's state is static: started once, with the local
 * player an operator, in the tests' working directory (target/).
 */
public final class TestHost {
    private static ChimageHost host;

    private TestHost() {
    }

    /**
     * Synchronized so two test threads never start a second game.
     */
    public static synchronized ChimageHost get() {
        if (host == null) host = ChimageHost.start("Tester", 4);
        return host;
    }

    /** Types a chat line and returns what the chat showed for it. */
    public static String chat(String line) {
        ChimageHost h = get();
        // Discards the lines already shown, so the result holds only this line's reply. Drain lets
        // the command run first.
        h.newChatLines();
        h.chat(line);
        h.drain();
        return String.join("\n", h.newChatLines());
    }
}
