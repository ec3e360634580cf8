/*
 * Registers the /chimage command tree and implements every handler it calls. Server settings and
 * access rules are written to the static fields of ServerConfig and AccessConfig, and then a
 * ConfigSyncPacket rebuilt from those fields is sent to players through sendToPlayers. Client
 * settings and the config screen are never stored here: the calling player's client receives a
 * ClientActionPacket naming the action, the key and, for a set, the value as text. The server
 * branch starts, stops and inspects ChimageHostServer, which shares the chimage_storage directory
 * name with getActiveFiles. The debug download branch builds a random 100 by 100 PNG in memory and
 * passes it to ServerImageProcessor to exercise slow or large transfers.
 */
package krw.mods.chimage.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.architectury.platform.Platform;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import krw.mods.chimage.host.ChimageHostServer;
import krw.mods.chimage.network.ClientActionPacket;
import krw.mods.chimage.network.ConfigSyncPacket;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no state of its own; each handler reads or replaces static state owned by ServerConfig,
 * AccessConfig or ChimageHostServer, so a change made here is what later readers of those fields
 * see.
 */
public class ChimageCommand {

    // Wraps a string in a literal Component
    private static net.minecraft.network.chat.Component text(String text) {
        return net.minecraft.network.chat.Component.m_237113_(text);
    }

    // Sends a success message through the command source, optionally broadcasting it to operators
    private static void sendSuccess(CommandSourceStack source, net.minecraft.network.chat.Component message, boolean broadcast) {
        source.m_288197_(() -> message, broadcast);
    }

    /**
     * Every literal word under config doubles as the key handed to the getter and setter, so
     * renaming a node also changes the key matched in getServerConfig and setServerConfig, or the
     * key sent to the client.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each setting node runs its getter when typed alone and its setter when followed by a
        // value, so /chimage config server maxWidth shows the limit and /chimage config server
        // maxWidth 1920 sets it. Only the config server, server, debug download and access
        // branches carry a requires check; config client, debug verbose, debug viewBoundingBoxes,
        // version and configui run for any source. Bounds are enforced before a handler runs:
        // chunkSize needs at least 1000, uploadCooldown and chatHeadsOffset accept 0,
        // spoilerBlurIntensity is held to 0 to 100 and spoilerWhitening to 0.0 to 1.0.
        dispatcher.register(Commands.m_82127_("chimage")
                .then(Commands.m_82127_("config")
                        .then(Commands.m_82127_("server")
                                .requires(source -> source.m_6761_(2)) // Operator level 2+
                                .then(Commands.m_82127_("maxFileSizeMB")
                                        .executes(ctx -> getServerConfig(ctx, "maxFileSizeMB"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setServerConfig(ctx, "maxFileSizeMB", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("maxWidth")
                                        .executes(ctx -> getServerConfig(ctx, "maxWidth"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setServerConfig(ctx, "maxWidth", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("maxHeight")
                                        .executes(ctx -> getServerConfig(ctx, "maxHeight"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setServerConfig(ctx, "maxHeight", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("chunkSize")
                                        .executes(ctx -> getServerConfig(ctx, "chunkSize"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1000))
                                                .executes(ctx -> setServerConfig(ctx, "chunkSize", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("placeholderUrl")
                                        .executes(ctx -> getServerConfigString(ctx, "placeholderUrl"))
                                        .then(Commands.m_82129_("value", StringArgumentType.string())
                                                .executes(ctx -> setServerConfigString(ctx, "placeholderUrl", StringArgumentType.getString(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("storeImageFor")
                                        .executes(ctx -> getServerConfig(ctx, "storeImageFor"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setServerConfig(ctx, "storeImageFor", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("uploadCooldown")
                                        .executes(ctx -> getServerConfig(ctx, "uploadCooldown"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setServerConfig(ctx, "uploadCooldown", IntegerArgumentType.getInteger(ctx, "value")))
                                        )
                                )
                        )
                        .then(Commands.m_82127_("client")
                                .then(Commands.m_82127_("autoDownload")
                                        .executes(ctx -> getClientConfig(ctx, "autoDownload"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "autoDownload", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("draggablePreview")
                                        .executes(ctx -> getClientConfig(ctx, "draggablePreview"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "draggablePreview", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("clearAttachmentOnClose")
                                        .executes(ctx -> getClientConfig(ctx, "clearAttachmentOnClose"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "clearAttachmentOnClose", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("hideImages")
                                        .executes(ctx -> getClientConfig(ctx, "hideImages"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "hideImages", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("renderImagesInline")
                                        .executes(ctx -> getClientConfig(ctx, "renderImagesInline"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "renderImagesInline", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("disableTooltipBackground")
                                        .executes(ctx -> getClientConfig(ctx, "disableTooltipBackground"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "disableTooltipBackground", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("fullscreenDrawBackground")
                                        .executes(ctx -> getClientConfig(ctx, "fullscreenDrawBackground"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "fullscreenDrawBackground", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("negativeEraserPreview")
                                        .executes(ctx -> getClientConfig(ctx, "negativeEraserPreview"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "negativeEraserPreview", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("unblurOnHover")
                                        .executes(ctx -> getClientConfig(ctx, "unblurOnHover"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "unblurOnHover", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("spoilerUseMosaic")
                                        .executes(ctx -> getClientConfig(ctx, "spoilerUseMosaic"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "spoilerUseMosaic", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("showNonInlineArrow")
                                        .executes(ctx -> getClientConfig(ctx, "showNonInlineArrow"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "showNonInlineArrow", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("alwaysShowPreview")
                                        .executes(ctx -> getClientConfig(ctx, "alwaysShowPreview"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "alwaysShowPreview", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("autoplayGifs")
                                        .executes(ctx -> getClientConfig(ctx, "autoplayGifs"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "autoplayGifs", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("playGifsOnHover")
                                        .executes(ctx -> getClientConfig(ctx, "playGifsOnHover"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "playGifsOnHover", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("rememberPreviewPosition")
                                        .executes(ctx -> getClientConfig(ctx, "rememberPreviewPosition"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "rememberPreviewPosition", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("spoilerBlurIntensity")
                                        .executes(ctx -> getClientConfig(ctx, "spoilerBlurIntensity"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> setClientConfig(ctx, "spoilerBlurIntensity", String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                        )
                                )
                                .then(Commands.m_82127_("autoResizeOptimal")
                                        .executes(ctx -> getClientConfig(ctx, "autoResizeOptimal"))
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> setClientConfig(ctx, "autoResizeOptimal", BoolArgumentType.getBool(ctx, "value")))
                                        )
                                )
                                .then(Commands.m_82127_("optimalPixelSize")
                                        .executes(ctx -> getClientConfig(ctx, "optimalPixelSize"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setClientConfig(ctx, "optimalPixelSize", String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                        )
                                )
                                .then(Commands.m_82127_("spoilerWhitening")
                                        .executes(ctx -> getClientConfig(ctx, "spoilerWhitening"))
                                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .executes(ctx -> setClientConfig(ctx, "spoilerWhitening", String.valueOf(FloatArgumentType.getFloat(ctx, "value"))))
                                        )
                                )
                                .then(Commands.m_82127_("chatHeadsOffset")
                                        .executes(ctx -> getClientConfig(ctx, "chatHeadsOffset"))
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setClientConfig(ctx, "chatHeadsOffset", String.valueOf(IntegerArgumentType.getInteger(ctx, "value"))))
                                        )
                                )
                        )
                )
                .then(Commands.m_82127_("server")
                        .requires(source -> source.m_6761_(2)) // Operator level 2+
                        .then(Commands.m_82127_("status").executes(ChimageCommand::getServerStatus))
                        .then(Commands.m_82127_("start").executes(ChimageCommand::startHostServer))
                        .then(Commands.m_82127_("stop").executes(ChimageCommand::stopHostServer))
                        .then(Commands.m_82127_("getActiveFiles").executes(ChimageCommand::getActiveFiles))
                        .then(Commands.m_82127_("getLatestLog").executes(ChimageCommand::getLatestLog))
                        .then(Commands.m_82127_("getWebsitePath").executes(ChimageCommand::getWebsitePath))
                )
                .then(Commands.m_82127_("version")
                    .executes(ctx -> {
                        String mcVer = Platform.getMinecraftVersion();
                        // The label falls through to NeoForge whenever neither isFabric nor
                        // isForge is true.
                        String loader = Platform.isFabric() ? "Fabric" : (Platform.isForge() ? "Forge" : "NeoForge");
                        String modVer = Platform.getMod("chimage").getVersion();
                        // Not broadcast, so only the caller sees the version line.
                        sendSuccess(ctx.getSource(), text("Chimage Version: " + modVer + " | Game: " + mcVer + " | Loader: " + loader), false);
                        // Brigadier takes the returned int as the command result; 1 marks one
                        // successful run.
                        return 1;
                    })
                )
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("download")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("time")
                                        .then(Commands.m_82129_("time", IntegerArgumentType.integer(1))
                                                .executes(ctx -> triggerDebugDownload(ctx, IntegerArgumentType.getInteger(ctx, "time")))
                                        )
                                )
                                .then(Commands.m_82127_("size")
                                        .then(Commands.m_82129_("mb", IntegerArgumentType.integer(1))
                                                .executes(ctx -> triggerDebugDownloadSize(ctx, IntegerArgumentType.getInteger(ctx, "mb")))
                                        )
                                )
                        )
                        .then(Commands.m_82127_("verbose")
                                .executes(ctx -> getClientConfig(ctx, "verbose"))
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> setClientConfig(ctx, "verbose", BoolArgumentType.getBool(ctx, "value")))
                                )
                        )
                        .then(Commands.m_82127_("viewBoundingBoxes")
                                .executes(ctx -> getClientConfig(ctx, "viewBoundingBoxes"))
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> setClientConfig(ctx, "viewBoundingBoxes", BoolArgumentType.getBool(ctx, "value")))
                                )
                        )
                )
                .then(Commands.m_82127_("access")
                        .requires(source -> source.m_6761_(2)) // Operator level 2+
                        .then(Commands.m_82127_("mode")
                                .executes(ctx -> {
                                    // Runs when mode is typed without a value: the current enum
                                    // name comes first, then the fixed list of names that
                                    // setAccessMode accepts.
                                    sendSuccess(ctx.getSource(), text("Current access mode: " + krw.mods.chimage.AccessConfig.mode.name()), false);
                                    sendSuccess(ctx.getSource(), text("Available modes: EVERYONE, WHITELIST, BLACKLIST, NOONE"), false);
                                    return 1;
                                })
                                .then(Commands.m_82129_("value", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // These are tab-completion hints only; any single word
                                            // still reaches setAccessMode, which rejects unknown
                                            // names itself.
                                            builder.suggest("EVERYONE");
                                            builder.suggest("WHITELIST");
                                            builder.suggest("BLACKLIST");
                                            builder.suggest("NOONE");
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> setAccessMode(ctx, StringArgumentType.getString(ctx, "value")))
                                )
                        )
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("username", StringArgumentType.word())
                                        .executes(ctx -> addAccessUser(ctx, StringArgumentType.getString(ctx, "username")))
                                )
                        )
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("username", StringArgumentType.word())
                                        .executes(ctx -> removeAccessUser(ctx, StringArgumentType.getString(ctx, "username")))
                                )
                        )
                        .then(Commands.m_82127_("list")
                                .executes(ChimageCommand::listAccessUsers)
                        )
                )
                .then(Commands.m_82127_("configui")
                        .executes(ChimageCommand::openConfigUI)
                )
        );
    }

    /**
     * Reports uptime only while the host server runs; the offline branch reads no start time, and
     * both branches return 1.
     */
    private static int getServerStatus(CommandContext<CommandSourceStack> context) {
        if (ChimageHostServer.isRunning()) {
            // Uptime is wall-clock milliseconds since the start time that ChimageHostServer
            // records.
            long uptimeMillis = System.currentTimeMillis() - ChimageHostServer.getStartTime();
            // Hours are not wrapped while minutes and seconds are reduced modulo 60: 3,725,000 ms
            // gives 1 h, 62 % 60 = 2 min and 3,725 % 60 = 5 s, printed as 01:02:05, and 30 hours
            // prints as 30:00:00.
            long hours = TimeUnit.MILLISECONDS.toHours(uptimeMillis);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(uptimeMillis) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(uptimeMillis) % 60;
            String uptime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            sendSuccess(context.getSource(), text("Image Host Server is running. Uptime: " + uptime), false);
        } else {
            sendSuccess(context.getSource(), text("Image Host Server is offline."), false);
        }
        return 1;
    }

    /**
     * Checks run in a fixed order: the config switch first, then the running state, and only then
     * the start attempt on the configured port.
     */
    private static int startHostServer(CommandContext<CommandSourceStack> context) {
        if (!krw.mods.chimage.ServerConfig.enableBuiltInHostServer) {
            context.getSource().m_81352_(text("Built-in host server is disabled in config. Enable it first."));
            return 0;
        }
        if (ChimageHostServer.isRunning()) {
            context.getSource().m_81352_(text("Built-in host server is already running."));
            return 0;
        }
        try {
            // The storage directory is a relative path, so it resolves against the server's
            // working directory, the same place getActiveFiles looks.
            ChimageHostServer.startServer(krw.mods.chimage.ServerConfig.builtInHostServerPort, "chimage_storage");
            // Broadcast is true, so other operators also see that the server started.
            sendSuccess(context.getSource(), text("Started Image Host Server on port " + krw.mods.chimage.ServerConfig.builtInHostServerPort), true);
        } catch (Exception e) {
            // The exception's message is shown to the caller, and the method still falls through
            // to return 1.
            context.getSource().m_81352_(text("Failed to start server: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Stopping is refused with result 0 when nothing is running; otherwise stopServer is called
     * and the stop is broadcast.
     */
    private static int stopHostServer(CommandContext<CommandSourceStack> context) {
        if (!ChimageHostServer.isRunning()) {
            context.getSource().m_81352_(text("Built-in host server is not currently running."));
            return 0;
        }
        ChimageHostServer.stopServer();
        sendSuccess(context.getSource(), text("Stopped Image Host Server."), true);
        return 1;
    }

    /**
     * Summarises the chimage_storage directory by entry count and total size, without touching
     * ChimageHostServer.
     */
    private static int getActiveFiles(CommandContext<CommandSourceStack> context) {
        java.io.File dir = new java.io.File("chimage_storage");
        // A missing path and a path that is a plain file both take this branch.
        if (!dir.exists() || !dir.isDirectory()) {
            sendSuccess(context.getSource(), text("Storage directory does not exist or is empty."), false);
            return 1;
        }
        // listFiles returns null when the directory cannot be read, which the next check treats
        // the same as an empty directory.
        java.io.File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            sendSuccess(context.getSource(), text("0 active files in storage."), false);
            return 1;
        }
        long totalSize = 0;
        // Sizes are summed as long, so many files cannot overflow an int total.
        for (java.io.File f : files) totalSize += f.length();
        // Integer division truncates: 1,500,000 bytes is 1,464 KB and prints as 1 MB, and anything
        // under 1,048,576 bytes prints as 0 MB.
        sendSuccess(context.getSource(), text(files.length + " active files in storage. Total size: " + (totalSize / 1024 / 1024) + " MB"), false);
        return 1;
    }

    /**
     * Each entry from getRecentLogs becomes its own chat line after a header, so a long log yields
     * one message per entry.
     */
    private static int getLatestLog(CommandContext<CommandSourceStack> context) {
        java.util.List<String> logs = ChimageHostServer.getRecentLogs();
        if (logs.isEmpty()) {
            sendSuccess(context.getSource(), text("No recent activity on the image host server."), false);
        } else {
            sendSuccess(context.getSource(), text("--- Recent Host Server Activity ---"), false);
            for (String log : logs) {
                sendSuccess(context.getSource(), text(log), false);
            }
        }
        return 1;
    }

    /**
     * The asset path is only asked for while the host server is running; otherwise the caller gets
     * an error and result 0.
     */
    private static int getWebsitePath(CommandContext<CommandSourceStack> context) {
        if (!ChimageHostServer.isRunning()) {
            context.getSource().m_81352_(text("Built-in host server is not currently running."));
            return 0;
        }
        String path = ChimageHostServer.getWebsitePath();
        sendSuccess(context.getSource(), text("Website HTML/CSS/JS assets are served from: " + path), false);
        return 1;
    }

    /**
     * Prints one integer server setting by name; register only ever passes the six names in the
     * switch, and any other name would print the default 0.
     */
    private static int getServerConfig(CommandContext<CommandSourceStack> context, String setting) {
        int val = 0;
        switch (setting) {
            case "maxFileSizeMB":
                val = krw.mods.chimage.ServerConfig.maxFileSizeMB;
                break;
            case "maxWidth":
                val = krw.mods.chimage.ServerConfig.maxWidth;
                break;
            case "maxHeight":
                val = krw.mods.chimage.ServerConfig.maxHeight;
                break;
            case "chunkSize":
                val = krw.mods.chimage.ServerConfig.chunkSize;
                break;
            case "storeImageFor":
                val = krw.mods.chimage.ServerConfig.storeImageFor;
                break;
            case "uploadCooldown":
                val = krw.mods.chimage.ServerConfig.uploadCooldown;
                break;
        }
        sendSuccess(context.getSource(), text("Current server config: " + setting + " = " + val), false);
        return 1;
    }

    /**
     * Applies one integer setting, tells operators, then pushes the full server and access state
     * to players.
     */
    private static int setServerConfig(CommandContext<CommandSourceStack> context, String setting, int value) {
        // updateLocalServerConfig takes all ten values positionally (maxFileSizeMB, maxWidth,
        // maxHeight, chunkSize, storeImageFor, placeholderUrl, clickableVanillaLinks,
        // enableBuiltInHostServer, builtInHostServerPort, uploadCooldown), so each branch passes
        // the current value for nine of them and puts the new value in the one slot it changes.
        if ("maxFileSizeMB".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(value, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        else if ("maxWidth".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, value, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        else if ("maxHeight".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, value, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        else if ("chunkSize".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, value, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        else if ("storeImageFor".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, value, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        else if ("uploadCooldown".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, value);
        // Broadcast is true so other operators see who changed what.
        sendSuccess(context.getSource(), text("Server config updated: " + setting + " = " + value), true);
        // A fresh buffer is built for every send, so a packet is never encoded twice into one
        // buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Built after the update so the packet reads the new values; it carries the same twelve
        // fields as in setServerConfigString, setAccessMode, addAccessUser and removeAccessUser,
        // so a change to the ConfigSyncPacket constructor means editing all five calls. Users are
        // joined with commas; names added by command come from word(), which cannot contain a
        // comma.
        new ConfigSyncPacket(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.AccessConfig.mode.name(), String.join(",", krw.mods.chimage.AccessConfig.users), krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown).encode(buf);
        // Every player in the list returned by the source's server chain receives the same buffer
        // on CONFIG_SYNC_S2C.
        krw.mods.chimage.network.ImageNetworking.sendToPlayers(context.getSource().m_81377_().m_6846_().m_11314_(), krw.mods.chimage.network.ImageNetworking.CONFIG_SYNC_S2C, buf);
        return 1;
    }

    /**
     * The string counterpart of getServerConfig; placeholderUrl is the only string setting, and
     * any other name would print an empty value.
     */
    private static int getServerConfigString(CommandContext<CommandSourceStack> context, String setting) {
        String val = "";
        if ("placeholderUrl".equals(setting))
            val = krw.mods.chimage.ServerConfig.placeholderUrl;
        sendSuccess(context.getSource(), text("Current server config: " + setting + " = " + val), false);
        return 1;
    }

    /**
     * Replaces only placeholderUrl, in the sixth position of the ten-value call, then broadcasts
     * and syncs like setServerConfig.
     */
    private static int setServerConfigString(CommandContext<CommandSourceStack> context, String setting, String value) {
        // The value comes from StringArgumentType.string(), so a URL containing characters such as
        // a colon or slash has to be typed in quotes.
        if ("placeholderUrl".equals(setting))
            krw.mods.chimage.ServerConfig.updateLocalServerConfig(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, value, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown);
        sendSuccess(context.getSource(), text("Server config updated: " + setting + " = " + value), true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Encoded after the update above so the new placeholderUrl is the one players receive.
        new ConfigSyncPacket(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.AccessConfig.mode.name(), String.join(",", krw.mods.chimage.AccessConfig.users), krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown).encode(buf);
        krw.mods.chimage.network.ImageNetworking.sendToPlayers(context.getSource().m_81377_().m_6846_().m_11314_(), krw.mods.chimage.network.ImageNetworking.CONFIG_SYNC_S2C, buf);
        return 1;
    }

    /**
     * Nothing is read on the server: a get_config action with the key goes to the calling player's
     * client, and that client handles it.
     */
    private static int getClientConfig(CommandContext<CommandSourceStack> context, String setting) {
        try {
            // Any exception from this lookup or from the send is caught below and reported as the
            // player-only error; either way the result is 1.
            ServerPlayer player = context.getSource().m_81375_();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ClientActionPacket("get_config", setting).encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayer(player, krw.mods.chimage.network.ImageNetworking.CLIENT_ACTION_S2C, buf);
        } catch (Exception e) {
            context.getSource().m_81352_(text("Must be executed by a player."));
        }
        return 1;
    }

    /**
     * Turns the boolean into "true" or "false" so all client settings travel as text in one packet
     * shape.
     */
    private static int setClientConfig(CommandContext<CommandSourceStack> context, String setting, boolean value) {
        return setClientConfig(context, setting, String.valueOf(value));
    }

    /**
     * Numeric settings reach here already converted in register, for example spoilerWhitening 0.5
     * arrives as "0.5" and optimalPixelSize 16 as "16".
     */
    private static int setClientConfig(CommandContext<CommandSourceStack> context, String setting, String value) {
        try {
            ServerPlayer player = context.getSource().m_81375_();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The packet carries the action name, the key and the value in that order; the
            // client's handler is what parses the value back.
            new ClientActionPacket("set_config", setting, value).encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayer(player, krw.mods.chimage.network.ImageNetworking.CLIENT_ACTION_S2C, buf);
        } catch (Exception e) {
            context.getSource().m_81352_(text("Must be executed by a player."));
        }
        return 1;
    }

    /**
     * The start message is broadcast before the image is generated, so it appears even when
     * generation then fails.
     */
    private static int triggerDebugDownload(CommandContext<CommandSourceStack> context, int timeSeconds) {
        sendSuccess(context.getSource(), text("Starting debug slow download for " + timeSeconds + " seconds..."), true);
        try {
            byte[] data = createDummyPNG(100, 100);
            // The processor receives the duration in seconds together with the server, and spreads
            // the broadcast of this small image over that time.
            krw.mods.chimage.server.ServerImageProcessor.debugSlowBroadcastImage(data, context.getSource().m_81377_(), timeSeconds);
        } catch (Exception e) {
            e.printStackTrace();
            context.getSource().m_81352_(text("Failed to generate debug image: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Builds a payload of exactly sizeMB mebibytes that begins with a valid PNG, then hands both
     * the bytes and the size to the processor.
     */
    private static int triggerDebugDownloadSize(CommandContext<CommandSourceStack> context, int sizeMB) {
        sendSuccess(context.getSource(), text("Starting debug size download of " + sizeMB + " MB..."), true);
        try {
            byte[] baseImage = createDummyPNG(100, 100);
            // One MB here is 1,048,576 bytes, so /chimage debug download size 2 asks for 2,097,152
            // bytes.
            int targetBytes = sizeMB * 1024 * 1024;
            byte[] data;

            // Pad the image with zero bytes up to the requested size
            if (baseImage.length >= targetBytes) {
                // Kept only for a request no larger than the image itself; the image's raw pixel
                // data is 30,100 bytes before compression, while the smallest request is 1,048,576
                // bytes.
                data = baseImage;
            } else {
                // A new Java array is zero-filled, so after the copy the PNG sits at offset 0 and
                // every byte after its IEND chunk is 0.
                data = new byte[targetBytes];
                System.arraycopy(baseImage, 0, data, 0, baseImage.length);
            }

            // The padded array, not baseImage, is sent, so the reported size matches the requested
            // one.
            krw.mods.chimage.server.ServerImageProcessor.debugSizeBroadcastImage(data, context.getSource().m_81377_(), sizeMB);
        } catch (Exception e) {
            e.printStackTrace();
            context.getSource().m_81352_(text("Failed to generate debug image: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Writes a minimal PNG by hand: the signature, one IHDR chunk, one IDAT chunk of
     * zlib-compressed rows, and an empty IEND chunk, all in a memory buffer.
     */
    private static byte[] createDummyPNG(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);

        // PNG signature
        dos.write(new byte[]{(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A});

        // IHDR is built separately so its byte length and CRC can be computed before writing it:
        // two 4-byte ints and five single bytes make 13 bytes.
        java.io.ByteArrayOutputStream ihdr = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream ihdrOut = new java.io.DataOutputStream(ihdr);
        ihdrOut.writeInt(width);
        ihdrOut.writeInt(height);
        ihdrOut.writeByte(8); // bit depth
        ihdrOut.writeByte(2); // color type: RGB
        // These three bytes are the PNG compression method, filter method and interlace method,
        // all 0 for standard deflate, adaptive filtering and no interlace.
        ihdrOut.writeByte(0);
        ihdrOut.writeByte(0);
        ihdrOut.writeByte(0);
        writePngChunk(dos, "IHDR", ihdr.toByteArray());

        java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
        // DeflaterOutputStream with its default Deflater emits the zlib-wrapped stream that PNG
        // requires inside IDAT.
        java.util.zip.DeflaterOutputStream deflater = new java.util.zip.DeflaterOutputStream(idat);
        
        // One random base colour per image keeps every channel in 0 to 199 so the per-pixel noise
        // added below cannot pass 255.
        int r = (int)(Math.random() * 200);
        int g = (int)(Math.random() * 200);
        int b = (int)(Math.random() * 200);

        // Each row is one filter byte followed by 3 bytes per pixel, so 100 rows of 100 pixels
        // give 100 × 301 = 30,100 uncompressed bytes.
        for (int y = 0; y < height; y++) {
            deflater.write(0); // filter type: none
            for (int x = 0; x < width; x++) {
                // The largest channel value is 199 + 54 = 253; the cast keeps the same low 8 bits
                // that write(int) would use anyway.
                deflater.write((byte)(r + (int)(Math.random() * 55)));
                deflater.write((byte)(g + (int)(Math.random() * 55)));
                deflater.write((byte)(b + (int)(Math.random() * 55)));
            }
        }
        // close() flushes the last compressed block and the zlib trailer, and ends the deflater.
        // The IDAT would be truncated if idat were read before this call.
        deflater.close();
        // All pixel data goes into a single IDAT chunk, and the chunk order signature, IHDR, IDAT,
        // IEND is the order PNG decoders expect.
        writePngChunk(dos, "IDAT", idat.toByteArray());
        // IEND has no data, so its chunk is a zero length, the four type bytes and a CRC over
        // those type bytes alone.
        writePngChunk(dos, "IEND", new byte[0]);

        return baos.toByteArray();
    }

    /**
     * Writes one PNG chunk in the standard layout: a 4-byte big-endian data length, the 4 ASCII
     * type bytes, the data, then a CRC.
     */
    private static void writePngChunk(java.io.DataOutputStream dos, String type, byte[] data) throws Exception {
        // The length counts only the data, not the type or CRC, so IHDR writes 13 and IEND writes
        // 0.
        dos.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        dos.write(typeBytes);
        dos.write(data);

        // The CRC covers the type bytes and the data but not the length field, as PNG defines it.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // CRC32 yields an unsigned value in a long; the int cast keeps its low 32 bits, which
        // DataOutputStream writes big-endian.
        dos.writeInt((int) crc.getValue());
    }

    /**
     * Parses the mode, saves it, broadcasts the change and syncs players; the catch turns an
     * unknown name into an error message and the result stays 1.
     */
    private static int setAccessMode(CommandContext<CommandSourceStack> context, String mode) {
        try {
            // Upper-casing lets any casing match the enum, so "whitelist" becomes WHITELIST; a
            // name with no matching constant makes valueOf throw IllegalArgumentException before
            // the mode field is assigned.
            krw.mods.chimage.AccessConfig.mode = krw.mods.chimage.AccessConfig.Mode.valueOf(mode.toUpperCase());
            // Saved before the sync so the stored file and what players receive agree.
            krw.mods.chimage.AccessConfig.save();
            sendSuccess(context.getSource(), text("Chimage access mode set to " + mode.toUpperCase()), true);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ConfigSyncPacket(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.AccessConfig.mode.name(), String.join(",", krw.mods.chimage.AccessConfig.users), krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown).encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayers(context.getSource().m_81377_().m_6846_().m_11314_(), krw.mods.chimage.network.ImageNetworking.CONFIG_SYNC_S2C, buf);
        } catch (IllegalArgumentException e) {
            context.getSource().m_81352_(text("Invalid mode. Use EVERYONE, WHITELIST, BLACKLIST, or NOONE."));
        }
        return 1;
    }

    /**
     * Names are stored in lower case, so "Steve" and "steve" are the same entry, while messages
     * echo the name as typed.
     */
    private static int addAccessUser(CommandContext<CommandSourceStack> context, String username) {
        // The boolean from add picks the branch: on true the list is saved, broadcast and synced,
        // and on false only an error is shown and nothing is saved.
        if (krw.mods.chimage.AccessConfig.users.add(username.toLowerCase())) {
            krw.mods.chimage.AccessConfig.save();
            sendSuccess(context.getSource(), text("Added " + username + " to the access list."), true);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ConfigSyncPacket(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.AccessConfig.mode.name(), String.join(",", krw.mods.chimage.AccessConfig.users), krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown).encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayers(context.getSource().m_81377_().m_6846_().m_11314_(), krw.mods.chimage.network.ImageNetworking.CONFIG_SYNC_S2C, buf);
        } else {
            context.getSource().m_81352_(text(username + " is already on the access list."));
        }
        return 1;
    }

    private static int removeAccessUser(CommandContext<CommandSourceStack> context, String username) {
        // Removal also lower-cases the name first, so any casing removes the stored entry; a false
        // from remove leaves the list and file untouched.
        if (krw.mods.chimage.AccessConfig.users.remove(username.toLowerCase())) {
            krw.mods.chimage.AccessConfig.save();
            sendSuccess(context.getSource(), text("Removed " + username + " from the access list."), true);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ConfigSyncPacket(krw.mods.chimage.ServerConfig.maxFileSizeMB, krw.mods.chimage.ServerConfig.maxWidth, krw.mods.chimage.ServerConfig.maxHeight, krw.mods.chimage.ServerConfig.chunkSize, krw.mods.chimage.ServerConfig.storeImageFor, krw.mods.chimage.ServerConfig.placeholderUrl, krw.mods.chimage.ServerConfig.clickableVanillaLinks, krw.mods.chimage.AccessConfig.mode.name(), String.join(",", krw.mods.chimage.AccessConfig.users), krw.mods.chimage.ServerConfig.enableBuiltInHostServer, krw.mods.chimage.ServerConfig.builtInHostServerPort, krw.mods.chimage.ServerConfig.uploadCooldown).encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayers(context.getSource().m_81377_().m_6846_().m_11314_(), krw.mods.chimage.network.ImageNetworking.CONFIG_SYNC_S2C, buf);
        } else {
            context.getSource().m_81352_(text(username + " is not on the access list."));
        }
        return 1;
    }

    /**
     * Read-only: shows the stored names, which are lower case for every entry added by command,
     * joined with commas and preceded by the count.
     */
    private static int listAccessUsers(CommandContext<CommandSourceStack> context) {
        if (krw.mods.chimage.AccessConfig.users.isEmpty()) {
            sendSuccess(context.getSource(), text("The access list is currently empty."), false);
        } else {
            // The joined order is whatever iteration order the users collection gives.
            String users = String.join(", ", krw.mods.chimage.AccessConfig.users);
            sendSuccess(context.getSource(), text("Access List (" + krw.mods.chimage.AccessConfig.users.size() + "): " + users), false);
        }
        return 1;
    }

    /**
     * Like the client config handlers, the server only sends an open_config_ui action with no key
     * or value to the caller's client; a source that is not a player gets the error message
     * instead.
     */
    private static int openConfigUI(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().m_81375_();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new ClientActionPacket("open_config_ui").encode(buf);
            krw.mods.chimage.network.ImageNetworking.sendToPlayer(player, krw.mods.chimage.network.ImageNetworking.CLIENT_ACTION_S2C, buf);
        } catch (Exception e) {
            context.getSource().m_81352_(text("Must be executed by a player to open the UI."));
        }
        return 1;
    }
}
