/*
 * Keeps the editor canvas's view state in static fields shared by every caller: zoom, pan, and the
 * screen rectangle the image was last drawn at. It converts between screen and image pixel
 * coordinates. renderCanvas fits the image inside a 50-pixel margin, applies zoom and pan, centers
 * it and records the resulting rectangle in lastImageX/Y/W/H. The conversion and scale methods
 * read that rectangle, so they match the most recent render. Before the first render the rectangle
 * has zero size, and scrolling does nothing.
 */
package krw.mods.chimage.client.editor;

import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.TextureHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class CanvasManager {
    /**
     * Multiplies the fitted image size; handleMouseScrolled keeps it between 0.1 and 20.0.
     */
    public static double zoomLevel = 1.0;
    /**
     * Offset of the image center from the screen center in screen pixels, rounded when rendering.
     */
    public static double panX = 0;
    public static double panY = 0;
    /**
     * Cursor position minus pan at the moment of the press, so subtracting it from a later cursor
     * position gives the new pan.
     */
    public static double panDragStartX = 0;
    public static double panDragStartY = 0;
    public static int lastImageX = 0;
    public static int lastImageY = 0;
    public static int lastImageW = 0;
    public static int lastImageH = 0;

    /**
     * Needs handleMouseClickedForPan to have been called at the press. Example: panX 10 and a
     * press at x 100 give a start of 90, so dragging to 130 sets panX to 40 and moves the image 30
     * pixels with the cursor.
     */
    public static void handleMouseDraggedForPan(double mouseX, double mouseY) {
        panX = mouseX - panDragStartX;
        panY = mouseY - panDragStartY;
    }

    public static void handleMouseClickedForPan(double mouseX, double mouseY) {
        panDragStartX = mouseX - panX;
        panDragStartY = mouseY - panY;
    }

    @Deprecated
    public static void handleMouseDragged(double dragX, double dragY) {
        panX += dragX;
        panY += dragY;
    }

    /**
     * Returns early until a render has set a nonzero image size.
     */
    public static void handleMouseScrolled(double delta, double mouseX, double mouseY) {
        if (lastImageW == 0 || lastImageH == 0) return;

        double oldZoom = zoomLevel;
        // Each wheel step scales by 1.15, so 1.0 becomes 1.15 or about 0.87.
        if (delta > 0) zoomLevel = Math.min(20.0, zoomLevel * 1.15);
        else if (delta < 0) zoomLevel = Math.max(0.1, zoomLevel / 1.15);
        
        // At either limit the zoom does not change, and the pan must stay as it is.
        if (oldZoom == zoomLevel) return;

        // Example: screen width 800, mouse x 500, panX 0 and factor 2 give panX = 100 * (1 - 2) =
        // -100. The image center moves to 300, and the point that sat 100 pixels right of it, now
        // 200 pixels right, stays at 500.
        double factor = zoomLevel / oldZoom;

        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();

        // Keep the point under the cursor fixed while zooming
        panX = (mouseX - screenWidth / 2.0) * (1.0 - factor) + panX * factor;
        panY = (mouseY - screenHeight / 2.0) * (1.0 - factor) + panY * factor;
    }

    /**
     * Subtracts the drawn origin, scales by image pixels per screen pixel and truncates toward
     * zero. The result is not clamped, so callers clamp it. Example: lastImageX 100, lastImageW
     * 400, imageWidth 200 and screenX 300 give 100.
     */
    public static int screenToImageX(double screenX, int imageWidth) {
        if (lastImageW == 0) return 0;
        return (int) ((screenX - lastImageX) * ((double) imageWidth / lastImageW));
    }

    public static int screenToImageY(double screenY, int imageHeight) {
        if (lastImageH == 0) return 0;
        return (int) ((screenY - lastImageY) * ((double) imageHeight / lastImageH));
    }

    /**
     * Inverse of screenToImageX: with the same numbers, image x 100 maps to 100 + 100 * 2 = 300.
     */
    public static int imageToScreenX(int imageX, int imageWidth) {
        if (imageWidth == 0) return lastImageX;
        double scaleW = (double) lastImageW / imageWidth;
        return lastImageX + (int) (imageX * scaleW);
    }

    public static int imageToScreenY(int imageY, int imageHeight) {
        if (imageHeight == 0) return lastImageY;
        double scaleH = (double) lastImageH / imageHeight;
        return lastImageY + (int) (imageY * scaleH);
    }

    /**
     * Screen pixels per image pixel, or 1.0 when the width is zero so that callers dividing by it
     * avoid a zero.
     */
    public static double getScaleW(int imageWidth) {
        if (imageWidth == 0) return 1.0;
        return (double) lastImageW / imageWidth;
    }

    public static double getScaleH(int imageHeight) {
        if (imageHeight == 0) return 1.0;
        return (double) lastImageH / imageHeight;
    }

    public static void renderCanvas(ImageEditorScreen editor, GuiGraphics guiGraphics, BufferedImage imageToRender, int screenWidth, int screenHeight, boolean drawBackground) {
        if (imageToRender == null) return;
        ResourceLocation loc = TextureHelper.getOrCreateTexture(imageToRender);
        if (loc == null) return;
        int texWidth = imageToRender.getWidth();
        int texHeight = imageToRender.getHeight();
        
        // Width is fitted first, then height. Example: a 1000x500 image on an 800x600 screen has
        // maxW 700 and maxH 500, becomes 700x350, then is multiplied by zoomLevel.
        int padding = 50;
        int maxW = screenWidth - (padding * 2); 
        int maxH = screenHeight - (padding * 2);
        double scale = 1.0;
        if (texWidth > maxW) { scale = (double) maxW / texWidth; texWidth = maxW; texHeight = (int)(texHeight * scale); }
        if (texHeight > maxH) { scale = (double) maxH / texHeight; texHeight = maxH; texWidth = (int)(texWidth * scale); }
        texWidth = (int)(texWidth * zoomLevel);
        texHeight = (int)(texHeight * zoomLevel);
        
        // Centers the zoomed image, then offsets it by the rounded pan.
        int x = (screenWidth - texWidth) / 2 + (int)Math.round(panX);
        int y = (screenHeight - texHeight) / 2 + (int)Math.round(panY);
        
        // Recorded for the coordinate conversions, the crop overlay and zoom anchoring until the
        // next render.
        lastImageX = x;
        lastImageY = y;
        lastImageW = texWidth;
        lastImageH = texHeight;
        
        if (drawBackground) {
            // Uses a rectangle 2 pixels larger than the image on every side.
            guiGraphics.m_280509_(x - 2, y - 2, x + texWidth + 2, y + texHeight + 2, 0xFF000000);
        }
        
        TextureHelper.blitWithBlend(guiGraphics, loc, x, y, texWidth, texHeight, 0.0F, 0.0F, texWidth, texHeight, texWidth, texHeight);
    }
}
