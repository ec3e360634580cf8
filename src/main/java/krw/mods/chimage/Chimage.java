/*
 * Sets up the mod once at load. It reads the mod version, loads the three config stores, registers
 * packets and server image processing, and then hooks client disconnect, command registration and
 * server start and stop. The SERVER_STARTED hook reads ServerConfig.enableBuiltInHostServer and
 * builtInHostServerPort when the server starts, so it sees whatever values ServerConfig holds at
 * that moment.
 */
package krw.mods.chimage;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;

import krw.mods.chimage.command.ChimageCommand;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.server.ServerImageProcessor;

public class Chimage {
	public static final String MOD_ID = "chimage";
	public static String MOD_VERSION = "Unknown";

	public static void init() {
		// Replaces the "Unknown" default with the version reported for MOD_ID.
		MOD_VERSION = Platform.getMod(MOD_ID).getVersion();

		System.setProperty("java.awt.headless", "false");
		// Configs load before packets and event hooks are registered, so the values are in place
		// before any handler registered below can read them.
		ClientConfig.load();
		ServerConfig.load();
		AccessConfig.load();
		ImageNetworking.registerPackets();
		ServerImageProcessor.init();

		// Catching Throwable rather than Exception also swallows class-loading errors, so on a
		// side without these client classes setup skips them and still reaches command and
		// lifecycle registration.
		try {
			ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> {
				// Drops the effective server values pushed during the session and clears the
				// stored server version, so the next world starts from this machine's own
				// settings.
				ServerConfig.revertToLocal();
				krw.mods.chimage.client.ClientServerState.serverVersion = null;
			});
			krw.mods.chimage.client.ChimageKeybinds.register();
		} catch (Throwable e) {
			// Client-only code
		}

		CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) -> {
			ChimageCommand.register(dispatcher);
		});

		// Built-in Image Host Server Lifecycle
		LifecycleEvent.SERVER_STARTED.register(server -> {
			// Checked at each server start, so a changed flag or port takes effect on the next
			// start.
			if (ServerConfig.enableBuiltInHostServer) {
				try {
					krw.mods.chimage.host.ChimageHostServer.startServer(
						ServerConfig.builtInHostServerPort, "chimage_storage");
				} catch (Exception e) {
					// The failure is logged and not rethrown, so the server continues starting
					// without the host.
					ChimageLogger.errorLog("Failed to start built-in image host server: " + e.getMessage());
				}
			}
		});
		LifecycleEvent.SERVER_STOPPED.register(server -> {
			// Called on every stop, whether or not the start hook launched the host.
			krw.mods.chimage.host.ChimageHostServer.stopServer();
		});
	}
}
