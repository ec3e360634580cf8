/*
 * Lets chat lines that carry a style whose m_131189_() string starts with "chimage:" show an
 * image. Incoming messages pass through ChatImageRenderer, wrapping appends blank lines to make
 * room, and render shifts backgrounds and text, then draws the images. calculateOffsets runs at
 * the head of render and fills per-line maps keyed by position from f_93763_. The fill and
 * drawString redirects inside render, and renderImages at its return, read those maps, so they
 * rely on that order. renderImages also rebuilds visibleImages, which getClickedImage searches to
 * turn a mouse point into an image UUID.
 */
package krw.mods.chimage.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import krw.mods.chimage.client.ChatImageRenderer;
import krw.mods.chimage.client.ChatMathHelper;
import krw.mods.chimage.client.IChatImageClickable;
import krw.mods.chimage.client.ImageBounds;
import krw.mods.chimage.client.ImageFullScreenScreen;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatComponent.class)
public abstract class MixinChatComponent implements IChatImageClickable {

    /**
     * Added to every loop index before indexing f_93761_, so map keys in this class count from
     * that position, not from the start of the list.
     */
    @Shadow
    private int f_93763_ ;

    @Shadow
    private List<GuiMessage.Line> f_93761_;

    /**
     * Matches markers such as "[Chimage:0a1b-2c]" or "[Chimage:0a1b-2c:SPOILER]"; only hex digits
     * and hyphens are accepted between the colons.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("\\[Chimage:([0-9a-fA-F\\-]+)(:SPOILER)?\\]");

    @Shadow
    public abstract int m_93816_();

    @ModifyVariable(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/GuiMessageTag;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private Component modifyMessage(Component message) {
        // Every message reaching this addMessage overload is replaced by whatever
        // modifyMessageOnAdd returns before the method body sees it.
        return ChatImageRenderer.modifyMessageOnAdd(message);
    }

    @ModifyVariable(
            method = "addRecentChat",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private String modifyRecentChat(String message) {
        // The cheap contains check skips the regex for ordinary messages; when a marker is found,
        // replaceAll removes every match, so "hi [Chimage:ab] [Chimage:cd]" becomes "hi".
        if (message.contains("[Chimage:")) {
            Matcher matcher = UUID_PATTERN.matcher(message);
            if (matcher.find()) {
                return matcher.replaceAll("").trim();
            }
        }
        return message;
    }

    @Inject(method = "addRecentChat", at = @At("HEAD"), cancellable = true)
    private void onAddRecentChat(String message, CallbackInfo ci) {
        // Null or blank input is dropped before anything else looks at it.
        if (message == null || message.trim().isEmpty()) {
            ci.cancel();
            return;
        }

        if (message.contains("[Chimage:")) {
            Matcher matcher = UUID_PATTERN.matcher(message);
            if (matcher.find()) {
                String replaced = matcher.replaceAll("").trim();
                // A message that was only markers, for example "[Chimage:ab:SPOILER]", would be
                // empty after stripping, so it is cancelled rather than stored blank.
                if (replaced.isEmpty()) {
                    ci.cancel();
                }
            }
        }
    }

    @Inject(method = "isChatFocused", at = @At("RETURN"), cancellable = true)
    private void keepChatFocusedDuringFullScreen(CallbackInfoReturnable<Boolean> cir) {
        // While ImageFullScreenScreen is open, isChatFocused reports true whatever the original
        // result was.
        if (Minecraft.m_91087_().f_91080_ instanceof ImageFullScreenScreen) {
            cir.setReturnValue(true);
        }
    }

    // --- Visual shifting logic ---

    private final Map<Integer, Integer> lineOffsets = new HashMap<>();
    /**
     * These maps are keyed by line position relative to f_93763_ and are cleared and refilled at
     * the head of every render, so they only describe the frame being drawn.
     */
    private final Map<Integer, UUID> lineImages = new HashMap<>();
    private final Map<Integer, Integer> lineImageHeights = new HashMap<>();
    private final Map<Integer, Boolean> lineHasText = new HashMap<>();
    private final Map<Integer, Boolean> lineIsInline = new HashMap<>();
    private final Map<Integer, Boolean> lineIsSpoiler = new HashMap<>();
    private final List<ImageBounds> visibleImages = new ArrayList<>();

    @Inject(method = "render", at = @At("HEAD"))
    private void calculateOffsets(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY, CallbackInfo ci) {
        lineOffsets.clear();
        lineImages.clear();
        lineImageHeights.clear();
        lineHasText.clear();
        lineIsInline.clear();
        lineIsSpoiler.clear();
        int visibleLines = this.m_93816_();
        int currentTotalOffset = 0;
        Set<UUID> seenImages = new HashSet<>();

        // Scans up to 20 lines past visibleLines and stops at the end of f_93761_, so offsets
        // exist for lines just beyond the visible area.
        for (int lineIndex = 0; lineIndex + this.f_93763_ < this.f_93761_.size() && lineIndex < visibleLines + 20; ++lineIndex) {
            GuiMessage.Line line = this.f_93761_.get(lineIndex + this.f_93763_);
            if (line != null) {
                String[] foundTag = {null};
                // The visitor returns true to keep going, so when several characters carry a
                // chimage style, the last one seen wins.
                line.f_240339_().m_13731_((index, style, codePoint) -> {
                    if (style != null && style.m_131189_() != null && style.m_131189_().startsWith("chimage:")) {
                        foundTag[0] = style.m_131189_();
                    }
                    return true;
                });

                int thisLineOffset = currentTotalOffset;
                if (foundTag[0] != null) {
                    try {
                        // Tag layout: chimage:<uuid>:<usernameWidth>:<hasText>[:<inline>[:<spoiler>]]
                        String[] parts = foundTag[0].split(":");
                        if (parts.length >= 4) {
                            UUID imageId = UUID.fromString(parts[1]);
                            // An image UUID is counted only at its lowest-index line in this pass;
                            // later lines with the same tag get no extra height.
                            if (seenImages.add(imageId)) {
                                boolean hasText = parts[3].equals("1");
                                // Missing fields default to inline and not spoiler.
                                boolean isInline = parts.length > 4 ? parts[4].equals("1") : true;
                                boolean isSpoiler = parts.length > 5 ? parts[5].equals("1") : false;
                                // The 8 added here is used identically in every place that
                                // recomputes imgHeight, which keeps offsets, fills and drawing in
                                // agreement.
                                int imgHeight = ChatImageRenderer.getDrawHeight(imageId) + 8;
                                lineImages.put(lineIndex, imageId);
                                lineImageHeights.put(lineIndex, imgHeight);
                                lineHasText.put(lineIndex, hasText);
                                lineIsInline.put(lineIndex, isInline);
                                lineIsSpoiler.put(lineIndex, isSpoiler);

                                int fakeLinesNeeded = ChatMathHelper.getFakeLinesNeeded(imgHeight, hasText, isInline);
                                int lineHeight = ChatMathHelper.getLineHeight();
                                // Example: if getLineHeight gave 9 and getFakeLinesNeeded gave 5,
                                // nativeHeight is 54; an inline image with no text and imgHeight
                                // 48 gives extraHeight -6, while with text it needs 57, giving 3.
                                int nativeHeight = (1 + fakeLinesNeeded) * lineHeight;
                                int totalHeightNeeded = (isInline && !hasText) ? imgHeight : (imgHeight + lineHeight);
                                int extraHeight = totalHeightNeeded - nativeHeight;

                                // The image's own extra height goes into its line's offset and
                                // into the running total that every later line inherits.
                                thisLineOffset += extraHeight;
                                currentTotalOffset += extraHeight;
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // Lines without a tag, or whose tag failed to parse, still record the running
                // offset so their text moves with the lines before them.
                lineOffsets.put(lineIndex, thisLineOffset);
            }
        }
    }

    @Redirect(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;ILnet/minecraft/client/GuiMessageTag;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/ComponentRenderUtils;wrapComponents(Lnet/minecraft/network/chat/FormattedText;ILnet/minecraft/client/gui/Font;)Ljava/util/List;")
    )
    private List<FormattedCharSequence> redirectWrapComponents(FormattedText text, int width, Font font) {
        // The normal wrapping result is copied so blank lines can be appended without changing the
        // list the wrap call returned.
        List<FormattedCharSequence> wrapped = ComponentRenderUtils.m_94005_(text, width, font);
        List<FormattedCharSequence> result = new ArrayList<>(wrapped);

        String[] foundTag = {null};
        // Returning Optional.empty keeps the visit going over the whole text, so the last chimage
        // style found is used.
        text.m_7451_((style, string) -> {
            if (style != null && style.m_131189_() != null && style.m_131189_().startsWith("chimage:")) {
                foundTag[0] = style.m_131189_();
            }
            return Optional.empty();
        }, Style.f_131099_);

        if (foundTag[0] != null) {
            try {
                String[] parts = foundTag[0].split(":");
                if (parts.length >= 4) {
                    UUID imageId = UUID.fromString(parts[1]);
                    boolean hasText = parts[3].equals("1");
                    boolean isInline = parts.length > 4 ? parts[4].equals("1") : true;
                    int imgHeight = ChatImageRenderer.getDrawHeight(imageId) + 8;
                    int fakeLinesNeeded = ChatMathHelper.getFakeLinesNeeded(imgHeight, hasText, isInline);
                    // Each appended empty sequence becomes one more chat line, reserving vertical
                    // room the image will be drawn over.
                    for (int i = 0; i < fakeLinesNeeded; i++) {
                        result.add(FormattedCharSequence.f_13691_);
                    }
                }
            } catch (Exception ignored) {}
        }
        return result;
    }

    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V")
    )
    private void redirectFill(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // A result of -1 means this fill could not be matched to a line, so it is drawn with the
        // coordinates unchanged.
        int lineIndex = ChatMathHelper.getFillLineIndex(y2, this.m_93816_(), this.m_93815_());
        if (lineIndex != -1) {
            int offset = lineOffsets.getOrDefault(lineIndex, 0);
            int newY2 = y2 - offset;
            // The fill is rebuilt as exactly one line height ending at the shifted bottom,
            // whatever height the original call used.
            int newY1 = newY2 - ChatMathHelper.getLineHeight();

            UUID imageId = lineImages.get(lineIndex);
            if (imageId != null) {
                int imgHeight = lineImageHeights.getOrDefault(lineIndex, 0);
                boolean hasText = lineHasText.getOrDefault(lineIndex, false);
                boolean isInline = lineIsInline.getOrDefault(lineIndex, true);
                int fakeLinesNeeded = ChatMathHelper.getFakeLinesNeeded(imgHeight, hasText, isInline);
                int lineHeight = ChatMathHelper.getLineHeight();
                int nativeHeight = (1 + fakeLinesNeeded) * lineHeight;
                int totalHeightNeeded = (isInline && !hasText) ? imgHeight : (imgHeight + lineHeight);
                int extraHeight = totalHeightNeeded - nativeHeight;
                // The line's offset already contains its own extraHeight, so adding it back leaves
                // the bottom shifted only by earlier lines while the top keeps the full shift.
                // Example: earlier offset 0, extra 20 gives newY2 = y2 and newY1 = y2 - 20 -
                // lineHeight.
                newY2 = newY2 + extraHeight;
            }
            guiGraphics.m_280509_(x1, newY1, x2, newY2, color);
        } else {
            guiGraphics.m_280509_(x1, y1, x2, y2, color);
        }
    }

    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;III)I")
    )
    private int redirectDrawShadow(GuiGraphics guiGraphics, Font font, FormattedCharSequence text, int x, int y, int color) {
        int lineIndex = ChatMathHelper.getDrawShadowLineIndex(y, this.m_93816_(), this.m_93815_());
        // Text on lines that cannot be matched, or that have no entry, is drawn at its original y.
        int offset = lineIndex == -1 ? 0 : lineOffsets.getOrDefault(lineIndex, 0);
        return guiGraphics.m_280648_(font, text, x, y - offset, color);
    }

    /**
     * Stays at 1 until age 180, then falls quadratically to 0 at age 200. Example: age 190 gives
     * 0.95, then 0.05, then 0.5, then 0.25.
     */
    private double calculateFade(int age) {
        double fade = age / 200.0;
        fade = 1.0 - fade;
        fade *= 10.0;
        fade = Math.max(0.0, Math.min(1.0, fade));
        fade *= fade;
        return fade;
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void renderImages(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike getClickedImage, the full-screen image viewer also counts as focused here, so
        // images stay fully opaque behind it.
        boolean isChatFocused = mc.f_91080_ instanceof ChatScreen || mc.f_91080_ instanceof ImageFullScreenScreen;
        boolean isChatHidden = mc.f_91066_.m_232090_().m_231551_() == ChatVisiblity.HIDDEN;

        if (isChatHidden || this.f_93761_.isEmpty()) {
            return;
        }

        int visibleLines = this.m_93816_();
        double scale = this.m_93815_();
        // Caps the visible count at the lines that remain after f_93763_; zero or fewer means
        // nothing is drawn.
        int actualVisibleLines = Math.min(this.f_93761_.size() - this.f_93763_, visibleLines);

        if (actualVisibleLines <= 0) return;

        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();

        double guiScaledHeight = mc.m_91268_().m_85446_();
        // These steps set up the frame the images are drawn in: up to 40 above the screen's
        // bottom, forward by 50 in z, scaled by the chat scale, then inset by (2, 8).
        // getClickedImage undoes the same steps.
        poseStack.m_85837_(0.0, guiScaledHeight - 40.0, 0);
        poseStack.m_85837_(0.0, 0.0, 50.0);
        poseStack.m_85841_((float) scale, (float) scale, 1.0F);
        poseStack.m_85837_(2.0, 8.0, 0.0);

        visibleImages.clear();
        Set<UUID> seenImages = new HashSet<>();

        float localTopY = ChatMathHelper.getLocalTopY(actualVisibleLines, lineOffsets.getOrDefault(actualVisibleLines - 1, 0));
        int minX = 0;
        // Example: height 240, localTopY -100 and scale 1 give 240 - 40 - 92 = 108, so the region
        // passed to m_280588_ spans from y 108 to y 200, clamped at 0 at the top.
        int minY = Math.max(0, (int) (guiScaledHeight - 40.0 - ((Math.abs(localTopY) - 8.0) * scale)));
        int maxX = mc.m_91268_().m_85445_();
        int maxY = (int) (guiScaledHeight - 40.0);

        guiGraphics.m_280588_(minX, minY, maxX, maxY);

        // Indices run from 20 lines before f_93763_ to 20 past the visible count; negative ones
        // have no entry in lineOffsets and use offset 0.
        int startI = -20;
        int endI = visibleLines + 20;

        for (int lineIndex = startI; lineIndex < endI; ++lineIndex) {
            int msgIndex = lineIndex + this.f_93763_;
            if (msgIndex >= 0 && msgIndex < this.f_93761_.size()) {
                GuiMessage.Line line = this.f_93761_.get(msgIndex);
                if (line == null) continue;

                String[] foundTag = {null};
                line.f_240339_().m_13731_((index, style, codePoint) -> {
                    if (style != null && style.m_131189_() != null && style.m_131189_().startsWith("chimage:")) {
                        foundTag[0] = style.m_131189_();
                    }
                    return true;
                });

                if (foundTag[0] != null) {
                    try {
                        String[] parts = foundTag[0].split(":");
                        if (parts.length >= 4) {
                            UUID imageId = UUID.fromString(parts[1]);
                            if (seenImages.add(imageId)) {
                                int usernameWidth = Integer.parseInt(parts[2]);
                                boolean hasText = parts[3].equals("1");
                                boolean isInline = parts.length > 4 ? parts[4].equals("1") : true;
                                boolean isSpoiler = parts.length > 5 ? parts[5].equals("1") : false;
                                int imgHeight = ChatImageRenderer.getDrawHeight(imageId) + 8;
                                // age is measured in the same units as tickCount, counted from the
                                // line's own stored value.
                                int age = tickCount - line.f_240350_();

                                if (age < 200 || isChatFocused) {
                                    double fadeFactor = isChatFocused ? 1.0 : this.calculateFade(age);
                                    // chatOpacity maps the option value onto 0.1 to 1.0, so an
                                    // option of 0 still leaves a floor of 0.1.
                                    double chatOpacity = mc.f_91066_.m_232098_().m_231551_() * 0.9F + 0.1F;
                                    int alphaByte = (int) (255.0 * fadeFactor * chatOpacity);
                                    float alpha = (float) alphaByte / 255.0F;

                                    // Images whose alpha has faded to near zero are skipped, and
                                    // they get no bounds in visibleImages for this frame.
                                    if (alpha > 0.01F) {
                                        float textY = ChatMathHelper.getTextY(lineIndex, lineOffsets.getOrDefault(lineIndex, 0));
                                        ChatImageRenderer.drawChimage(
                                                guiGraphics, imageId, textY, imgHeight, usernameWidth,
                                                hasText, isInline, isSpoiler, alpha, visibleImages
                                        );
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        guiGraphics.m_280262_();
        guiGraphics.m_280618_();
        poseStack.m_85849_();
    }

    @Shadow
    public abstract double m_93815_();

    @Override
    public UUID getClickedImage(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        boolean isChatFocused = mc.f_91080_ instanceof ChatScreen;
        boolean isChatHidden = mc.f_91066_.m_232090_().m_231551_() == ChatVisiblity.HIDDEN;

        // Clicks only count while a ChatScreen is open, f_92062_ is false and chat is not hidden.
        if (!isChatFocused || mc.f_91066_.f_92062_ || isChatHidden) {
            return null;
        }

        double chatScale = this.m_93815_();
        // Screen coordinates are mapped back into the space used when the images were drawn: the
        // chat's bottom 40 above the screen's, then the chat scale, then the (2, 8) inset.
        double internalX = mouseX / chatScale - 2.0;
        double internalY = (mouseY - (mc.m_91268_().m_85446_() - 40.0)) / chatScale - 8.0;

        // Returns the first listed image whose bounds contain the point, edges included. Example:
        // mouseY 150 on a 240-high screen at scale 1 gives internalY (150 - 200) - 8 = -58.
        for (ImageBounds bounds : this.visibleImages) {
            if (internalX >= bounds.x && internalX <= bounds.x + bounds.width &&
                    internalY >= bounds.y && internalY <= bounds.y + bounds.height) {
                return bounds.imageId;
            }
        }
        return null;
    }
}
