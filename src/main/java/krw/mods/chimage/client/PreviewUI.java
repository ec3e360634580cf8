package krw.mods.chimage.client;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.util.ResourceHelper;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Preview of the image attached to the message being typed, drawn over the chat screen in a
 * tooltip-style box anchored above the right end of the chat input, with a row of buttons under
 * the thumbnail.
 */
public class PreviewUI {
    private static final ResourceLocation SAVE_ICON = ResourceHelper.create("chimage", "textures/gui/save.png");
    private static final ResourceLocation COPY_ICON = ResourceHelper.create("chimage", "textures/gui/copy.png");

    private static final int PAD = 4;
    private static final int BTN = 20;
    private static final int GAP = 4;
    private static final int MAX_THUMB_W = 128;
    private static final int MAX_THUMB_H = 72;
    // Placeholder area used while loading, and for a GIF whose first frame could not be decoded
    private static final int PLACEHOLDER_W = 72;
    private static final int PLACEHOLDER_H = 40;
    // Size of the canvas made by the "New Image" button
    private static final int BLANK_SIZE = 512;

    // Drag state: the grab point is kept relative to the box so it does not jump under the cursor
    private static boolean dragging = false;
    private static double grabX = 0;
    private static double grabY = 0;

    // Tooltip delay, as in ImageFullScreenScreen
    private static String hoveredTooltip = null;
    private static long hoverStartTime = 0;

    private record Button(int x, int y, int w, ResourceLocation icon, int iconSize, String label,
                          String tooltip, boolean active, Runnable action) {
        boolean contains(double mx, double my) {
            // Edges count as inside, and every button is BTN tall.
            return mx >= x && mx <= x + w && my >= y && my <= y + BTN;
        }
    }

    private record Layout(int x, int y, int w, int h, int contentX, int contentY, int contentW, int contentH,
                          List<Button> buttons) {
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private static boolean isShown() {
        // With alwaysShowPreview on, the box shows even when nothing is attached.
        return ImageUploader.hasPendingImage() || ImageUploader.isCompressing || ClientConfig.alwaysShowPreview;
    }

    /**
     * Builds the box and button rectangles; render and mouseClicked both use it so the hit areas
     * always match what is drawn.
     */
    private static Layout layout(ChatScreen screen) {
        Font font = Minecraft.m_91087_().f_91062_;
        BufferedImage img = ImageUploader.pendingImage;
        boolean busy = ImageUploader.isCompressing;
        // While compressing, a pending image counts as absent, so the spinner shows and no
        // buttons.
        boolean hasImage = !busy && ImageUploader.hasPendingImage();

        int contentW;
        int contentH;
        if (hasImage && img != null) {
            // Fit within the thumbnail limits, never scaling up; same width-then-height fit as the
            // chat renderer
            contentW = img.getWidth();
            contentH = img.getHeight();
            if (contentW > MAX_THUMB_W) {
                // Example: 400x300 first becomes 128x96, then the height limit makes it 96x72.
                contentH = (int) (contentH * ((double) MAX_THUMB_W / contentW));
                contentW = MAX_THUMB_W;
            }
            if (contentH > MAX_THUMB_H) {
                contentW = (int) (contentW * ((double) MAX_THUMB_H / contentH));
                contentH = MAX_THUMB_H;
            }
            // At least 1 px, so a very thin image still has an area to draw.
            contentW = Math.max(1, contentW);
            contentH = Math.max(1, contentH);
        } else if (hasImage || busy) {
            contentW = PLACEHOLDER_W;
            contentH = PLACEHOLDER_H;
        } else {
            contentW = font.m_92895_("No image attached");
            // One text line tall.
            contentH = 9;
        }

        // Button row: icon buttons for an attached image, one text button when empty, none while busy
        List<Button> row = new ArrayList<>();
        int rowW = 0;
        if (hasImage) {
            // Five icon buttons: 5 * 20 + 4 * 4 = 116 px.
            rowW = 5 * BTN + 4 * GAP;
        } else if (!busy) {
            rowW = font.m_92895_("New Image") + 16;
        }

        int innerW = Math.max(contentW, rowW);
        int boxW = innerW + PAD * 2;
        int boxH = PAD + contentH + (rowW > 0 ? GAP + BTN : 0) + PAD;

        // Anchored above the right end of the chat input; the offset moves it from there and the
        // box is clamped so it stays on screen whatever the window size
        int boxX = clamp(defaultX(screen, boxW) + ClientConfig.previewOffsetX, 0, screen.f_96543_ - boxW);
        int boxY = clamp(defaultY(screen, boxH) + ClientConfig.previewOffsetY, 0, screen.f_96544_ - boxH);

        int rowX = boxX + PAD + (innerW - rowW) / 2;
        int rowY = boxY + PAD + contentH + GAP;
        if (hasImage) {
            boolean spoiler = ImageUploader.isSpoiler;
            row.add(new Button(rowX, rowY, BTN, EditorIcons.PEN_ICON, 16, null, "Edit image",
                    img != null, () -> openEditor(screen)));
            row.add(new Button(rowX + (BTN + GAP), rowY, BTN, spoiler ? EditorIcons.CLOSED_EYE_ICON : EditorIcons.EYE_ICON, 16, null,
                    spoiler ? "Spoiler: on" : "Spoiler: off", true, () -> ImageUploader.isSpoiler = !ImageUploader.isSpoiler));
            row.add(new Button(rowX + 2 * (BTN + GAP), rowY, BTN, SAVE_ICON, 16, null, "Save image to disk",
                    true, ImageSaver::savePendingImage));
            row.add(new Button(rowX + 3 * (BTN + GAP), rowY, BTN, COPY_ICON, 16, null, "Copy image to clipboard",
                    true, ImageSaver::copyPendingImageToClipboard));
            row.add(new Button(rowX + 4 * (BTN + GAP), rowY, BTN, EditorIcons.CANCEL_ICON, 14, null, "Remove image",
                    true, ImageUploader::clearPending));
        } else if (!busy) {
            row.add(new Button(rowX, rowY, rowW, null, 0, "New Image", "Create a blank image and edit it",
                    true, () -> {
                        ImageUploader.createNewBlankImage(BLANK_SIZE, BLANK_SIZE);
                        openEditor(screen);
                    }));
        }

        // Content is centred within the wider of the content and the button row.
        return new Layout(boxX, boxY, boxW, boxH, boxX + PAD + (innerW - contentW) / 2, boxY + PAD,
                contentW, contentH, row);
    }

    private static int defaultX(ChatScreen screen, int boxW) {
        // 4 px margin from the right edge.
        return screen.f_96543_ - boxW - 4;
    }

    private static int defaultY(ChatScreen screen, int boxH) {
        // The chat input's background starts 14 px above the bottom edge
        return screen.f_96544_ - 16 - boxH;
    }

    private static int clamp(int v, int min, int max) {
        // When max is below min (a box larger than the screen), the result is min, so the box
        // stays pinned at 0.
        return Math.max(min, Math.min(Math.max(min, max), v));
    }

    private static void openEditor(ChatScreen screen) {
        ImageUploader.openOverChat(new ImageEditorScreen(screen));
    }

    private static boolean isLeftButtonHeld() {
        // Without a window (handle 0) GLFW cannot be asked, so the button counts as released
        long handle = Minecraft.m_91087_().m_91268_().m_85439_();
        return handle != 0L && GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
    }

    /**
     * Moves the box with the polled mouse while the drag button is held, and ends the drag (saving
     * the position if it is remembered) once it is released.
     */
    private static void updateDrag(ChatScreen screen) {
        if (!dragging) return;
        if (!ClientConfig.draggablePreview || !isLeftButtonHeld()) {
            dragging = false;
            // The position is saved once, on release, not on every frame of the drag.
            if (ClientConfig.rememberPreviewPosition) ClientConfig.save();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The cursor is polled every frame and scaled from window pixels to GUI coordinates.
        double mx = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double my = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        Layout l = layout(screen);
        // The offset is stored already clamped so dragging past an edge does not build up slack
        int newX = clamp((int) (mx - grabX), 0, screen.f_96543_ - l.w());
        int newY = clamp((int) (my - grabY), 0, screen.f_96544_ - l.h());
        // The offset is kept relative to the default anchor, so the box keeps its place from the
        // right and bottom edges when the window is resized.
        ClientConfig.previewOffsetX = newX - defaultX(screen, l.w());
        ClientConfig.previewOffsetY = newY - defaultY(screen, l.h());
    }

    public static void render(GuiGraphics guiGraphics, ChatScreen screen, int mouseX, int mouseY) {
        if (!isShown()) {
            // Hiding the box drops any drag that is in progress.
            dragging = false;
            return;
        }
        updateDrag(screen);

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        Layout l = layout(screen);
        ChatImageRenderer.drawTooltipBackground(guiGraphics, l.x(), l.y(), l.w(), l.h(), 1.0f);

        int cx = l.contentX();
        int cy = l.contentY();
        int cw = l.contentW();
        int ch = l.contentH();
        BufferedImage img = ImageUploader.pendingImage;
        if (ImageUploader.isCompressing) {
            drawSpinner(guiGraphics, font, cx, cy, cw, ch);
        } else if (ImageUploader.hasPendingImage()) {
            ResourceLocation loc = null;
            if (img != null) {
                loc = ImageUploader.isSpoiler
                        ? TextureHelper.getOrCreateBlurredTexture(img, ClientConfig.spoilerBlurIntensity, ClientConfig.spoilerWhitening)
                        : TextureHelper.getOrCreateTexture(img);
            }
            if (loc != null) {
                TextureHelper.blitWithBlend(guiGraphics, loc, cx, cy, cw, ch, 0.0F, 0.0F, cw, ch, cw, ch);
                if (ImageUploader.isSpoiler) {
                    // Closed eye as on spoilers in chat, halved on small thumbnails
                    int ic = (cw < 32 || ch < 32) ? 12 : 24;
                    TextureHelper.blitWithBlend(guiGraphics, EditorIcons.CLOSED_EYE_ICON, cx + (cw - ic) / 2, cy + (ch - ic) / 2,
                            ic, ic, 0.0F, 0.0F, ic, ic, ic, ic);
                }
            } else {
                // A GIF may arrive as raw bytes only, with no decoded frame to show
                guiGraphics.m_280509_(cx, cy, cx + cw, cy + ch, 0x88000000);
                String text = ImageUploader.isPendingGif() ? "GIF" : "Image";
                guiGraphics.m_280488_(font, text, cx + (cw - font.m_92895_(text)) / 2, cy + (ch - 8) / 2, 0xFFFFFFFF);
            }
            // The GIF badge appears only over a drawn frame; the placeholder already says GIF.
            if (loc != null && ImageUploader.isPendingGif()) {
                guiGraphics.m_280509_(cx, cy, cx + font.m_92895_("GIF") + 4, cy + 11, 0xAA000000);
                guiGraphics.m_280488_(font, "GIF", cx + 2, cy + 2, 0xFFFFFFFF);
            }
        } else {
            guiGraphics.m_280488_(font, "No image attached", cx, cy, 0xFFAAAAAA);
        }

        String tooltip = null;
        for (Button b : l.buttons()) {
            // Buttons show no hover while the box is being dragged.
            boolean hovered = !dragging && b.contains(mouseX, mouseY);
            EditorRenderUtils.renderButton(guiGraphics, b.x(), b.y(), b.w(), BTN, hovered, b.active());
            if (b.icon() != null) {
                int inset = (BTN - b.iconSize()) / 2;
                EditorRenderUtils.renderIcon(guiGraphics, b.icon(), b.x() + inset, b.y() + inset, b.iconSize(), b.iconSize(), !b.active());
            } else {
                int color = !b.active() ? 0xFFA0A0A0 : (hovered ? 0xFFFFFFA0 : 0xFFFFFFFF);
                guiGraphics.m_280488_(font, b.label(), b.x() + (b.w() - font.m_92895_(b.label())) / 2, b.y() + 6, color);
            }
            if (hovered) tooltip = b.tooltip();
        }

        // Tooltip after a 500 ms hover, restarted when the hovered button changes
        if (tooltip == null) {
            hoveredTooltip = null;
        } else {
            if (!tooltip.equals(hoveredTooltip)) {
                hoveredTooltip = tooltip;
                hoverStartTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - hoverStartTime > 500) {
                guiGraphics.m_280557_(font, TextHelper.literal(tooltip), mouseX, mouseY);
            }
        }
    }

    public static boolean mouseClicked(ChatScreen screen, double mouseX, double mouseY, int button) {
        if (!isShown()) return false;
        Layout l = layout(screen);
        if (!l.contains(mouseX, mouseY)) return false;

        if (button == 0) {
            for (Button b : l.buttons()) {
                if (b.contains(mouseX, mouseY)) {
                    if (b.active()) {
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                        b.action().run();
                    }
                    return true;
                }
            }
            // A drag starts only from the box's empty area, never from a button.
            if (ClientConfig.draggablePreview) {
                dragging = true;
                grabX = mouseX - l.x();
                grabY = mouseY - l.y();
            }
        }
        // Any click on the box is consumed so it never reaches chat images underneath
        return true;
    }

    private static void drawSpinner(GuiGraphics guiGraphics, Font font, int x, int y, int w, int h) {
        // Same 8-dot spinner and animated text as the chat's loading state
        guiGraphics.m_280509_(x, y, x + w, y + h, 0x88000000);
        long time = System.currentTimeMillis();
        // Lights dot 0 to 7, moving every 100 ms in an 800 ms cycle.
        int currentDot = (int) ((time % 800) / 100);
        // Dot spacing stays between 5 and 9; a 72x40 placeholder gives 40 / 5 = 8.
        int offset = Math.max(5, Math.min(9, Math.min(w, h) / 5));
        // Example: spacing 8 gives 8 * 0.4 = 3.2, so a half size of 3.
        int boxHalf = Math.max(1, (int) (offset * 0.4));
        int centerX = x + w / 2;
        int centerY = y + h / 2 - 6;
        int[][] gridOffsets = {
            {-offset, -offset}, {0, -offset}, {offset, -offset}, {offset, 0},
            {offset, offset}, {0, offset}, {-offset, offset}, {-offset, 0}
        };
        for (int i = 0; i < 8; i++) {
            // diff counts how many steps dot i is behind the lit dot, so the trail fades behind
            // it.
            int diff = (currentDot - i + 8) % 8;
            float dotAlpha = diff == 0 ? 1.0f : diff == 1 ? 0.7f : diff == 2 ? 0.4f : 0.15f;
            int dotColor = ((int) (dotAlpha * 255) << 24) | 0xFFFFFF;
            guiGraphics.m_280509_(centerX + gridOffsets[i][0] - boxHalf, centerY + gridOffsets[i][1] - boxHalf,
                    centerX + gridOffsets[i][0] + boxHalf, centerY + gridOffsets[i][1] + boxHalf, dotColor);
        }
        // Adds 0 to 3 dots, one more every 300 ms.
        String text = "Loading" + ".".repeat((int) ((time % 1200) / 300));
        // Centred on the width of "Loading...", so the text does not shift as the dots change.
        guiGraphics.m_280488_(font, text, x + (w - font.m_92895_("Loading...")) / 2, centerY + offset + 4, 0xFFFFFFFF);
    }
}
