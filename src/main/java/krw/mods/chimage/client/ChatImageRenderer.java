/*
 * Turns chat messages that carry an image reference into components whose style holds a layout
 * string, and draws the image for those messages in the chat. modifyMessageOnAdd finds the image
 * id in one of two places: an OPEN_URL click event that starts with the configured placeholder
 * URL, or a literal "[Chimage:...]" tag. It then strips the reference, measures the sender prefix
 * and stores "chimage:uuid:prefixWidth:hasText:inline:spoiler" in the component's style.
 * drawChimage takes those values each frame. It sizes the image to fit 250x72, keeps per-image
 * spoiler fade state in static maps, and appends each drawn rectangle to the caller's bounds list.
 * Hover results are left in public static fields.
 */
package krw.mods.chimage.client;

import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders inline images in Minecraft chat messages.
 *
 * This renderer detects chat messages carrying a Chimage image reference,
 * tags them with layout metadata and draws the corresponding image texture
 * aligned with the message text.
 */
public class ChatImageRenderer {

    /**
     * Schedules a chat rescale on the client executor and returns the message unchanged; the
     * rescale runs later, so the returned message is the same object that was passed in.
     */
    public static Component processImageMessage(Component message) {
        // Rescale the chat on the client thread so the message layout is refreshed
        net.minecraft.client.Minecraft.m_91087_().execute(() -> {
            net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93076_().m_93769_();
        });
        return message;
    }

    /**
     * Per-image time of the previous drawChimage frame in milliseconds, used to turn the blur fade
     * rate into a per-frame step.
     */
    private static final java.util.Map<java.util.UUID, Long> lastRenderTimes = new java.util.HashMap<>();
    /**
     * Per-image spoiler blur amount clamped to 0..1, where 1 is fully blurred and 0 fully
     * revealed; a missing entry reads as 1, so a spoiler starts blurred.
     */
    private static final java.util.Map<java.util.UUID, Float> blurFades = new java.util.HashMap<>();
    /**
     * Id of the image under the mouse in the latest drawChimage call that found a hover; it is not
     * reset when nothing is hovered, so it keeps the last hovered id.
     */
    public static java.util.UUID lastHoveredImage = null;
    /**
     * Whether lastHoveredImage was drawn as a spoiler, written together with it.
     */
    public static boolean lastHoveredIsSpoiler = false;
    // Set by drawChimage each frame to indicate if the remix button is currently hovered
    public static boolean lastHoveredRemixButton = false;

    /**
     * Eye icons drawn over a blurred spoiler, open while hovered and closed otherwise, and the
     * play icon shown over a paused animation.
     */
    private static final ResourceLocation EYE_ICON = ResourceHelper.create("chimage", "textures/gui/eye.png");
    private static final ResourceLocation CLOSED_EYE_ICON = ResourceHelper.create("chimage", "textures/gui/closed_eye.png");
    private static final ResourceLocation PLAY_ICON = ResourceHelper.create("chimage", "textures/gui/play.png");
    /**
     * Shared bounds list; drawChimage appends to whichever list it is given as a parameter, and
     * nothing in this class clears this one.
     */
    public static final java.util.List<ImageBounds> visibleImages = new java.util.ArrayList<>();

    /**
     * Schedules the same chat rescale as processImageMessage; the given imageId is not read.
     */
    public static void expandImageSpace(java.util.UUID imageId) {
        // Rescale the chat on the client thread so the message layout is refreshed
        net.minecraft.client.Minecraft.m_91087_().execute(() -> {
            net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93076_().m_93769_();
        });
    }

    /**
     * With images hidden by config, every message passes through untouched, including screenshot
     * notices.
     */
    public static Component modifyMessageOnAdd(Component message) {
        if (krw.mods.chimage.ClientConfig.hideImages) {
            return message;
        }

        // Only translatable messages have a key; for literal messages key stays null and the
        // screenshot branch is skipped.
        String key = null;
        if (message.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
            key = tc.m_237508_();
        }
        if ("screenshot.success".equals(key)) {
            String path = null;
            // Takes the path from the first sibling whose click event is OPEN_FILE; if none has
            // one, no button is added and processing continues with the image search below.
            for (Component sibling : message.m_240407_()) {
                if (sibling.m_7383_() != null && sibling.m_7383_().m_131182_() != null) {
                    if (sibling.m_7383_().m_131182_().m_130622_() == net.minecraft.network.chat.ClickEvent.Action.OPEN_FILE) {
                        path = sibling.m_7383_().m_131182_().m_130623_();
                        break;
                    }
                }
            }
            if (path != null) {
                String finalPath = path;
                // The leading newline puts the button on its own line, and clicking it runs
                // "/dummy " followed by the screenshot path.
                net.minecraft.network.chat.MutableComponent btn = Component.m_237113_("\n[Attach to Chimage]")
                        .m_130940_(net.minecraft.ChatFormatting.BLUE)
                        .m_130940_(net.minecraft.ChatFormatting.UNDERLINE)
                        .m_130938_(style -> style
                                .m_131142_(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/dummy " + finalPath))
                                .m_131144_(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.f_130831_, Component.m_237113_("Click to load this screenshot as an attachment"))));
                // A mutable message is extended in place, so the caller's object also gains the
                // button; otherwise a copy is extended.
                net.minecraft.network.chat.MutableComponent newMsg = message instanceof net.minecraft.network.chat.MutableComponent mc ? mc : message.m_6881_();
                return newMsg.m_7220_(btn);
            }
        }

        // The click-event search runs first; the plain-text tag search below is used only when no
        // placeholder URL is found.
        String uuidStr = findChimageUuid(message);
        Component cleanComp = message;
        boolean isSpoiler = false;

        if (uuidStr != null) {
            // ":SPOILER" is 8 characters, so an id such as "abc:SPOILER" becomes "abc" with
            // isSpoiler set.
            if (uuidStr.endsWith(":SPOILER")) {
                isSpoiler = true;
                uuidStr = uuidStr.substring(0, uuidStr.length() - 8);
            }
            // Rebuilds the tree without the placeholder parts, keeping the rest of the styling.
            cleanComp = removeChimageComponent(message);
        } else {
            // Fallback on the flattened text: "<Steve> hi [Chimage:id] there" gives start at the
            // tag, start + 9 skips "[Chimage:", uuidStr is "id", and the clean text is "<Steve> hi
            // there" as a plain literal with all styling lost.
            String str = message.getString();
            if (str.contains("[Chimage:")) {
                int start = str.indexOf("[Chimage:");
                int end = str.indexOf("]", start);
                // Without a closing bracket after the tag, uuidStr stays null and the original
                // message is returned.
                if (end != -1) {
                    uuidStr = str.substring(start + 9, end);
                    if (uuidStr.endsWith(":SPOILER")) {
                        isSpoiler = true;
                        uuidStr = uuidStr.substring(0, uuidStr.length() - 8);
                    }
                    String before = str.substring(0, start);
                    String after = str.substring(end + 1);
                    cleanComp = Component.m_237113_(before + after);
                }
            }
        }

        if (uuidStr != null) {
            net.minecraft.network.chat.MutableComponent finalComp;

            String cleanText = cleanComp.getString();
            // The first "> " found wins, then "] ", then ": "; the prefix keeps the two separator
            // characters, so "<Steve> hi" gives index 6 and username "<Steve> ".
            int usernameEnd = cleanText.indexOf("> ");
            if (usernameEnd == -1) usernameEnd = cleanText.indexOf("] ");
            if (usernameEnd == -1) usernameEnd = cleanText.indexOf(": ");

            String username = "";
            if (usernameEnd != -1) {
                username = cleanText.substring(0, usernameEnd + 2);
            }

        // The prefix width in font pixels becomes the x position where the image is drawn.
        int usernameWidth = net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(username);

        // Check if ChatHeads mod is present and add space for head
        int chatHeadsWidth = getChatHeadsWidth(cleanComp);
        // When no chat-head font components are present but a chat-heads mod is loaded, a
        // configured offset is added instead; when head components are found, their width plus 2
        // px is used.
        if (chatHeadsWidth == 0) {
            if (dev.architectury.platform.Platform.isModLoaded("chatheads") || dev.architectury.platform.Platform.isModLoaded("chat_heads")) {
                usernameWidth += krw.mods.chimage.ClientConfig.chatHeadsOffset;
            }
        } else {
            usernameWidth += 2; // padding between icon and text
        }

        // username is a prefix of cleanText, so this substring is always in range; an empty prefix
        // leaves the whole text.
        String remainingText = cleanText.substring(username.length());
        boolean hasText = !remainingText.trim().isEmpty();
        // A message made only of the image, with no sender prefix and no text, is always drawn
        // inline, whatever the config says.
        boolean forceInline = username.isEmpty() && !hasText;
        boolean isInlineConfig = forceInline || krw.mods.chimage.ClientConfig.renderImagesInline;

        // Example: id "abc", prefix width 40, text present, inline on, no spoiler gives
        // "chimage:abc:40:1:1:0"; the parser of this string must keep the same field order.
        String metadata = "chimage:" + uuidStr + ":" + usernameWidth + ":" + (hasText ? "1" : "0") + ":" + (isInlineConfig ? "1" : "0") + ":" + (isSpoiler ? "1" : "0");
        finalComp = cleanComp instanceof net.minecraft.network.chat.MutableComponent mc ? mc : cleanComp.m_6881_();
        // An empty text is replaced with a single-space literal so the message still has a line;
        // any styling of cleanComp is dropped here.
        if (cleanText.isEmpty()) {
            finalComp = Component.m_237113_(" ");
        }
        // The down arrow marks a message whose image is drawn below it, and is added only when a
        // sender prefix exists with no other text.
        if (!hasText && !krw.mods.chimage.ClientConfig.renderImagesInline && !username.isEmpty() && krw.mods.chimage.ClientConfig.showNonInlineArrow) {
            finalComp.m_7220_(Component.m_237113_("↓"));
        }
        // The metadata goes into the top-level style of the component, keeping its other style
        // values.
        finalComp.m_6270_(finalComp.m_7383_().m_131138_(metadata));
            return finalComp;
        }

        // Reached only when no image id was found by either search.
        return message;
    }

    /**
     * Sums the rendered width of every component whose style font id contains "chatheads" or
     * "chat_heads", walking siblings recursively; translatable arguments are not searched, and the
     * result is 0 when nothing matches or the input is null.
     */
    public static int getChatHeadsWidth(Component component) {
        if (component == null) return 0;
        int width = 0;
        if (component.m_7383_() != null && component.m_7383_().m_131192_() != null) {
            String fontStr = component.m_7383_().m_131192_().toString();
            if (fontStr.contains("chatheads") || fontStr.contains("chat_heads")) {
                width += net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(component.getString());
            }
        }
        for (Component sibling : component.m_7360_()) {
            width += getChatHeadsWidth(sibling);
        }
        return width;
    }

    /**
     * Recursively searches the component tree for a ClickEvent OPEN_URL matching the
     * configured placeholder URL, and returns the part of the URL after the placeholder.
     *
     * @param comp the root Component to search
     * @return the UUID string if found, or null otherwise
     */
    private static String findChimageUuid(Component comp) {
        // The search is depth first: the component's own click event, then any component arguments
        // of a translatable, then siblings, returning the first match.
        if (comp.m_7383_() != null && comp.m_7383_().m_131182_() != null) {
            net.minecraft.network.chat.ClickEvent ce = comp.m_7383_().m_131182_();
            if (ce.m_130622_() == net.minecraft.network.chat.ClickEvent.Action.OPEN_URL) {
                String url = ce.m_130623_();
                String placeholder = krw.mods.chimage.ServerConfig.placeholderUrl;
                if (url != null && url.startsWith(placeholder)) {
                    return url.substring(placeholder.length());
                }
            }
        }
        if (comp.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
            for (Object arg : tc.m_237523_()) {
                if (arg instanceof Component ac) {
                    String found = findChimageUuid(ac);
                    if (found != null) return found;
                }
            }
        }
        for (Component sibling : comp.m_7360_()) {
            String found = findChimageUuid(sibling);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns a rebuilt tree in which a component with a placeholder OPEN_URL click, or with
     * literal text starting with the placeholder or equal to the attachment notice, becomes an
     * empty component; its own siblings are dropped along with it.
     */
    private static Component removeChimageComponent(Component comp) {
        if (comp.m_7383_() != null && comp.m_7383_().m_131182_() != null) {
            net.minecraft.network.chat.ClickEvent ce = comp.m_7383_().m_131182_();
            if (ce.m_130622_() == net.minecraft.network.chat.ClickEvent.Action.OPEN_URL) {
                String url = ce.m_130623_();
                String placeholder = krw.mods.chimage.ServerConfig.placeholderUrl;
                if (url != null && url.startsWith(placeholder)) {
                    return Component.m_237119_();
                }
            }
        }

        if (comp.m_214077_() instanceof net.minecraft.network.chat.contents.LiteralContents lc) {
            String text = lc.f_237368_();
            String placeholder = krw.mods.chimage.ServerConfig.placeholderUrl;
            if (text != null && (text.startsWith(placeholder) || text.equals("[Image attached via Chimage]"))) {
                return Component.m_237119_();
            }
        }

        // Non-matching components are copied shallowly with their style, and siblings are re-added
        // below after cleaning.
        net.minecraft.network.chat.MutableComponent copy = comp.m_6879_();
        copy.m_6270_(comp.m_7383_());

        // Translatable arguments are cleaned one by one while non-component arguments are kept as
        // they are, so the placeholder can be removed from inside a formatted chat line.
        if (comp.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
            Object[] args = tc.m_237523_();
            Object[] newArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component ac) {
                    newArgs[i] = removeChimageComponent(ac);
                } else {
                    newArgs[i] = args[i];
                }
            }
            copy = Component.m_237110_(tc.m_237508_(), newArgs);
            // Restore the style lost when rebuilding the translatable component
            copy.m_6270_(comp.m_7383_());
        }

        // Every sibling is cleaned recursively and appended in its original order.
        for (Component sibling : comp.m_7360_()) {
            copy.m_7220_(removeChimageComponent(sibling));
        }

        return copy;
    }

    /**
     * Calculates the drawn height for an image based on max display size (250x72, width capped to chat width).
     */
    private static int calculateDrawHeight(int imgWidth, int imgHeight) {
        // Converts pixel size to GUI size by dividing by the GUI scale, then fits width and then
        // height; e.g. 1000x500 at scale 2 gives 500x250, width 250 scales it to 250x125, height
        // 72 scales it to 144x72, and 72 is returned.
        int chatWidth = net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93076_().m_93813_();
        double guiScale = net.minecraft.client.Minecraft.m_91087_().m_91268_().m_85449_();
        // A non-positive scale is treated as 1 to avoid dividing by zero or flipping the sign.
        if (guiScale <= 0) guiScale = 1.0;
        int drawWidth = (int) (imgWidth / guiScale);
        int drawHeight = (int) (imgHeight / guiScale);

        int maxW = 250, maxH = 72;
        // Cap maxW to chat width so images don't overflow when chat is narrow
        if (maxW > chatWidth) {
            maxW = chatWidth;
        }

        if (drawWidth > maxW) {
            double scale = (double) maxW / drawWidth;
            drawWidth = maxW;
            drawHeight = (int) (drawHeight * scale);
        }
        if (drawHeight > maxH) {
            double scale = (double) maxH / drawHeight;
            drawHeight = maxH;
            drawWidth = (int) (drawWidth * scale);
        }
        return drawHeight;
    }

    /**
     * Returns the drawn height (in chat coordinates) for an image.
     */
    public static int getDrawHeight(java.util.UUID imageId) {
        // dims holds width then height in pixels; without them a fixed 18 is returned.
        int[] dims = TextureDimensions.get(imageId);
        if (dims != null) {
            return calculateDrawHeight(dims[0], dims[1]);
        }
        return 18; // Fallback height when dimensions are unknown
    }

    /**
     * Draws a tooltip-style box whose corner pixels are left empty, with all colours scaled by
     * alpha; nothing is drawn when the config disables it or alpha maps to 3 or less out of 255.
     */
    static void drawTooltipBackground(net.minecraft.client.gui.GuiGraphics guiGraphics, int x, int y, int width, int height, float alpha) {
        if (krw.mods.chimage.ClientConfig.disableTooltipBackground) return;

        int a = (int) (alpha * 255);
        if (a <= 3) return;

        // With alpha 0.5 the background alpha is 120 and the border alpha 40, each shifted into
        // the top byte of the ARGB colour.
        int bgA = (int) (240 * alpha);
        int borderA = (int) (80 * alpha);

        int bgColor = (bgA << 24) | 0x100010;
        int borderStart = (borderA << 24) | 0x5000ff;
        int borderEnd = (borderA << 24) | 0x28007f;

        // Centre
        guiGraphics.m_280509_(x + 1, y, x + width - 1, y + height, bgColor);
        // Left
        guiGraphics.m_280509_(x, y + 1, x + 1, y + height - 1, bgColor);
        // Right
        guiGraphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, bgColor);

        // Top & bottom border lines
        guiGraphics.m_280509_(x + 1, y, x + width - 1, y + 1, borderStart);
        // Only the bottom edge uses the darker border colour; the top, left and right edges use
        // the lighter one.
        guiGraphics.m_280509_(x + 1, y + height - 1, x + width - 1, y + height, borderEnd);

        // Left & Right perimeter lines
        guiGraphics.m_280509_(x, y + 1, x + 1, y + height - 1, borderStart);
        guiGraphics.m_280509_(x + width - 1, y + 1, x + width, y + height - 1, borderStart);
    }

    /**
     * Draws a chat image, its loading state or a load button, and records its bounds in visibleImages.
     */
    public static void drawChimage(net.minecraft.client.gui.GuiGraphics guiGraphics, java.util.UUID imageId, float textBottomY,
                                   int paddedDrawHeight, int usernameWidth, boolean hasText, boolean isInline, boolean isSpoiler, float alpha, java.util.List<ImageBounds> visibleImages) {
        // This first lookup ignores hover and only picks the branch: texture ready, image still
        // arriving, or neither.
        ResourceLocation loc = isSpoiler ? ClientImageReceiver.getSpoilerTexture(imageId, false) : ClientImageReceiver.getTexture(imageId, false);

        float yOffset;
        // Inline images without text move up one line height so they start on the message's own
        // line; non-inline images start at x 0.
        if (isInline) {
            // Position image at the start of the message's line
            yOffset = hasText ? textBottomY : (textBottomY - ChatMathHelper.getLineHeight());
        } else {
            // Fallback for non-inline images
            yOffset = textBottomY;
            usernameWidth = 0;
        }

        if (loc != null) {
            int[] dims = TextureDimensions.get(imageId);
            // With unknown dimensions or no reserved height, nothing is drawn and no bounds are
            // recorded, even though a texture exists.
            if (dims != null && paddedDrawHeight > 0) {
                int imgWidth = dims[0];
                int imgHeight = dims[1];

                int chatWidth = net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93076_().m_93813_();
                double guiScale = net.minecraft.client.Minecraft.m_91087_().m_91268_().m_85449_();
                if (guiScale <= 0) guiScale = 1.0;

                // Same fitting as calculateDrawHeight, kept inline because the width is needed
                // here as well.
                int drawWidth = (int) (imgWidth / guiScale);
                int drawHeight = (int) (imgHeight / guiScale);

                int maxW = 250, maxH = 72;
                if (maxW > chatWidth) {
                    maxW = chatWidth;
                }

                double scale = 1.0;
                if (drawWidth > maxW) {
                    scale = (double) maxW / drawWidth;
                    drawWidth = maxW;
                    drawHeight = (int) (drawHeight * scale);
                }
                if (drawHeight > maxH) {
                    scale = (double) maxH / drawHeight;
                    drawHeight = maxH;
                    drawWidth = (int) (drawWidth * scale);
                }

                int innerDrawHeight = drawHeight;
                int innerDrawWidth = drawWidth;

                int paddedWidth;
                int paddingOffset;

                // Without a background, the image is grown to fill the padding: 144x72 becomes
                // 160x80, since the height gains 8 and the width scales by 80/72; otherwise 4 px
                // of padding sits on each side.
                if (krw.mods.chimage.ClientConfig.disableTooltipBackground) {
                    // Expand image dimensions by 8 pixels total (4px on each side)
                    innerDrawHeight += 8;
                    double scaleUp = (double) innerDrawHeight / (innerDrawHeight - 8);
                    innerDrawWidth = (int) (innerDrawWidth * scaleUp);
                    paddedWidth = innerDrawWidth;
                    paddingOffset = 0;
                } else {
                    paddedWidth = innerDrawWidth + 8;
                    paddingOffset = 4;
                    drawTooltipBackground(guiGraphics, usernameWidth, (int)yOffset, paddedWidth, paddedDrawHeight, alpha);
                }

                // Hover effect and interactive state
            boolean isHovered = false;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // Cursor position scaled by the ratio of two window sizes so it is comparable with the
            // chat's drawing coordinates.
            double mouseX = mc.f_91067_.m_91589_() * (double)mc.m_91268_().m_85445_() / (double)mc.m_91268_().m_85443_();
            double mouseY = mc.f_91067_.m_91594_() * (double)mc.m_91268_().m_85446_() / (double)mc.m_91268_().m_85444_();
            double chatScale = mc.f_91065_.m_93076_().m_93815_();
            // The chat's bottom sits 40px above the screen's, then the chat scale, then the (2, 8)
            // inset: undone in that order, this gives the coordinate space that yOffset uses.
            double internalX = mouseX / chatScale - 2.0;
            double internalY = (mouseY - (mc.m_91268_().m_85446_() - 40.0)) / chatScale - 8.0;

            // Inclusive hit test against the padded rectangle, including the background border.
            if (internalX >= usernameWidth && internalX <= usernameWidth + paddedWidth &&
                internalY >= yOffset && internalY <= yOffset + paddedDrawHeight) {
                isHovered = true;
            }

            // Spoilers only pass the hover state to the texture once fully revealed
            boolean canHoverPlay = !isSpoiler || blurFades.getOrDefault(imageId, 1.0f) <= 0.0f;
            boolean textureHoverState = isHovered && canHoverPlay;
            // Fetched again with the hover state so animated textures can react to hover.
            loc = isSpoiler ? ClientImageReceiver.getSpoilerTexture(imageId, textureHoverState) : ClientImageReceiver.getTexture(imageId, textureHoverState);

            // Delta time for smooth animation
            long now = System.currentTimeMillis();
            // On an image's first frame lastTime equals now, so dt is 0 and the fade does not
            // jump.
            long lastTime = lastRenderTimes.getOrDefault(imageId, now);
            float dt = (now - lastTime) / 1000.0f;
            lastRenderTimes.put(imageId, now);

            float fade = blurFades.getOrDefault(imageId, 1.0f);

            // Spoilers revealed by click stay clear when hover-to-unblur is off
            boolean unblurred = !krw.mods.chimage.ClientConfig.unblurOnHover && ClientImageReceiver.unblurredSpoilers.contains(imageId);

            // The fade changes by 5 per second, so a full blur or reveal takes 0.2 s; at dt 0.016
            // each frame moves it by 0.08.
            if (isHovered) {
                lastHoveredImage = imageId;
                lastHoveredIsSpoiler = isSpoiler;
                if (unblurred || krw.mods.chimage.ClientConfig.unblurOnHover) {
                    fade -= dt * 5.0f;
                } else {
                    fade += dt * 5.0f;
                }
            } else {
                if (unblurred) {
                    fade -= dt * 5.0f; // fade to clear
                } else {
                    fade += dt * 5.0f; // fade back to blurred
                }
            }

            // Clamped before storing so later frames start from a value between 0 and 1.
            fade = Math.max(0.0f, Math.min(1.0f, fade));
            blurFades.put(imageId, fade);

            // Pause a spoiler GIF once it is fully blurred again
            if (!krw.mods.chimage.ClientConfig.autoplayGifs && isSpoiler && fade >= 1.0f) {
                ClientImageReceiver.pauseGif(imageId);
            }

            // The texture's x, past the sender prefix and the padding; bounds below use the
            // unpadded usernameWidth.
            int xOffset = usernameWidth + paddingOffset;

            // Cross-fade between the original and blurred textures for spoilers
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();

            // While partly blurred, the original is drawn at alpha times (1 - fade) under the
            // blurred texture at alpha times fade, so the two weights always add up to the full
            // alpha.
            if (isSpoiler && fade > 0.0f) {
                // Draw the original image underneath while the blur fades
                if (fade < 1.0f) {
                    ResourceLocation originalLoc = ClientImageReceiver.getTexture(imageId, textureHoverState);
                    if (originalLoc != null) {
                        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, originalLoc);
                        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha * (1.0f - fade));
                        TextureHelper.blitWithBlend(guiGraphics, originalLoc, xOffset, (int)yOffset + paddingOffset, innerDrawWidth, innerDrawHeight, 0.0f, 0.0f, innerDrawWidth, innerDrawHeight, innerDrawWidth, innerDrawHeight);
                    }
                }

                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, loc);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha * fade);
                TextureHelper.blitWithBlend(guiGraphics, loc, xOffset, (int)yOffset + paddingOffset, innerDrawWidth, innerDrawHeight, 0.0f, 0.0f, innerDrawWidth, innerDrawHeight, innerDrawWidth, innerDrawHeight);
            } else {
                // Fully revealed spoilers use the original texture
                if (isSpoiler && fade <= 0.0f) {
                    loc = ClientImageReceiver.getTexture(imageId, textureHoverState);
                }
                com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, loc);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
                TextureHelper.blitWithBlend(guiGraphics, loc, xOffset, (int)yOffset + paddingOffset, innerDrawWidth, innerDrawHeight, 0.0f, 0.0f, innerDrawWidth, innerDrawHeight, innerDrawWidth, innerDrawHeight);
            }
            // Resets the shader colour so the later icons and overlays are not tinted by the fade
            // alpha.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            // The 24 px icon drops to 12 px when either side of the image is under 32 px.
            if (isSpoiler && fade > 0.0f) {
                // Draw eye icon centred, smaller if the image is small
                int icSize = 24;
                if (innerDrawWidth < 32 || innerDrawHeight < 32) {
                    icSize = 12;
                }
                int iconX = xOffset + (innerDrawWidth - icSize) / 2;
                int iconY = (int)yOffset + paddingOffset + (innerDrawHeight - icSize) / 2;

                ResourceLocation icon = isHovered ? EYE_ICON : CLOSED_EYE_ICON;
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, alpha * fade);
                // The eye icon fades out together with the blur
                TextureHelper.blitWithBlend(guiGraphics, icon, iconX, iconY, icSize, icSize, 0.0f, 0.0f, icSize, icSize, icSize, icSize);
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
            }

            // Draw play icon if an animation is paused
            if (ClientImageReceiver.isAnimatedTexture(imageId) && !ClientImageReceiver.isPlaying(imageId, textureHoverState)) {
                if (!isSpoiler || fade <= 0.0f) {
                    int cx = xOffset + innerDrawWidth / 2;
                    int cy = (int)yOffset + paddingOffset + innerDrawHeight / 2;
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
            TextureHelper.blitWithBlend(guiGraphics, PLAY_ICON, cx - 7, cy - 7, 15, 15, 0.0f, 0.0f, 15, 15, 15, 15);
                    guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
                }
            }

            // Draw dark overlay if waiting for the next GIF frame
            if (ClientImageReceiver.isWaitingForNextFrame(imageId)) {
                if (!isSpoiler || fade <= 0.0f) {
                    // The semi-transparent black overlay dims the frame while the next GIF frame
                    // is awaited.
                    guiGraphics.m_280509_(xOffset, (int)yOffset + paddingOffset, xOffset + innerDrawWidth, (int)yOffset + paddingOffset + innerDrawHeight, 0x88000000);

                long time = System.currentTimeMillis();
                // Spinner of 8 dots around the centre; trailing dots fade out
                int currentDot = (int)((time % 800) / 100); // 0-7: index of the lit dot, advancing every 100ms

                // Distance of the dots from the centre, clamped to 5..9
                int offset = Math.min(innerDrawWidth, innerDrawHeight) / 5;
                if (offset < 5) offset = 5;
                if (offset > 9) offset = 9;

                // Dot size is 40% of the distance from the centre
                int boxHalf = Math.max(1, (int)(offset * 0.4));

                // Text is shown only after buffering has happened once before and the image is at
                // least 40 px tall.
                boolean isInitialBuffer = !ClientImageReceiver.hasHitBufferAtLeastOnce(imageId);
                boolean canDrawText = !isInitialBuffer && innerDrawHeight >= 40;

                int centerX = xOffset + innerDrawWidth / 2;
                int centerY = (int)yOffset + paddingOffset + innerDrawHeight / 2;
                if (canDrawText) {
                    centerY -= 6; // Offset up if there is room for the text below
                }

                // The 8 dot positions around the centre
                int[][] gridOffsets = {
                    {-offset, -offset},       // 0: top-left corner
                    {0, -offset},             // 1: top
                    {offset, -offset},        // 2: top-right corner
                    {offset, 0},              // 3: right
                    {offset, offset},         // 4: bottom-right corner
                    {0, offset},              // 5: bottom
                    {-offset, offset},        // 6: bottom-left corner
                    {-offset, 0}              // 7: left
                };

                // Previous positions fade out behind the current dot
                for (int i = 0; i < 8; i++) {
                    // diff counts how many steps a dot is behind the lit one: with dot 3 lit, dot
                    // 2 gets 0.7, dot 1 gets 0.4 and the rest 0.15.
                    int diff = (currentDot - i + 8) % 8;
                    float dotAlpha = 0.15f; // base alpha for inactive dots
                    if (diff == 0) dotAlpha = 1.0f;   // current dot
                    else if (diff == 1) dotAlpha = 0.7f;
                    else if (diff == 2) dotAlpha = 0.4f;

                    int dotA = (int)(dotAlpha * 255 * alpha);
                    int dotColor = (dotA << 24) | 0x00FFFFFF;
                    int dx = gridOffsets[i][0];
                    int dy = gridOffsets[i][1];
                    guiGraphics.m_280509_(centerX + dx - boxHalf, centerY + dy - boxHalf, centerX + dx + boxHalf, centerY + dy + boxHalf, dotColor);
                }

                // Draw "Buffering.", "Buffering..", "Buffering..."
                if (canDrawText) {
                    String bufText = "Buffering";
                    // One more dot every 300ms, cycling every 1200ms
                    int textDots = (int)((time % 1200) / 300);
                    for (int i = 0; i < textDots; i++) bufText += ".";

                    int textW = mc.f_91062_.m_92895_(bufText);
                    int textX = xOffset + (innerDrawWidth - textW) / 2;
                    int textY = centerY + offset + 6;

                    int textColor = ((int)(255 * alpha) << 24) | 0xFFFFFF;
                    guiGraphics.m_280056_(mc.f_91062_, bufText, textX, textY, textColor, true);
                }
                }
            }

            // Remix button overlay
            int remixSize = (innerDrawWidth >= 32 && innerDrawHeight >= 32) ? 10 : 8;
            boolean isTooSmallForRemix = innerDrawWidth < remixSize * 4 || innerDrawHeight < remixSize * 4;
            boolean showRemix = krw.mods.chimage.ClientConfig.showRemixButton && isHovered && (!isSpoiler || fade <= 0.0f) && !ClientImageReceiver.isWaitingForNextFrame(imageId) && !isTooSmallForRemix;
            boolean remixHovered = false;
            if (showRemix) {
                // Button in the top-right corner of the image, in the same coordinates as internalX/internalY
                int expandX = xOffset + innerDrawWidth - remixSize - 3;
                int expandY = (int)yOffset + paddingOffset + 3;

                // Check mouse against button bounds + 2px slop
                remixHovered = internalX >= expandX - 2 && internalX <= expandX + remixSize + 2
                            && internalY >= expandY - 2 && internalY <= expandY + remixSize + 2;

                guiGraphics.m_280168_().m_85836_();
                // Pushed forward by 50 on the z axis so the button sits over the image.
                guiGraphics.m_280168_().m_85837_(0, 0, 50);

                // Overlay background, darker on hover
                float bgOpacity = remixHovered ? (0.56f * alpha) : (0.37f * alpha);
                guiGraphics.m_280246_(0.06f, 0.06f, 0.06f, bgOpacity);
                // The one-pixel white texture, tinted by the shader colour, fills a square 2 px
                // larger than the icon on each side.
                TextureHelper.blitWithBlend(guiGraphics, TextureHelper.getWhiteTexture(), expandX - 2, expandY - 2, remixSize + 4, remixSize + 4, 0.0f, 0.0f, 1, 1, 1, 1);
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);

                // Remix icon
                float iconAlpha = remixHovered ? 1.0f : 0.8f;
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, iconAlpha * alpha);
                TextureHelper.blitWithBlend(guiGraphics, krw.mods.chimage.client.editor.EditorIcons.REMIX_ICON, expandX, expandY, remixSize, remixSize, 0.0f, 0.0f, remixSize, remixSize, remixSize, remixSize);
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);

                guiGraphics.m_280168_().m_85849_();
            }

            // Only update button hover state if this image is actually being hovered;
            // otherwise drawChimage for other images would immediately clobber it to false.
            if (isHovered) {
                lastHoveredRemixButton = remixHovered;
            } else if (imageId.equals(lastHoveredImage)) {
                lastHoveredRemixButton = false;
            }

            // Debug: show the image bounds
            if (krw.mods.chimage.ClientConfig.viewBoundingBoxes) {
                // The debug box matches exactly the rectangle recorded in the bounds below.
                guiGraphics.m_280509_(usernameWidth, (int)yOffset, usernameWidth + paddedWidth, (int)yOffset + paddedDrawHeight, 0x55FF0000);
            }

            // Bounds are recorded only in this branch when dimensions are known, in the same chat
            // coordinates as the hit test.
            visibleImages.add(new ImageBounds(imageId, usernameWidth, yOffset, paddedWidth, paddedDrawHeight));
            }
        } else if (ClientImageReceiver.isReceiving(imageId)) {
            // Draw the loading spinner in the space the image will take
            int[] dims = TextureDimensions.get(imageId);
            if (dims != null && paddedDrawHeight > 0) {
                int imgWidth = dims[0];
                int imgHeight = dims[1];

                int chatWidth = net.minecraft.client.Minecraft.m_91087_().f_91065_.m_93076_().m_93813_();
                double guiScale = net.minecraft.client.Minecraft.m_91087_().m_91268_().m_85449_();
                if (guiScale <= 0) guiScale = 1.0;

                int drawWidth = (int) (imgWidth / guiScale);
                int drawHeight = (int) (imgHeight / guiScale);

                int maxW = 250, maxH = 72;
                if (maxW > chatWidth) {
                    maxW = chatWidth;
                }

                double scale = 1.0;
                if (drawWidth > maxW) {
                    scale = (double) maxW / drawWidth;
                    drawWidth = maxW;
                    drawHeight = (int) (drawHeight * scale);
                }
                if (drawHeight > maxH) {
                    scale = (double) maxH / drawHeight;
                    drawHeight = maxH;
                    drawWidth = (int) (drawWidth * scale);
                }

                int innerDrawWidth = drawWidth;
                int innerDrawHeight = drawHeight;
                int paddedWidth = innerDrawWidth + 8;
                drawTooltipBackground(guiGraphics, usernameWidth, (int)yOffset, paddedWidth, paddedDrawHeight, alpha);

                long time = System.currentTimeMillis();
                int currentDot = (int)((time % 800) / 100); // 0-7

                int offset = Math.min(innerDrawWidth, innerDrawHeight) / 5;
                if (offset < 5) offset = 5;
                if (offset > 9) offset = 9;

                int boxHalf = Math.max(1, (int)(offset * 0.4));

                // The loading text is left out for GIFs and for images under 40 px tall.
                boolean canDrawText = !ClientImageReceiver.isGif.contains(imageId) && innerDrawHeight >= 40;

                // Centred inside the 4 px padding, matching where the finished image will sit.
                int centerX = usernameWidth + 4 + innerDrawWidth / 2;
                int centerY = (int)yOffset + 4 + innerDrawHeight / 2;
                if (canDrawText) centerY -= 6;

                int[][] gridOffsets = {
                    {-offset, -offset},       // 0: top-left corner
                    {0, -offset},             // 1: top
                    {offset, -offset},        // 2: top-right corner
                    {offset, 0},              // 3: right
                    {offset, offset},         // 4: bottom-right corner
                    {0, offset},              // 5: bottom
                    {-offset, offset},        // 6: bottom-left corner
                    {-offset, 0}              // 7: left
                };

                for (int i = 0; i < 8; i++) {
                    int diff = (currentDot - i + 8) % 8;
                    float dotAlpha = 0.15f;
                    if (diff == 0) dotAlpha = 1.0f;
                    else if (diff == 1) dotAlpha = 0.7f;
                    else if (diff == 2) dotAlpha = 0.4f;

                    int dotA = (int)(dotAlpha * 255 * alpha);
                    int dotColor = (dotA << 24) | 0x00FFFFFF;
                    int dx = gridOffsets[i][0];
                    int dy = gridOffsets[i][1];
                    guiGraphics.m_280509_(centerX + dx - boxHalf, centerY + dy - boxHalf, centerX + dx + boxHalf, centerY + dy + boxHalf, dotColor);
                }

                if (canDrawText) {
                    String loadingText = "Loading image";
                    int textDots = (int)((time % 1200) / 300);
                    for (int i = 0; i < textDots; i++) loadingText += ".";
                    int textW = net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(loadingText);
                    int textX = usernameWidth + 4 + (innerDrawWidth - textW) / 2;
                    int textY = centerY + offset + 6;

                    int textColor = ((int)(255 * alpha) << 24) | 0xFFFFFF;
                    guiGraphics.m_280056_(net.minecraft.client.Minecraft.m_91087_().f_91062_, loadingText, textX, textY, textColor, true);
                }

                visibleImages.add(new ImageBounds(imageId, usernameWidth, yOffset, paddedWidth, paddedDrawHeight));
            } else {
                // Dimensions not known yet: show animated loading text
                String loadingText = "Loading image";
                int textDots = (int) ((System.currentTimeMillis() % 1200) / 300);
                for (int i = 0; i < textDots; i++) loadingText += ".";

                int paddedWidth = net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(loadingText) + 8;
                drawTooltipBackground(guiGraphics, usernameWidth, (int)yOffset, paddedWidth, paddedDrawHeight, alpha);

                int textColor = ((int)(255 * alpha) << 24) | 0xFFFFFF;
                guiGraphics.m_280488_(net.minecraft.client.Minecraft.m_91087_().f_91062_, loadingText, usernameWidth + 4, (int)yOffset + 4, textColor);

                visibleImages.add(new ImageBounds(imageId, usernameWidth, yOffset, paddedWidth, paddedDrawHeight));
            }
        } else {
            // Records the first frame at which this image was drawn with no texture and not
            // arriving, which starts the 500 ms grace period below.
            if (!ClientImageReceiver.firstSeenTimes.containsKey(imageId)) {
                ClientImageReceiver.firstSeenTimes.put(imageId, System.currentTimeMillis());
            }
            
            // Show "Loading image" text for the first 500ms
            long firstSeen = ClientImageReceiver.firstSeenTimes.get(imageId);
            if (System.currentTimeMillis() - firstSeen < 500) {
                String loadingText = "Loading image";
                int textDots = (int) ((System.currentTimeMillis() % 1200) / 300);
                for (int i = 0; i < textDots; i++) loadingText += ".";
                
                int paddedWidth = net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(loadingText) + 8;
                drawTooltipBackground(guiGraphics, usernameWidth, (int)yOffset, paddedWidth, paddedDrawHeight, alpha);
                int textColor = ((int)(255 * alpha) << 24) | 0xFFFFFF;
                guiGraphics.m_280488_(net.minecraft.client.Minecraft.m_91087_().f_91062_, loadingText, usernameWidth + 4, (int)yOffset + 4, textColor);
                
                visibleImages.add(new ImageBounds(imageId, usernameWidth, yOffset, paddedWidth, paddedDrawHeight));
            } else {
                // After the grace period a button-styled box is drawn, red with "Expired" or green
                // with "Load Image"; its bounds are still recorded.
                boolean isExpired = ClientImageReceiver.isExpired(imageId);
                String buttonText = isExpired ? "Expired" : "Load Image";
                int textWidth = net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(buttonText);

                int boxWidth = textWidth + 16;
                int boxHeight = 16;
                // Centres the 16 px box vertically; a reserved height of 26 puts it 5 px below
                // yOffset.
                int boxY = (int)yOffset + (paddedDrawHeight - boxHeight) / 2;

                int paddedWidth = boxWidth + 8;
                drawTooltipBackground(guiGraphics, usernameWidth, (int)yOffset, paddedWidth, paddedDrawHeight, alpha);

                int alphaInt = (int)(alpha * 255);
                // Each colour takes alpha from the fade value in its top byte and differs only by
                // the expired state.
                int bgColor = isExpired ? (alphaInt << 24) | 0x882222 : (alphaInt << 24) | 0x228822;
                int borderColor = isExpired ? (alphaInt << 24) | 0xAA4444 : (alphaInt << 24) | 0x44AA44;
                int textColor = isExpired ? (alphaInt << 24) | 0xFF8888 : (alphaInt << 24) | 0x88FF88;
                int btnX = usernameWidth + 4;
                guiGraphics.m_280509_(btnX, boxY, btnX + boxWidth, boxY + boxHeight, bgColor);
                guiGraphics.m_280509_(btnX, boxY, btnX + boxWidth, boxY + 1, borderColor);
                guiGraphics.m_280509_(btnX, boxY + boxHeight - 1, btnX + boxWidth, boxY + boxHeight, borderColor);
                guiGraphics.m_280509_(btnX, boxY, btnX + 1, boxY + boxHeight, borderColor);
                guiGraphics.m_280509_(btnX + boxWidth - 1, boxY, btnX + boxWidth, boxY + boxHeight, borderColor);
                guiGraphics.m_280488_(net.minecraft.client.Minecraft.m_91087_().f_91062_, buttonText, btnX + 8, boxY + 4, textColor);

                visibleImages.add(new ImageBounds(imageId, usernameWidth, yOffset, paddedWidth, paddedDrawHeight));
            }
        }
    }
}
