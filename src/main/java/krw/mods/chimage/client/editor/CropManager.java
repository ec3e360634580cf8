/*
 * Holds a crop rectangle in image pixel coordinates in static fields, with cropStartX of -1
 * meaning no crop is active. initCropBounds sets it to cover the whole ImageUploader.pendingImage.
 * handleMouseClicked picks one of eight resize handles or the interior, handleMouseDragged moves
 * edges or the whole box, and onMouseReleased ends the drag. applyCrop replaces the pending image
 * with the chosen region, records history and clears the crop. Hit tests and the overlay convert
 * through CanvasManager, so they rely on the rectangle from its latest renderCanvas.
 */
package krw.mods.chimage.client.editor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ChimageToast;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.TextureHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class CropManager {
    public static int cropStartX = -1;
    public static int cropStartY = -1;
    public static int cropEndX = -1;
    public static int cropEndY = -1;
    /**
     * -1 means no drag. 0 to 7 are the handles in the order top-left, top-middle, top-right,
     * middle-left, middle-right, bottom-left, bottom-middle, bottom-right, as laid out in the
     * hx/hy arrays. 8 moves the whole box.
     */
    public static int draggingCropHandle = -1;
    /**
     * Fractions of an image pixel left over from move drags, kept so that slow drags at high zoom
     * still add up to movement.
     */
    private static double moveAccumX = 0, moveAccumY = 0;
    /**
     * When set, as when Screen.m_96638_() is true, a moved box is not shifted back inside the
     * image. The final clamp then squeezes it against the border instead.
     */
    public static boolean dontPreserveSizeCheckboxChecked = false;

    /**
     * End coordinates are exclusive, equal to the image width and height, so w = end - start
     * covers the full image.
     */
    public static void initCropBounds() {
        if (ImageUploader.pendingImage != null) {
            cropStartX = 0;
            cropStartY = 0;
            cropEndX = ImageUploader.pendingImage.getWidth();
            cropEndY = ImageUploader.pendingImage.getHeight();
        }
    }

    public static void resetCrop() {
        cropStartX = -1;
        cropStartY = -1;
        cropEndX = -1;
        cropEndY = -1;
        draggingCropHandle = -1;
        moveAccumX = 0; moveAccumY = 0;
    }

    public static void applyCrop() {
        if (ImageUploader.pendingImage == null || cropStartX == -1) return;

        // Edges are ordered here because a handle drag can carry one edge past the opposite one.
        int x1 = Math.min(cropStartX, cropEndX);
        int y1 = Math.min(cropStartY, cropEndY);
        int x2 = Math.max(cropStartX, cropEndX);
        int y2 = Math.max(cropStartY, cropEndY);

        int w = x2 - x1;
        int h = y2 - y1;

        // A zero-area box leaves the image and the crop unchanged.
        if (w <= 0 || h <= 0) return;

        BufferedImage cropped = ImageUploader.pendingImage.getSubimage(x1, y1, w, h);
        // getSubimage shares pixel data with the source, so the region is drawn into a new ARGB
        // image that does not depend on the old one.
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(cropped, 0, 0, null);
        g.dispose();

        // Both the pending image and a clone for currentBaseImage are replaced, and the cached
        // texture is invalidated, before the history snapshot is taken.
        ImageUploader.pendingImage = copy;
        EditorStateManager.currentBaseImage = HistoryManager.cloneImage(copy);
        TextureHelper.invalidate(ImageUploader.pendingImage);
        
        EditorStateManager.saveStateToHistory("Crop");
        resetCrop();
        SelectionManager.clearSelection();
        ChimageToast.add("Image Editor", "Image Cropped");
    }

    /**
     * Returns true when the press lands on a handle or inside the box, consuming it.
     */
    public static boolean handleMouseClicked(double mouseX, double mouseY) {
        if (ImageUploader.pendingImage == null || cropStartX == -1) return false;
        
        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();

        int cx1 = CanvasManager.imageToScreenX(cropStartX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(cropStartY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(cropEndX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(cropEndY, texHeight);
        
        int boxX = Math.min(cx1, cx2);
        int boxY = Math.min(cy1, cy2);
        int boxW = Math.max(cx1, cx2) - boxX;
        int boxH = Math.max(cy1, cy2) - boxY;
        
        // Handle centers in screen pixels. A hit is within 5 pixels on both axes, and the lowest
        // index wins, so in a box only a few pixels wide the corner handles take precedence.
        int[] hx = {boxX, boxX + boxW/2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW/2, boxX + boxW};
        int[] hy = {boxY, boxY, boxY, boxY + boxH/2, boxY + boxH/2, boxY + boxH, boxY + boxH, boxY + boxH};

        for (int i = 0; i < 8; i++) {
            if (Math.abs(mouseX - hx[i]) <= 5 && Math.abs(mouseY - hy[i]) <= 5) {
                draggingCropHandle = i;
                moveAccumX = 0; moveAccumY = 0;
                // The stored edges are put in order, so the grabbed handle moves the edge it is
                // drawn on even after an earlier drag took it across the other edge.
                int x1 = Math.min(cropStartX, cropEndX), y1 = Math.min(cropStartY, cropEndY);
                cropEndX = Math.max(cropStartX, cropEndX); cropEndY = Math.max(cropStartY, cropEndY);
                cropStartX = x1; cropStartY = y1;
                return true;
            }
        }
        
        // Strict bounds: a click exactly on the border that misses every handle is not consumed.
        if (mouseX > boxX && mouseX < boxX + boxW && mouseY > boxY && mouseY < boxY + boxH) {
            draggingCropHandle = 8; // Dragging inside box
            moveAccumX = 0; moveAccumY = 0;
            return true;
        }
        return false;
    }

    public static boolean handleMouseDragged(double mouseX, double mouseY, double dragX, double dragY) {
        if (draggingCropHandle != -1 && ImageUploader.pendingImage != null) {
            int texWidth = ImageUploader.pendingImage.getWidth();
            int texHeight = ImageUploader.pendingImage.getHeight();
            double scaleW = CanvasManager.getScaleW(texWidth);
            double scaleH = CanvasManager.getScaleH(texHeight);

            if (draggingCropHandle == 8) {
                // Screen drag is divided by the scale to get image pixels, and only whole pixels
                // are applied. Example: at scale 2 a 3-pixel drag adds 1.5; 1 pixel is applied and
                // 0.5 is kept for the next event.
                moveAccumX += dragX / scaleW;
                moveAccumY += dragY / scaleH;
                int imgDx = (int) moveAccumX;
                int imgDy = (int) moveAccumY;

                if (imgDx != 0 || imgDy != 0) {
                    cropStartX += imgDx; cropEndX += imgDx;
                    cropStartY += imgDy; cropEndY += imgDy;
                    moveAccumX -= imgDx; moveAccumY -= imgDy;
                    
                    // If not told otherwise, the box keeps its size and is shifted back inside the
                    // image. Example: texWidth 100 and a box at 90..110 give diff 10, so the box
                    // becomes 80..100.
                    boolean dontPreserve = Screen.m_96638_() || dontPreserveSizeCheckboxChecked;
                    if (!dontPreserve) {
                        int w = Math.abs(cropEndX - cropStartX);
                        int h = Math.abs(cropEndY - cropStartY);
                        int xMin = Math.min(cropStartX, cropEndX);
                        int yMin = Math.min(cropStartY, cropEndY);
                        
                        if (xMin < 0) { int diff = -xMin; cropStartX += diff; cropEndX += diff; }
                        if (xMin + w > texWidth) { int diff = (xMin + w) - texWidth; cropStartX -= diff; cropEndX -= diff; }
                        if (yMin < 0) { int diff = -yMin; cropStartY += diff; cropEndY += diff; }
                        if (yMin + h > texHeight) { int diff = (yMin + h) - texHeight; cropStartY -= diff; cropEndY -= diff; }
                    }
                }
            } else {
                // Handle drags place the dragged edge under the cursor, clamped to 0..size. Middle
                // handles 1 and 6 change only y, and 3 and 4 change only x. The edges were ordered
                // on click, so left and top write the start fields.
                int imgX = CanvasManager.screenToImageX(mouseX, texWidth);
                int imgY = CanvasManager.screenToImageY(mouseY, texHeight);
                
                imgX = Math.max(0, Math.min(texWidth, imgX));
                imgY = Math.max(0, Math.min(texHeight, imgY));

                boolean left = draggingCropHandle == 0 || draggingCropHandle == 3 || draggingCropHandle == 5;
                boolean right = draggingCropHandle == 2 || draggingCropHandle == 4 || draggingCropHandle == 7;
                boolean top = draggingCropHandle == 0 || draggingCropHandle == 1 || draggingCropHandle == 2;
                boolean bottom = draggingCropHandle == 5 || draggingCropHandle == 6 || draggingCropHandle == 7;

                if (left) cropStartX = imgX;
                if (right) cropEndX = imgX;
                if (top) cropStartY = imgY;
                if (bottom) cropEndY = imgY;
            }
            
            // Final clamp for every drag kind keeps all four edges within the image.
            cropStartX = Math.max(0, Math.min(texWidth, cropStartX));
            cropEndX = Math.max(0, Math.min(texWidth, cropEndX));
            cropStartY = Math.max(0, Math.min(texHeight, cropStartY));
            cropEndY = Math.max(0, Math.min(texHeight, cropEndY));
            return true;
        }
        return false;
    }

    public static void onMouseReleased() {
        draggingCropHandle = -1;
    }

    /**
     * Uses the same box and handle arithmetic as handleMouseClicked, so drawn handles line up with
     * their hit areas.
     */
    public static void renderCropOverlay(GuiGraphics guiGraphics) {
        if (cropStartX == -1 || ImageUploader.pendingImage == null) return;

        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();
        int cx1 = CanvasManager.imageToScreenX(cropStartX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(cropStartY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(cropEndX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(cropEndY, texHeight);

        int boxX = Math.min(cx1, cx2);
        int boxY = Math.min(cy1, cy2);
        int boxW = Math.max(cx1, cx2) - boxX;
        int boxH = Math.max(cy1, cy2) - boxY;

        // The four 0xAA000000 rectangles cover the image area outside the box: full-width strips
        // above and below, then left and right strips across the box rows.
        guiGraphics.m_280509_(CanvasManager.lastImageX, CanvasManager.lastImageY, CanvasManager.lastImageX + CanvasManager.lastImageW, boxY, 0xAA000000);
        guiGraphics.m_280509_(CanvasManager.lastImageX, boxY + boxH, CanvasManager.lastImageX + CanvasManager.lastImageW, CanvasManager.lastImageY + CanvasManager.lastImageH, 0xAA000000);
        guiGraphics.m_280509_(CanvasManager.lastImageX, boxY, boxX, boxY + boxH, 0xAA000000);
        guiGraphics.m_280509_(boxX + boxW, boxY, CanvasManager.lastImageX + CanvasManager.lastImageW, boxY + boxH, 0xAA000000);

        // One-pixel white edges inside the box bounds.
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY, boxX + 1, boxY + boxH, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, 0xFFFFFFFF);

        int[] hx = {boxX, boxX + boxW/2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW/2, boxX + boxW};
        int[] hy = {boxY, boxY, boxY, boxY + boxH/2, boxY + boxH/2, boxY + boxH, boxY + boxH, boxY + boxH};
        for (int i = 0; i < 8; i++) {
            // Each handle is a 6x6 white square with a 4x4 black square centered in it.
            guiGraphics.m_280509_(hx[i] - 3, hy[i] - 3, hx[i] + 3, hy[i] + 3, 0xFFFFFFFF);
            guiGraphics.m_280509_(hx[i] - 2, hy[i] - 2, hx[i] + 2, hy[i] + 2, 0xFF000000);
        }
    }
}
