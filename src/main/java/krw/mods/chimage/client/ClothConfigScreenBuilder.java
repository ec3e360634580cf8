/*
 * Builds the Cloth Config screen for the mod. It has a Client category whose entries write
 * straight into ClientConfig fields, Server and Hosting categories built only when the local
 * player passes the level-2 check, and a Debug category. Before any entry is created, build
 * snapshots every server-side value it exposes, including the access mode and user list held in
 * ClientServerState. On save, Cloth Config applies each entry's save consumer and then runs the
 * saving runnable. That runnable persists ClientConfig and, when any snapshotted value differs,
 * encodes a ServerConfigUpdatePacket and sends it to the server.
 */
package krw.mods.chimage.client;

import io.netty.buffer.Unpooled;

import krw.mods.chimage.AccessConfig;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ServerConfigUpdatePacket;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public class ClothConfigScreenBuilder {
    /**
     * Turns a plain string into the Component that every label, tooltip and heading on this screen
     * needs.
     */
    private static Component text(String s) {
        return Component.m_237113_(s);
    }

    /**
     * Returns a fresh screen whose back action leads to parent. Call it each time the screen
     * opens, so the snapshots below match the values in effect at that moment.
     */
    public static Screen build(Screen parent) {
        // Values taken before any edit. The saving runnable compares them with the fields its save
        // consumers have overwritten to decide whether a packet is needed. For example, maxWidth
        // 1920 before and 1920 after sends nothing unless some other value moved.
        int origMaxFileSize = ServerConfig.maxFileSizeMB;
        int origMaxWidth = ServerConfig.maxWidth;
        int origMaxHeight = ServerConfig.maxHeight;
        int origChunkSize = ServerConfig.chunkSize;
        int origStoreFor = ServerConfig.storeImageFor;
        String origPlaceholder = ServerConfig.placeholderUrl;
        boolean origClickable = ServerConfig.clickableVanillaLinks;
        // The mode is kept by name and the users as a joined string. The access-users save
        // consumer clears and refills the same list object, so holding the list itself would track
        // the edits and never differ. For example, [a, b] is stored as "a,b".
        String origAccessMode = ClientServerState.accessMode.name();
        String origAccessUsers = String.join(",", ClientServerState.accessUsers);
        boolean origEnableHost = ServerConfig.enableBuiltInHostServer;
        int origHostPort = ServerConfig.builtInHostServerPort;
        int origUploadCooldown = ServerConfig.uploadCooldown;

        boolean origAllowCommands = ServerConfig.allowCommandsWithImages;
        String origAllowedCommands = ServerConfig.allowedImageCommands;

        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(text("Chimage Configuration"));

        // Cloth Config runs this after the entries' save consumers, so the static fields already
        // hold the edited values when the comparison below runs.
        builder.setSavingRunnable(() -> {
            // Client settings are saved for every player. The permission check is repeated here at
            // save time instead of reusing isOp, so it reflects the player's state when saving
            // rather than when the screen was built.
            ClientConfig.save();
            // If server config changed, send packet
            if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20310_(2)) {
                // Joined with a bare comma to match origAccessUsers. Spacing trimmed by the
                // access-users consumer therefore does not count as a change: [a, b] is shown as
                // "a, b", saved back as [a, b], and joins to "a,b" again.
                String currentAccessUsers = String.join(",", ClientServerState.accessUsers);
                // A difference in any one field resends the whole config. origPlaceholder and
                // origAllowedCommands must be non-null, since equals is called on them.
                boolean changed = origMaxFileSize != ServerConfig.maxFileSizeMB ||
                        origMaxWidth != ServerConfig.maxWidth ||
                        origMaxHeight != ServerConfig.maxHeight ||
                        origChunkSize != ServerConfig.chunkSize ||
                        origStoreFor != ServerConfig.storeImageFor ||
                        !origPlaceholder.equals(ServerConfig.placeholderUrl) ||
                        origClickable != ServerConfig.clickableVanillaLinks ||
                        !origAccessMode.equals(ClientServerState.accessMode.name()) ||
                        !origAccessUsers.equals(currentAccessUsers) ||
                        origEnableHost != ServerConfig.enableBuiltInHostServer ||
                        origHostPort != ServerConfig.builtInHostServerPort ||
                        origUploadCooldown != ServerConfig.uploadCooldown ||
                        origAllowCommands != ServerConfig.allowCommandsWithImages ||
                        !origAllowedCommands.equals(ServerConfig.allowedImageCommands);

                // The packet always carries every value, not just the changed ones, so the server
                // gets a complete set in one message.
                if (changed) {
                    // The arguments are positional ints, booleans and Strings, so their order must
                    // follow the ServerConfigUpdatePacket constructor's parameters exactly. The
                    // access mode travels as its enum name and the users as the bare-comma string.
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    new ServerConfigUpdatePacket(
                            ServerConfig.maxFileSizeMB, ServerConfig.maxWidth, ServerConfig.maxHeight,
                            ServerConfig.chunkSize, ServerConfig.storeImageFor,
                            ServerConfig.placeholderUrl, ServerConfig.clickableVanillaLinks,
                            ClientServerState.accessMode.name(), currentAccessUsers,
                            ServerConfig.enableBuiltInHostServer, ServerConfig.builtInHostServerPort,
                            ServerConfig.uploadCooldown,
                            ServerConfig.allowCommandsWithImages, ServerConfig.allowedImageCommands
                    ).encode(buf);
                    // The local ServerConfig and ClientServerState fields already hold the new
                    // values by now, whatever the server does with this packet.
                    ImageNetworking.sendToServer(ImageNetworking.SERVER_CONFIG_UPDATE_C2S, buf);
                }
            }
        });

        // A single entry builder serves all the categories. Each entry starts from the field's
        // current value and writes back only through its save consumer, when the screen is saved.
        ConfigEntryBuilder eb = builder.entryBuilder();

        // CLIENT CONFIG
        ConfigCategory client = builder.getOrCreateCategory(text("Client"));

        // Text description entries hold no value, so saving ignores them. The § code only sets the
        // heading colour.
        client.addEntry(eb.startTextDescription(text("§e--- Image Settings ---")).build());

        client.addEntry(eb.startBooleanToggle(text("Auto Download"), ClientConfig.autoDownload)
                .setDefaultValue(true)
                .setSaveConsumer(v -> ClientConfig.autoDownload = v).build());

        client.addEntry(eb.startBooleanToggle(text("Compress On Receive"), ClientConfig.compressOnReceive)
                .setDefaultValue(false)
                .setTooltip(text("Downscale received images to a reduced resolution limit before rendering to reduce graphics load"))
                .setSaveConsumer(v -> ClientConfig.compressOnReceive = v).build());

        // No minimum or maximum is set on this integer field, so any int, including zero or a
        // negative number, can reach compressOnReceiveMaxPixels. The 500000 default allows, for
        // example, a 1000 by 500 image.
        client.addEntry(eb.startIntField(text("Receive Max Pixels"), ClientConfig.compressOnReceiveMaxPixels)
                .setDefaultValue(500000)
                .setTooltip(text("Maximum resolution (width * height) when Compress On Receive is enabled"))
                .setSaveConsumer(v -> ClientConfig.compressOnReceiveMaxPixels = v).build());

        client.addEntry(eb.startBooleanToggle(text("Hide Images (Vanilla Mode)"), ClientConfig.hideImages)
                .setDefaultValue(false)
                .setSaveConsumer(v -> ClientConfig.hideImages = v).build());

        // The arrow entry's requirement reads the saved renderImagesInline field, not this
        // toggle's current position, so flipping this toggle affects that requirement only after a
        // save.
        client.addEntry(eb.startBooleanToggle(text("Render Inline"), ClientConfig.renderImagesInline)
                .setDefaultValue(false)
                .setTooltip(text("If true, images render inside the chat text. If false, images render when hovering over [Image] placeholder"))
                .setSaveConsumer(v -> ClientConfig.renderImagesInline = v).build());

        // Down arrow indicator for non-inline images
        client.addEntry(eb.startBooleanToggle(text("Show Non-Inline Arrow"), ClientConfig.showNonInlineArrow)
                .setDefaultValue(false)
                .setTooltip(text("If true, a small down arrow (↓) is added to non-inline images in chat"))
                .setRequirement(() -> !ClientConfig.renderImagesInline)
                .setSaveConsumer(v -> ClientConfig.showNonInlineArrow = v).build());

        // Each boolean toggle's default is what Cloth Config's reset button restores. The current
        // field value is only what the screen opens with.
        client.addEntry(eb.startBooleanToggle(text("Always Show Preview"), ClientConfig.alwaysShowPreview)
                .setDefaultValue(false)
                .setTooltip(text("Show preview box in chat even when no image is queued"))
                .setSaveConsumer(v -> ClientConfig.alwaysShowPreview = v).build());

        client.addEntry(eb.startBooleanToggle(text("Fullscreen Background"), ClientConfig.fullscreenDrawBackground)
                .setDefaultValue(true)
                .setTooltip(text("If true, a background frame is drawn behind the image in the fullscreen viewer by default"))
                .setSaveConsumer(v -> ClientConfig.fullscreenDrawBackground = v).build());

        client.addEntry(eb.startBooleanToggle(text("Show Remix Button"), ClientConfig.showRemixButton)
                .setDefaultValue(true)
                .setTooltip(text("If true, a Remix button is shown when hovering over chat images and in the fullscreen viewer"))
                .setSaveConsumer(v -> ClientConfig.showRemixButton = v).build());

        client.addEntry(eb.startBooleanToggle(text("Disable Tooltip Background"), ClientConfig.disableTooltipBackground)
                .setDefaultValue(false)
                .setTooltip(text("If true, removes the vanilla tooltip background box from images rendered in chat"))
                .setSaveConsumer(v -> ClientConfig.disableTooltipBackground = v).build());

        // --- SPOILER SETTINGS ---
        client.addEntry(eb.startIntSlider(text("Spoiler Blur Radius"), ClientConfig.spoilerBlurIntensity, 0, 180)
                .setDefaultValue(100)
                .setTooltip(text("Higher values = heavier blur (0-180)"))
                .setSaveConsumer(v -> ClientConfig.spoilerBlurIntensity = v).build());

        // The stored float from 0 to 1 is shown as a whole percent: 0.1 shows as 10, and saving 25
        // stores 0.25f. The int cast truncates toward zero, so a stored 0.257 shows as 25.
        client.addEntry(eb.startIntSlider(text("Spoiler Whitening (%)"), (int) (ClientConfig.spoilerWhitening * 100), 0, 100)
                .setDefaultValue(10)
                .setTooltip(text("0 = dark/normal, 100 = completely white"))
                .setSaveConsumer(v -> ClientConfig.spoilerWhitening = v / 100f).build());

        client.addEntry(eb.startBooleanToggle(text("Use Mosaic Blur"), ClientConfig.spoilerUseMosaic)
                .setDefaultValue(false)
                .setTooltip(text("True = Pixelated mosaic blur, False = Smooth blur"))
                .setSaveConsumer(v -> ClientConfig.spoilerUseMosaic = v).build());

        client.addEntry(eb.startBooleanToggle(text("Unblur on Hover"), ClientConfig.unblurOnHover)
                .setDefaultValue(true)
                .setTooltip(text("If false, you must click a spoiler image to permanently unblur it"))
                .setSaveConsumer(v -> ClientConfig.unblurOnHover = v).build());

        // Play GIFs on Hover below depends on the saved value of this field.
        client.addEntry(eb.startBooleanToggle(text("Autoplay GIFs"), ClientConfig.autoplayGifs)
                .setDefaultValue(true)
                .setTooltip(text("If false, GIFs will be paused until you interact with them"))
                .setSaveConsumer(v -> ClientConfig.autoplayGifs = v).build());

        // Editable only while the saved autoplayGifs is false.
        client.addEntry(eb.startBooleanToggle(text("Play GIFs on Hover"), ClientConfig.playGifsOnHover)
                .setDefaultValue(true)
                .setTooltip(text("If Autoplay is false, play GIFs while hovering over them (if false, requires clicking to play)"))
                .setRequirement(() -> !ClientConfig.autoplayGifs)
                .setSaveConsumer(v -> ClientConfig.playGifsOnHover = v).build());

        // The § code in this heading only sets its colour.
        client.addEntry(eb.startTextDescription(text("§e--- Misc Settings ---")).build());

        client.addEntry(eb.startBooleanToggle(text("Draggable Preview"), ClientConfig.draggablePreview)
                .setDefaultValue(true)
                .setSaveConsumer(v -> ClientConfig.draggablePreview = v).build());

        // Editable only while the saved draggablePreview is true.
        client.addEntry(eb.startBooleanToggle(text("Remember Preview Position"), ClientConfig.rememberPreviewPosition)
                .setDefaultValue(false)
                .setTooltip(text("Saves the preview window position across restarts. Requires Draggable Preview."))
                .setRequirement(() -> ClientConfig.draggablePreview)
                .setSaveConsumer(v -> ClientConfig.rememberPreviewPosition = v).build());

        client.addEntry(eb.startBooleanToggle(text("Clear on Chat Close"), ClientConfig.clearAttachmentOnClose)
                .setDefaultValue(false)
                .setSaveConsumer(v -> ClientConfig.clearAttachmentOnClose = v).build());

        // No bounds are set, so a negative offset is accepted as typed.
        client.addEntry(eb.startIntField(text("Chat Heads Horizontal Offset"), ClientConfig.chatHeadsOffset)
                .setDefaultValue(10)
                .setTooltip(text("Horizontal offset (in pixels) added to chat images when the Chat Heads mod is loaded."))
                .setSaveConsumer(v -> ClientConfig.chatHeadsOffset = v).build());

        // EDITOR UI CONFIG
        client.addEntry(eb.startTextDescription(text("§e--- Editor UI ---")).build());

        client.addEntry(eb.startBooleanToggle(text("Negative Eraser Preview"), ClientConfig.negativeEraserPreview)
                .setDefaultValue(true)
                .setTooltip(text("Uses a negative filter for eraser brush preview. Otherwise, uses a white circle."))
                .setSaveConsumer(v -> ClientConfig.negativeEraserPreview = v).build());

        client.addEntry(eb.startBooleanToggle(text("Auto-Resize Optimal"), ClientConfig.autoResizeOptimal)
                .setDefaultValue(false)
                .setTooltip(text("Automatically resize images to optimal size when opening the editor"))
                .setSaveConsumer(v -> ClientConfig.autoResizeOptimal = v).build());

        // This field is separate from compressOnReceiveMaxPixels, even though both default to
        // 500000.
        client.addEntry(eb.startIntField(text("Optimal Pixel Size"), ClientConfig.optimalPixelSize)
                .setDefaultValue(500000)
                .setTooltip(text("The threshold (width * height) considered optimal. Large images beyond this may cause lag."))
                .setSaveConsumer(v -> ClientConfig.optimalPixelSize = v).build());

        // S E R V E R
        boolean isOp = Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20310_(2);
        // isOp is fixed when the screen is built. If permissions change while it is open, the
        // categories shown stay the same, although the saving runnable checks again.
        if (isOp) {
            ConfigCategory server = builder.getOrCreateCategory(text("Server"));
            // One Component object serves as the heading of both the Server and Hosting
            // categories.
            Component text = text("§aYou are OP. Edits here will sync to the server.");
            server.addEntry(eb.startTextDescription(text).build());

            // These integer fields have no bounds. Their save consumers change only the local
            // ServerConfig, and the packet is what carries the values to the server.
            server.addEntry(eb.startIntField(text("Max File Size (MB)"), ServerConfig.maxFileSizeMB)
                    .setDefaultValue(10).setSaveConsumer(v -> ServerConfig.maxFileSizeMB = v).build());
            server.addEntry(eb.startIntField(text("Max Width"), ServerConfig.maxWidth)
                    .setDefaultValue(1920).setSaveConsumer(v -> ServerConfig.maxWidth = v).build());
            server.addEntry(eb.startIntField(text("Max Height"), ServerConfig.maxHeight)
                    .setDefaultValue(1080).setSaveConsumer(v -> ServerConfig.maxHeight = v).build());
            server.addEntry(eb.startIntField(text("Chunk Size (Bytes)"), ServerConfig.chunkSize)
                    .setDefaultValue(30000).setSaveConsumer(v -> ServerConfig.chunkSize = v).build());
            server.addEntry(eb.startIntField(text("Store Image For (Minutes)"), ServerConfig.storeImageFor)
                    .setDefaultValue(5).setSaveConsumer(v -> ServerConfig.storeImageFor = v).build());

            // Any change here counts toward the changed check and is sent in the packet.
            server.addEntry(eb.startIntField(text("Upload Cooldown (s)"), ServerConfig.uploadCooldown)
                    .setDefaultValue(3)
                    .setTooltip(text("Cooldown in seconds between image uploads. Does not affect OPs."))
                    .setSaveConsumer(v -> ServerConfig.uploadCooldown = v).build());

            server.addEntry(eb.startBooleanToggle(text("Commands that allow images"), ServerConfig.allowCommandsWithImages)
                    .setDefaultValue(true)
                    .setTooltip(text("If true, certain commands (like /msg) can send images."))
                    .setSaveConsumer(v -> ServerConfig.allowCommandsWithImages = v).build());

            // Stored exactly as typed, as a single string. Unlike the access users, it is not
            // split or trimmed here.
            server.addEntry(eb.startStrField(text("Allowed Image Commands"), ServerConfig.allowedImageCommands)
                    .setDefaultValue("/msg,/tell,/w,/whisper")
                    .setTooltip(text("Comma-separated list of commands that allow sending images"))
                    .setSaveConsumer(v -> ServerConfig.allowedImageCommands = v).build());

            // Offers every AccessConfig.Mode constant. The change check and the packet both use
            // the chosen constant's name().
            server.addEntry(eb.startEnumSelector(text("Access Mode"), AccessConfig.Mode.class, ClientServerState.accessMode)
                    .setDefaultValue(AccessConfig.Mode.EVERYONE)
                    .setSaveConsumer(v -> ClientServerState.accessMode = v).build());

            // Shown joined with a comma and a space for readability. The consumer splits on bare
            // commas and trims each part, so "a, b" and "a,b" both give [a, b].
            server.addEntry(eb.startStrField(text("Access Users (comma-separated)"), String.join(", ", ClientServerState.accessUsers))
                    .setDefaultValue("")
                    .setSaveConsumer(v -> {
                        // The shared list is cleared and refilled in place. Blank parts from an
                        // empty field, "a,,b" or a trailing comma are dropped, so an empty field
                        // leaves an empty list. Duplicates are kept.
                        ClientServerState.accessUsers.clear();
                        for(String user : v.split(",")) {
                            if(!user.trim().isEmpty()) ClientServerState.accessUsers.add(user.trim());
                        }
                    }).build());

            // Only the current ServerConfig values are edited here. Whether the server acts on
            // them at once is not decided on this screen.
            ConfigCategory hosting = builder.getOrCreateCategory(text("Hosting"));
            hosting.addEntry(eb.startTextDescription(text).build());

            // Changing this toggle or the port counts as a change and is sent in the packet like
            // any other server value.
            hosting.addEntry(eb.startBooleanToggle(text("Enable Built-in Host Server"), ServerConfig.enableBuiltInHostServer)
                    .setDefaultValue(false)
                    .setTooltip(text("If true, spins up an internal HTTP server to serve images to vanilla clients via clickable links. Requires a server restart."))
                    .setSaveConsumer(v -> ServerConfig.enableBuiltInHostServer = v).build());

            hosting.addEntry(eb.startIntField(text("Host Server Port"), ServerConfig.builtInHostServerPort)
                    .setDefaultValue(8080)
                    .setTooltip(text("The port the built-in HTTP server will listen on. Requires a server restart."))
                    .setSaveConsumer(v -> ServerConfig.builtInHostServerPort = v).build());

            hosting.addEntry(eb.startBooleanToggle(text("Clickable Vanilla Links"), ServerConfig.clickableVanillaLinks)
                    .setDefaultValue(false)
                    .setTooltip(text("If true, image links in chat will be clickable for players without the mod installed"))
                    .setSaveConsumer(v -> ServerConfig.clickableVanillaLinks = v).build());
            // Stored as typed. The value is compared with equals against the snapshot taken when
            // the screen was built.
            hosting.addEntry(eb.startStrField(text("Placeholder URL Prefix"), ServerConfig.placeholderUrl)
                    .setDefaultValue("http://placeholder.chimage.fake/")
                    .setSaveConsumer(v -> ServerConfig.placeholderUrl = v).build());
        }

        // DEBUG CONFIG (Bottom-aligned)
        ConfigCategory debug = builder.getOrCreateCategory(text("Debug"));

        // Created after the optional Server and Hosting categories, so Debug comes last whether or
        // not those categories exist.
        debug.addEntry(eb.startBooleanToggle(text("Verbose Logging"), ClientConfig.verbose)
                .setDefaultValue(false)
                .setTooltip(text("Enables excessive console logging for debugging purposes"))
                .setSaveConsumer(v -> ClientConfig.verbose = v).build());

        debug.addEntry(eb.startBooleanToggle(text("View Bounding Boxes"), ClientConfig.viewBoundingBoxes)
                .setDefaultValue(false)
                .setTooltip(text("Draws visible red bounding boxes around chat images for hit-box debugging"))
                .setSaveConsumer(v -> ClientConfig.viewBoundingBoxes = v).build());

        // Building does not save anything. The saving runnable and the save consumers run only
        // when the user saves on the screen.
        return builder.build();
    }
}
