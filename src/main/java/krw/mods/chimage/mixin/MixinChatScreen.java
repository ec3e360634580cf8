/*
 * Extends the client chat screen so players can attach, send and interact with images. Key presses
 * handle Ctrl+V, which pastes a clipboard image or a URL typed after '!'. On Enter, a pending
 * attachment becomes a "[Chimage:<uuid>]" tag appended to the text before the vanilla handler
 * sends it. Each render pass calls onTick, which turns finished "!(url)" text into a URL
 * attachment and keeps the edit box limit low enough for the tag, then draws the preview and an
 * image tooltip. Clicks on chat images save, copy, reveal, remix, play, open or request them, and
 * closing the screen pauses animations.
 */
package krw.mods.chimage.mixin;

import java.util.UUID;

import krw.mods.chimage.ChimageLogger;
import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ChatImageRenderer;
import krw.mods.chimage.client.ClientImageReceiver;
import krw.mods.chimage.client.ClientServerState;
import krw.mods.chimage.client.ImageFullScreenScreen;
import krw.mods.chimage.client.ImageSaver;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.PreviewUI;
import krw.mods.chimage.network.ImageNetworking;
import krw.mods.chimage.network.ImageRequestPacket;
import krw.mods.chimage.util.TextHelper;
import krw.mods.chimage.util.ToastHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public class MixinChatScreen {
    /**
     * Chat input box of the target screen, read and rewritten by the key, tick and Enter paths; it
     * may be null, so each use checks first.
     */
    @Shadow
    protected EditBox f_95573_;


    /**
     * Runs before ChatScreen's own body; setting true and cancelling reports the key as handled
     * and skips vanilla, while a plain return leaves vanilla handling intact.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void onKeyPressed(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        ChimageLogger.verboseLog("ChatScreen keyPressed keyCode=" + keyCode + " hasCtrl=" + Screen.m_96637_());
        // Only the bare chord counts: the m_96638_ and m_96639_ checks must both be false, so with
        // extra modifiers vanilla handling runs.
        if (Screen.m_96637_() && keyCode == GLFW.GLFW_KEY_V) {
            if (!Screen.m_96638_() && !Screen.m_96639_()) {
                // Returns without cancelling, so after the warning vanilla still pastes clipboard
                // text as usual.
                if (ImageUploader.isVanillaServer()) {
                    Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal("§c[Chimage] Image sending is disabled on pure vanilla servers."), false);
                    return;
                }

                ChimageLogger.verboseLog("Detected Ctrl+V!");
                boolean hasImage = krw.mods.chimage.client.ClipboardHelper.hasImage();
                ChimageLogger.verboseLog("Clipboard hasImage=" + hasImage);

                // An image on the clipboard takes priority; the '!' URL case is only tried when
                // there is none.
                if (hasImage) {
                    ImageUploader.attachImageFromClipboard();
                    ChimageLogger.verboseLog("Attached image, cancelling event");
                    cir.setReturnValue(true); // To prevent the event from propagating and pasting text.
                    cir.cancel();
                    return;
                } else if (f_95573_ != null) {
                    int cursorPos = f_95573_.m_94207_();
                    String text = f_95573_.m_94155_();
                    // cursorPos > 0 ensures a character exists before the cursor, and the length
                    // check keeps charAt(cursorPos - 1) inside the text.
                    if (cursorPos > 0 && text.length() >= cursorPos) {
                        char charBeforeCursor = text.charAt(cursorPos - 1);
                        if (charBeforeCursor == '!') {
                            String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
                            if (clipboard != null && (clipboard.startsWith("http://") || clipboard.startsWith("https://"))) {
                                // Wrapping the URL after the '!' yields "!(url)", the pattern
                                // onTick looks for on the next render, where it is removed and
                                // passed to attachImageFromUrl; clipboard text that isn't http(s)
                                // falls through to a normal paste.
                                f_95573_.m_94164_("(" + clipboard + ")"); // Insert URL manually at cursor
                                cir.setReturnValue(true); // Consume event
                                cir.cancel();
                                return;
                            }
                        }
                    }
                }
            }
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Swallows Enter while compression runs, so the message is not sent without its image
            // and the chat stays open.
            if (ImageUploader.isCompressing) {
                cir.setReturnValue(true); // Prevent closing chat
                cir.cancel();
                return;
            }
            if (ImageUploader.hasPendingImage() && f_95573_ != null) {
                String current = f_95573_.m_94155_();
                // A command that may not carry images is sent as typed and the attachment stays
                // pending.
                if (current.startsWith("/") && !ClientServerState.isAllowedImageCommand(current)) {
                    // Command not allowed to carry images, let it through unchanged
                    return;
                }
                String playerName = Minecraft.m_91087_().f_91074_.m_36316_().getName();
                // A permission failure drops the attachment but does not cancel, so any typed text
                // is still sent; the wording depends on whether text was typed.
                if (!ClientServerState.canPlayerUpload(playerName)) {
                    String errMsg = current.trim().isEmpty() ? "§c[Chimage] You do not have permission to send images on this server." : "§c[Chimage] You do not have permission to send images on this server. Image stripped from message.";
                    Minecraft.m_91087_().f_91074_.m_5661_(TextHelper.literal(errMsg), false);
                    ImageUploader.clearPending();
                    return;
                }

                // The cooldown applies only when m_20310_(2) is false. Example: uploadCooldown 5
                // and last upload 3200 ms ago give cooldownMs 5000, left 1.8, toast "Wait 1.8s";
                // Enter is cancelled so text and image stay for a retry.
                if (!Minecraft.m_91087_().f_91074_.m_20310_(2)) {
                    long elapsed = System.currentTimeMillis() - ImageUploader.lastUploadTime;
                    long cooldownMs = (long) ClientServerState.uploadCooldown * 1000L;
                    if (elapsed < cooldownMs) {
                        double left = (cooldownMs - elapsed) / 1000.0;
                        String leftStr = String.format("%.1f", left);
                        ToastHelper.addToast(TextHelper.literal("§cUpload Cooldown"),
                                TextHelper.literal("Wait " + leftStr + "s before uploading!"));
                        cir.setReturnValue(true); // Cancel enter
                        cir.cancel();
                        return;
                    }
                }

                // Read before sendPendingImage so the suffix uses the spoiler flag the image had
                // when it was sent.
                boolean wasSpoiler = ImageUploader.isSpoiler;
                UUID imageId = ImageUploader.sendPendingImage();
                String tagSuffix = wasSpoiler ? ":SPOILER]" : "]";
                // The separating space is added only after existing text: "" becomes
                // "[Chimage:<uuid>]", "hi" becomes "hi [Chimage:<uuid>:SPOILER]" for a spoiler.
                String appendStr = (current.isEmpty() ? "" : " ") + "[Chimage:" + imageId.toString() + tagSuffix;

                int maxLen = 256;
                // Cuts the user's text rather than the tag so the tag survives whole. Example: 230
                // chars plus a 47-char tag is 277 > 256, so current is cut to 209 and the total is
                // exactly 256.
                if (current.length() + appendStr.length() > maxLen) {
                    current = current.substring(0, maxLen - appendStr.length());
                }

                // Raises the box limit back to maxLen before writing, because onTick lowered it by
                // the tag length while the image was pending and the text with its tag would not
                // fit otherwise.
                f_95573_.m_94199_(maxLen);
                f_95573_.m_94144_(current + appendStr);
                // Let it NOT cancel the event, so ChatScreen#keyPressed handles sending it normally.
            }
        }
    }

    /**
     * Called from onRender on every frame, not from a tick hook.
     */
    private void onTick() {
        if (f_95573_ != null) {
            String text = f_95573_.m_94155_();
            // If user finished a paste starting with !, typed or pasted closing )
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("!\\((https?://[^)]+)\\)").matcher(text);
            if (m.find() && f_95573_.m_94207_() >= m.end()) {
                String urlStr = m.group(1);
                String newText = text.substring(0, m.start()) + text.substring(m.end());
                f_95573_.m_94144_(newText);
                ImageUploader.attachImageFromUrl(urlStr);
            }

            int baseMax = 256;
            // Reserves room for the tag added on Enter, e.g. 256 - 47 = 209 without spoiler; text
            // already longer, such as text typed before attaching, is truncated here.
            if (ImageUploader.hasPendingImage()) {
                // space + [Chimage: + UUID (36) + ] = 47, or 55 with :SPOILER
                int tagLen = ImageUploader.isSpoiler ? 55 : 47;
                f_95573_.m_94199_(baseMax - tagLen);
                if (f_95573_.m_94155_().length() > baseMax - tagLen) {
                    f_95573_.m_94144_(f_95573_.m_94155_().substring(0, baseMax - tagLen));
                }
            } else {
                // With nothing pending the full 256 is restored.
                f_95573_.m_94199_(baseMax);
            }
        }
    }

    /**
     * Runs after vanilla drawing so the preview and tooltip sit on top of the chat.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void onRender(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Make sure lengths are properly reset when the UI is actually drawn/open!
        onTick();
        PreviewUI.render(guiGraphics, (ChatScreen) (Object) this, mouseX, mouseY);

        // The tooltip appears only when m_96638_ is true or the renderer's last frame had the
        // remix button hovered.
        if (Screen.m_96638_()
                || ChatImageRenderer.lastHoveredRemixButton) {
            net.minecraft.client.gui.components.ChatComponent chat = Minecraft.m_91087_().f_91065_.m_93076_();
            // Image lookup needs the chat component to implement IChatImageClickable; otherwise no
            // tooltip is drawn.
            if (chat instanceof krw.mods.chimage.client.IChatImageClickable) {
                krw.mods.chimage.client.IChatImageClickable clickable = (krw.mods.chimage.client.IChatImageClickable) chat;
                UUID imgId = clickable.getClickedImage(mouseX, mouseY);
                if (imgId != null) {
                    // Only loaded textures get a tooltip; images still downloading show nothing.
                    if (ClientImageReceiver.getTexture(imgId, false) != null) {
                        java.util.List<net.minecraft.network.chat.Component> tooltip = new java.util.ArrayList<>();
                        if (ChatImageRenderer.lastHoveredRemixButton) {
                            tooltip.add(TextHelper.literal("§eClick to Remix in Editor"));
                        }
                        // Detail lines need m_96638_; a remix hover alone yields just the remix
                        // line.
                        if (Screen.m_96638_()) {
                            int[] dims = krw.mods.chimage.client.TextureDimensions.get(imgId);
                            if (dims != null) {
                                int w = dims[0];
                                int h = dims[1];
                                // Downscaled images show the original size when it was recorded,
                                // and a bare "(Downscaled)" otherwise.
                                if (ClientImageReceiver.wasCompressedOnReceive.contains(imgId)) {
                                    int[] orig = ClientImageReceiver.originalDimensions.get(imgId);
                                    if (orig != null) {
                                        tooltip.add(TextHelper
                                                .literal("§bResolution: §f" + w + "x" + h + " §c(Downscaled from "
                                                        + orig[0] + "x" + orig[1] + ")"));
                                    } else {
                                        tooltip.add(TextHelper
                                                .literal("§bResolution: §f" + w + "x" + h + " §c(Downscaled)"));
                                    }
                                } else {
                                    tooltip.add(TextHelper.literal("§bResolution: §f" + w + "x" + h));
                                }
                            }
                            Integer size = ClientImageReceiver.imageFileSizes.get(imgId);
                            if (size != null && size > 0) {
                                String sizeStr;
                                // Sizes from 1048576 bytes up use MB, smaller ones KB: 1572864
                                // gives "1.50 MB", 2048 gives "2.00 KB"; missing or zero sizes are
                                // skipped.
                                if (size >= 1024 * 1024) {
                                    sizeStr = String.format("%.2f MB", size / 1048576.0);
                                } else {
                                    sizeStr = String.format("%.2f KB", size / 1024.0);
                                }
                                tooltip.add(TextHelper.literal("§aFile Size: §f" + sizeStr));
                            }
                            Long start = ClientImageReceiver.downloadStartTimes.get(imgId);
                            Long end = ClientImageReceiver.downloadEndTimes.get(imgId);
                            // Download time needs both timestamps; the " (Cache)" suffix marks
                            // images listed in wasCached.
                            if (start != null && end != null) {
                                long ms = end - start;
                                String cacheSuffix = ClientImageReceiver.wasCached.contains(imgId) ? " (Cache)" : "";
                                tooltip.add(TextHelper.literal("§eDownload Time: §f" + ms + "ms" + cacheSuffix));
                            }
                            Long rMs = ClientImageReceiver.renderTimes.get(imgId);
                            if (rMs != null) {
                                tooltip.add(TextHelper.literal("§dRender Time: §f" + rMs + "ms"));
                            }
                            if (ClientImageReceiver.isAnimatedTexture(imgId)) {
                                tooltip.add(TextHelper.literal(
                                        "§cStutter Count: §f" + ClientImageReceiver.getStutterCount(imgId)));
                            }
                        }

                        // The list can be empty when m_96638_ is true but no dimension, size,
                        // timing or animation data exists.
                        if (!tooltip.isEmpty()) {
                            guiGraphics.m_280666_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
                        }
                    }
                }
            }
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void onMouseClicked(double mouseX, double mouseY, int button,
            CallbackInfoReturnable<Boolean> cir) {
        // The preview UI gets the click first; anything it handles never reaches the chat logic or
        // vanilla.
        if (PreviewUI.mouseClicked((ChatScreen) (Object) this, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }

        // Only the left button is examined; other buttons go to vanilla.
        if (button == 0) { // Left Click
            net.minecraft.client.gui.components.ChatComponent chat = Minecraft.m_91087_().f_91065_.m_93076_();
            if (chat instanceof krw.mods.chimage.client.IChatImageClickable) {
                krw.mods.chimage.client.IChatImageClickable clickable = (krw.mods.chimage.client.IChatImageClickable) chat;
                // Handle shift+click, ctrl+click
                UUID clickedImageId = clickable.getClickedImage(mouseX, mouseY);
                if (clickedImageId != null) {
                    // Shift and Ctrl clicks are consumed even when the texture isn't loaded, in
                    // which case nothing happens.
                    if (Screen.m_96638_()) { // Shift+Click
                        if (ClientImageReceiver.hasTexture(clickedImageId)) {
                            ImageSaver.saveImage(clickedImageId);
                        }
                        cir.setReturnValue(true);
                        cir.cancel();
                        return;
                    } else if (Screen.m_96637_()) { // Ctrl+Click
                        if (ClientImageReceiver.hasTexture(clickedImageId)) {
                            ImageSaver.copyToClipboard(clickedImageId);
                        }
                        cir.setReturnValue(true);
                        cir.cancel();
                        return;
                    } else {
                        // Special plain-click actions need the renderer's last hovered image to be
                        // this one; they are tried in order spoiler reveal, remix, playback
                        // toggle, and the first match consumes the click.
                        if (ChatImageRenderer.lastHoveredImage != null
                                && ChatImageRenderer.lastHoveredImage.equals(clickedImageId)) {
                            boolean handled = false;
                            // A spoiler is revealed by click only when it isn't already unblurred
                            // and unblurOnHover is off.
                            if (ChatImageRenderer.lastHoveredIsSpoiler &&
                                    !ClientImageReceiver.unblurredSpoilers
                                            .contains(clickedImageId)
                                    && !ClientConfig.unblurOnHover) {
                                ClientImageReceiver.unblurredSpoilers.add(clickedImageId);
                                handled = true;
                            } else if (ChatImageRenderer.lastHoveredRemixButton) {
                                ImageUploader.remixImage(clickedImageId,
                                        (Screen) (Object) this);
                                handled = true;
                            } else if (ClientImageReceiver.isAnimatedTexture(clickedImageId) &&
                                    !ClientImageReceiver.isPlaying(clickedImageId, true)) {
                                ClientImageReceiver.togglePlayback(clickedImageId);
                                handled = true;
                            }
                            if (handled) {
                                cir.setReturnValue(true);
                                cir.cancel();
                                return;
                            }
                        }
                    }
                    // Without a special action, a loaded image opens full screen with this chat
                    // screen passed along; an unloaded one is requested instead.
                    if (ClientImageReceiver.getTexture(clickedImageId, false) != null) {
                        ImageUploader.openOverChat(new ImageFullScreenScreen(clickedImageId,
                                        (Screen) (Object) this));
                    } else if (!ClientImageReceiver.isReceiving(clickedImageId)
                            && !ClientImageReceiver.explicitlyRequested.contains(clickedImageId)) {
                        if (!ClientImageReceiver.isExpired(clickedImageId)) {
                            ClientImageReceiver.explicitlyRequested.add(clickedImageId);
                            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(
                                    io.netty.buffer.Unpooled.buffer());
                            // The request is encoded into a fresh Unpooled buffer and sent on the
                            // IMAGE_REQUEST_C2S channel.
                            new ImageRequestPacket(clickedImageId).encode(buf);
                            ImageNetworking.sendToServer(ImageNetworking.IMAGE_REQUEST_C2S, buf);
                        }
                    }
                    // Any left click that hits an image is consumed, even when it only found a
                    // download already in progress.
                    cir.setReturnValue(true);
                    cir.cancel();
                }
            }
        }
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void onRemoved(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Animations pause on every close, while the attachment is cleared only when
        // clearAttachmentOnClose is set and no transition is flagged.
        ClientImageReceiver.pauseAllGifs();
        if (ClientConfig.clearAttachmentOnClose && !ImageUploader.isTransitioning) ImageUploader.clearPending();
    }

}
