/*
 * Lets the user add space around the image. Four static bounds in image coordinates describe the
 * new canvas. renderExpandOverlay draws eight screen handles, handleMouseClicked picks one and
 * handleMouseDragged moves it, and applyExpand builds the larger image from the bounds.
 * initExpandBounds must run first, because every handler returns early while expandEndX is -1. The
 * fill and colour choices come from Screen.m_96638_() and Screen.m_96637_() or the matching
 * checkboxes, and they are read the same way for the preview and for the apply.
 */
package krw.mods.chimage.client.editor;

import java.awt.Color;
import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Manages canvas expansion operations (adding space around the image).
 */
public class ExpandManager {

    // Expand overlay state (in image coordinates)
    public static int expandStartX = -1, expandStartY = -1, expandEndX = -1, expandEndY = -1;
    /**
     * Index of the handle being dragged, or -1 when none. 0-2 are the top row from left to right,
     * 3 and 4 are the left and right middles, and 5-7 are the bottom row, matching the hx/hy
     * arrays. The bounds above are relative to the original top-left, so a start may go negative
     * and an end may pass the image size.
     */
    public static int draggingExpandHandle = -1;

    /**
     * Initialize expand bounds to original image size
     */
    public static void initExpandBounds() {
        // Without an image the bounds are left as they were, so an inactive tool stays inactive.
        if (ImageUploader.pendingImage != null) {
            expandStartX = 0;
            expandStartY = 0;
            expandEndX = ImageUploader.pendingImage.getWidth();
            expandEndY = ImageUploader.pendingImage.getHeight();
        }
    }

    /**
     * Reset expand state
     */
    public static void resetExpand() {
        expandStartX = -1;
        expandStartY = -1;
        expandEndX = -1;
        expandEndY = -1;
        draggingExpandHandle = -1;
    }

    /**
     * Apply canvas expansion
     */
    public static void applyExpand() {
        // An end X of -1 means the bounds were never initialised or were reset, so there is
        // nothing to apply. The start X cannot mark this, since a left edge may be -1.
        if (ImageUploader.pendingImage == null || expandEndX == -1) return;

        int x1 = Math.min(expandStartX, expandEndX);
        int y1 = Math.min(expandStartY, expandEndY);
        int x2 = Math.max(expandStartX, expandEndX);
        int y2 = Math.max(expandStartY, expandEndY);

        int w = x2 - x1;
        int h = y2 - y1;

        int origW = ImageUploader.pendingImage.getWidth();
        int origH = ImageUploader.pendingImage.getHeight();

        // A box of the original size adds no space, so the bounds are cleared and no history entry
        // is made.
        if (w == origW && h == origH) {
            resetExpand();
            return;
        }

        if (w > 0 && h > 0) {
            BufferedImage expanded = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = expanded.createGraphics();

            boolean fillWithColor = net.minecraft.client.gui.screens.Screen.m_96638_() ||
                    ImageEditorScreen.fillExpansionCheckboxChecked;
            boolean useSelectedColor = net.minecraft.client.gui.screens.Screen.m_96637_() ||
                    ImageEditorScreen.useSelectedColorCheckboxChecked;

            if (fillWithColor) {
                if (useSelectedColor) {
                    g.setColor(new Color(ImageEditorScreen.colorPicker.getCurrentColorArgb(), true));
                } else {
                    g.setColor(Color.BLACK);
                }
                // Src writes the fill colour's alpha as it is instead of blending it, so a
                // translucent chosen colour stays translucent in the new strips.
                g.setComposite(java.awt.AlphaComposite.Src);

                // Draw expanded regions
                int ox = -x1, oy = -y1;
                // ox and oy are where the original lands in the new image. For example, a 100x80
                // image with start (-20,-10) and end (130,80) gives w=150, h=90, ox=20 and oy=10.
                // That fills top rows 0-9, gives no bottom strip, a 20-wide left strip and a
                // 30-wide right strip from x=120. The side strips cover only the image rows, so
                // they do not overlap the top and bottom strips.
                if (oy > 0) g.fillRect(0, 0, w, oy);
                if (oy + origH < h) g.fillRect(0, oy + origH, w, h - (oy + origH));
                if (ox > 0) g.fillRect(0, oy, ox, origH);
                if (ox + origW < w) g.fillRect(ox + origW, oy, w - (ox + origW), origH);
            } else {
                // Without a fill the whole canvas is cleared to transparent, and SrcOver is
                // restored before the original is drawn on top.
                g.setComposite(java.awt.AlphaComposite.Clear);
                g.fillRect(0, 0, w, h);
                g.setComposite(java.awt.AlphaComposite.SrcOver);
            }

            g.drawImage(ImageUploader.pendingImage, -x1, -y1, null);
            g.dispose();

// Compensate pan so the image stays in-place on screen during expansion.
            // Compute the scaled ratios and adjust pan so the original pixels remain under the same screen coordinates.
            double scaleW = CanvasManager.getScaleW(origW);
            double scaleH = CanvasManager.getScaleH(origH);

// Amount of screen pixels by which the image's top-left moved due to expansion
            int panXAdjust = (int) (((w - origW + (2 * x1)) / 2.0) * scaleW);
            // Each adjustment is (x1 + w/2) - origW/2, the distance of the new centre from the old
            // centre in image pixels, times the scale. In the example this is (150 - 100 - 40) / 2
            // = 5, so a scaleW of 2.0 adds 10 to panX. The int cast truncates toward zero.
            int panYAdjust = (int) (((h - origH + (2 * y1)) / 2.0) * scaleH);

            CanvasManager.panX += panXAdjust;
            CanvasManager.panY += panYAdjust;

            // The expanded image and a separate copy for the base image are in place, and the
            // texture is invalidated, before the history entry is saved.
            ImageUploader.pendingImage = expanded;
            EditorStateManager.currentBaseImage = HistoryManager.cloneImage(expanded);
            krw.mods.chimage.client.TextureHelper.invalidate(ImageUploader.pendingImage);

            EditorStateManager.saveStateToHistory("Expand Canvas");

            resetExpand();
            SelectionManager.clearSelection();
            krw.mods.chimage.client.ChimageToast.add("Image Editor", "Canvas Expanded");
        }
    }

    /**
     * Handle mouse click for expand tool
     * @return true if input was handled
     */
    public static boolean handleMouseClicked(double mouseX, double mouseY) {
        // Clicks count only once bounds exist. The image-space box is converted to screen space
        // with the current image size.
        if (ImageUploader.pendingImage == null || expandEndX == -1) return false;

        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();

        int cx1 = CanvasManager.imageToScreenX(expandStartX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(expandStartY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(expandEndX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(expandEndY, texHeight);

        int boxX = Math.min(cx1, cx2);
        int boxY = Math.min(cy1, cy2);
        int boxW = Math.max(cx1, cx2) - boxX;
        int boxH = Math.max(cy1, cy2) - boxY;

        // These arrays must stay identical to the ones in renderExpandOverlay, so that the hit
        // targets match the drawn handles.
        int[] hx = {boxX, boxX + boxW/2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW/2, boxX + boxW};
        int[] hy = {boxY, boxY, boxY, boxY + boxH/2, boxY + boxH/2, boxY + boxH, boxY + boxH, boxY + boxH};

        // Each handle has an 11x11 pixel hit area. On a small box the first match in array order
        // wins, and a miss returns false.
        for (int i = 0; i < 8; i++) {
            if (Math.abs(mouseX - hx[i]) <= 5 && Math.abs(mouseY - hy[i]) <= 5) {
                draggingExpandHandle = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Handle mouse drag for expand tool
     * @return true if input was handled
     */
    public static boolean handleMouseDragged(double mouseX, double mouseY, double dragX, double dragY) {
        if (draggingExpandHandle == -1 || ImageUploader.pendingImage == null) return false;

        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();

        int imgX = CanvasManager.screenToImageX(mouseX, texWidth);
        int imgY = CanvasManager.screenToImageY(mouseY, texHeight);

        // A corner handle sets two flags and a middle handle sets one, so handles 1 and 6 move
        // only vertically and handles 3 and 4 only horizontally.
        boolean left = (draggingExpandHandle == 0 || draggingExpandHandle == 3 || draggingExpandHandle == 5);
        boolean right = (draggingExpandHandle == 2 || draggingExpandHandle == 4 || draggingExpandHandle == 7);
        boolean top = (draggingExpandHandle == 0 || draggingExpandHandle == 1 || draggingExpandHandle == 2);
        boolean bottom = (draggingExpandHandle == 5 || draggingExpandHandle == 6 || draggingExpandHandle == 7);

        // Clamping to 0 and to the image size keeps every edge on or outside the original, so the
        // box only grows. For example, dragging the left handle to image x 15 leaves expandStartX
        // at 0.
        if (left) expandStartX = Math.min(0, imgX);
        if (right) expandEndX = Math.max(texWidth, imgX);
        if (top) expandStartY = Math.min(0, imgY);
        if (bottom) expandEndY = Math.max(texHeight, imgY);

        return true;
    }

    /**
     * Handle mouse released for expand tool
     */
    public static void onMouseReleased() {
        draggingExpandHandle = -1;
    }

    /**
     * Render expand overlay
     */
    public static void renderExpandOverlay(GuiGraphics guiGraphics) {
        if (expandEndX == -1 || ImageUploader.pendingImage == null) return;

        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();

        int cx1 = CanvasManager.imageToScreenX(expandStartX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(expandStartY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(expandEndX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(expandEndY, texHeight);

        int boxX = Math.min(cx1, cx2);
        int boxY = Math.min(cy1, cy2);
        int boxW = Math.max(cx1, cx2) - boxX;
        int boxH = Math.max(cy1, cy2) - boxY;

        // The last drawn image rectangle on screen is where the strips stop.
        int imgX = CanvasManager.lastImageX;
        int imgY = CanvasManager.lastImageY;
        int imgW = CanvasManager.lastImageW;
        int imgH = CanvasManager.lastImageH;

        boolean fillWithColor = net.minecraft.client.gui.screens.Screen.m_96638_() ||
                ImageEditorScreen.fillExpansionCheckboxChecked;
        boolean useSelectedColor = net.minecraft.client.gui.screens.Screen.m_96637_() ||
                ImageEditorScreen.useSelectedColorCheckboxChecked;

        // Draw black background when drawBackground is enabled
        if (ImageEditorScreen.drawBackground) {
            // Top and bottom strips span the box width, while left and right strips span only the
            // image height, so the four never overlap.
            if (boxY < imgY) guiGraphics.m_280509_(boxX, boxY, boxX + boxW, imgY, 0xFF000000);
            if (boxY + boxH > imgY + imgH) guiGraphics.m_280509_(boxX, imgY + imgH, boxX + boxW, boxY + boxH, 0xFF000000);
            if (boxX < imgX) guiGraphics.m_280509_(boxX, imgY, imgX, imgY + imgH, 0xFF000000);
            if (boxX + boxW > imgX + imgW) guiGraphics.m_280509_(imgX + imgW, imgY, boxX + boxW, imgY + imgH, 0xFF000000);
        }

        // Draw colored fill
        if (fillWithColor) {
            int fillColor;
            if (useSelectedColor) {
                fillColor = ImageEditorScreen.colorPicker.getCurrentColorArgb();
            } else {
                fillColor = 0xFF000000;
            }

            // A fill value of 0 draws nothing, and opaque black is skipped when the black
            // background already covers the strips.
            if (fillColor != 0 && (!ImageEditorScreen.drawBackground || fillColor != 0xFF000000)) {
                if (boxY < imgY) guiGraphics.m_280509_(boxX, boxY, boxX + boxW, imgY, fillColor);
                if (boxY + boxH > imgY + imgH) guiGraphics.m_280509_(boxX, imgY + imgH, boxX + boxW, boxY + boxH, fillColor);
                if (boxX < imgX) guiGraphics.m_280509_(boxX, imgY, imgX, imgY + imgH, fillColor);
                if (boxX + boxW > imgX + imgW) guiGraphics.m_280509_(imgX + imgW, imgY, boxX + boxW, imgY + imgH, fillColor);
            }
        }

        // Draw boundary
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY, boxX + 1, boxY + boxH, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, 0xFFFFFFFF);

        // Draw handles
        int[] hx = {boxX, boxX + boxW/2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW/2, boxX + boxW};
        int[] hy = {boxY, boxY, boxY, boxY + boxH/2, boxY + boxH/2, boxY + boxH, boxY + boxH, boxY + boxH};
        for (int i = 0; i < 8; i++) {
            // Each handle is a 6x6 white square with a 4x4 black square on top, leaving a 1-pixel
            // white border.
            guiGraphics.m_280509_(hx[i] - 3, hy[i] - 3, hx[i] + 3, hy[i] + 3, 0xFFFFFFFF);
            guiGraphics.m_280509_(hx[i] - 2, hy[i] - 2, hx[i] + 2, hy[i] + 2, 0xFF000000);
        }
    }
}
