/*
 * Checks that starting the shared test game writes the client, server and access config files
 * under config/ and registers a chimage command whose version reply names the mod version, game
 * and loader.
 */
package krw.mods.chimage;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startCreatesConfigsAndRegistersTheCommand() {
        chimagehost.ChimageHost host = TestHost.get();
        assertTrue(new File("config/chimage-client.json").isFile());
        assertTrue(new File("config/chimage-server.json").isFile());
        assertTrue(new File("config/chimage-access.json").isFile());
        // The command tree's root must hold a child named chimage.
        assertNotNull(host.server.m_129892_().m_82094_().getRoot().getChild("chimage"));
        String reply = TestHost.chat("/chimage version");
        assertTrue(reply.contains("Chimage Version: 1.0.0 | Game: 1.20.1 | Loader: Forge"), reply);
    }
}
