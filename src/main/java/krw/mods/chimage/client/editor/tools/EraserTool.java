/*
 * Erases pixels from the pending image as the left mouse button is pressed and dragged. The first
 * point of a stroke snapshots the pending and base images into EditorStateManager and creates an
 * empty overlay. Each later point paints the brush segment into that overlay, then rebuilds the
 * pending image from the snapshot plus the whole overlay, so overlapping segments within one
 * stroke do not stack. Full erase removes alpha from both pending and base images. Otherwise,
 * pixels are blended back toward the base snapshot. Release saves one history entry and drops the
 * shared snapshots so the next press starts fresh.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.HistoryManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class EraserTool implements ITool {
    
    /**
     * Integer.MIN_VALUE in both coordinates means no stroke is in progress (a stroke may pass
     * through -1, just off the image); draw() treats the next point as the start of a new stroke.
     */
    private int lastDrawX = Integer.MIN_VALUE;
    private int lastDrawY = Integer.MIN_VALUE;
    /**
     * Dirty rectangle of the current stroke, started inverted so the first min/max replaces it;
     * the max values are exclusive and clamped to the image size, and only the partial-erase loop
     * reads them.
     */
    private int dragMinX = Integer.MAX_VALUE, dragMinY = Integer.MAX_VALUE;
    private int dragMaxX = Integer.MIN_VALUE, dragMaxY = Integer.MIN_VALUE;
    /**
     * The erase mode is fixed when a stroke begins, so changing the setting or Screen.m_96638_()
     * mid-stroke does not switch modes.
     */
    private boolean currentDragIsFullErase = false;

    @Override
    public String getName() { return "Eraser"; }

    @Override
    public ResourceLocation getIcon() { return EditorIcons.ERASER_ICON; }

    @Override
    public void onSelected(IEditorContext context) {
        lastDrawX = Integer.MIN_VALUE;
        lastDrawY = Integer.MIN_VALUE;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        lastDrawX = Integer.MIN_VALUE;
        lastDrawY = Integer.MIN_VALUE;
        dragMinX = Integer.MAX_VALUE; dragMinY = Integer.MAX_VALUE;
        dragMaxX = Integer.MIN_VALUE; dragMaxY = Integer.MIN_VALUE;
        currentDragIsFullErase = false;
    }

    private void draw(IEditorContext context, int pixelX, int pixelY) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;
        int imgW = pendingImage.getWidth(); int imgH = pendingImage.getHeight();
        // A stroke may not start outside the image, but once started its points may leave the
        // image and the segment is still drawn toward them.
        if (lastDrawX == Integer.MIN_VALUE && lastDrawY == Integer.MIN_VALUE && (pixelX < 0 || pixelX >= imgW || pixelY < 0 || pixelY >= imgH)) return;

        // A new stroke also begins if another component has cleared the shared snapshot or
        // overlay, so the restore below never reads null.
        if (lastDrawX == Integer.MIN_VALUE || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(pendingImage);
            if (context.getBaseImage() != null) EditorStateManager.dragStartBaseImage = HistoryManager.cloneImage(context.getBaseImage());
            else EditorStateManager.dragStartBaseImage = null;
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            dragMinX = Integer.MAX_VALUE; dragMinY = Integer.MAX_VALUE; dragMaxX = Integer.MIN_VALUE; dragMaxY = Integer.MIN_VALUE;
            currentDragIsFullErase = Screen.m_96638_() || context.isFullEraseEnabled();
        }

        int penSize = context.getPenSize();
        // Erase strength comes from the alpha byte of the picker colour: alpha byte 0x80 gives
        // 128/255 ≈ 0.502.
        float alpha = ((ImageEditorScreen.colorPicker.getCurrentColorArgb() >> 24) & 0xFF) / 255.0f;
        boolean isFullErase = currentDragIsFullErase;

        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();
        
        // --- APPLY MASK CLIP ---
        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) {
            gOver.setClip(editingClip);
        }
        
        // Src replaces overlay pixels instead of accumulating, so passing over the same spot twice
        // keeps its alpha at the set value; at alpha 0.502 the colour alpha is (int)(0.502*255) =
        // 128.
        gOver.setComposite(AlphaComposite.Src); 
        if (isFullErase) gOver.setColor(Color.WHITE); else gOver.setColor(new Color(255, 255, 255, (int)(alpha * 255.0f)));

        // Bounding box of the segment just drawn, used to grow the dirty rectangle.
        int px1 = pixelX, py1 = pixelY, px2 = pixelX, py2 = pixelY;

        if (lastDrawX != Integer.MIN_VALUE && lastDrawY != Integer.MIN_VALUE) {
            EditorRenderUtils.drawManualBrushLine(gOver, lastDrawX, lastDrawY, pixelX, pixelY, penSize);
            px1 = Math.min(lastDrawX, pixelX); py1 = Math.min(lastDrawY, pixelY);
            px2 = Math.max(lastDrawX, pixelX); py2 = Math.max(lastDrawY, pixelY);
        } else {
            EditorRenderUtils.drawManualBrushLine(gOver, pixelX, pixelY, pixelX, pixelY, penSize);
        }

        gOver.dispose();

        // Grows the rectangle by a full penSize on every side and clamps it: point (5,5) with
        // penSize 8 on a 64x64 image gives min 0 and max 13.
        dragMinX = Math.max(0, Math.min(dragMinX, px1 - penSize)); dragMinY = Math.max(0, Math.min(dragMinY, py1 - penSize));
        dragMaxX = Math.min(imgW, Math.max(dragMaxX, px2 + penSize)); dragMaxY = Math.min(imgH, Math.max(dragMaxY, py2 + penSize));

        Graphics2D g2d = pendingImage.createGraphics();
        g2d.setComposite(AlphaComposite.Src); 
        // Src overwrites pending with the snapshot, so each call re-applies the complete overlay
        // to the untouched original instead of erasing on top of earlier results.
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null); // Restore the un-erased canvas

        if (isFullErase) {
            // DST_OUT removes destination alpha where the overlay is opaque; the extra alpha
            // argument scales that, so 0.5 leaves erased pixels at half their alpha, and 0.99 or
            // more is treated as full strength.
            if (alpha >= 0.99f) g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT));
            else g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha));
            g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
            
            BufferedImage baseImage = context.getBaseImage();
            // The base image is restored from its own snapshot and erased with the same overlay,
            // so both layers lose the stroke together.
            if (baseImage != null && EditorStateManager.dragStartBaseImage != null) {
                Graphics2D gBase = baseImage.createGraphics();
                gBase.setComposite(AlphaComposite.Src);
                gBase.drawImage(EditorStateManager.dragStartBaseImage, 0, 0, null);
                if (alpha >= 0.99f) gBase.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT));
                else gBase.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, alpha));
                gBase.drawImage(EditorStateManager.overlayImage, 0, 0, null);
                gBase.dispose();
            }
        } else {
            // Partial erase: within the dirty rectangle, each pixel with overlay alpha f is
            // linearly mixed from the stroke-start pixel toward the base pixel, or toward
            // transparent black 0 when there is no base. With f ≈ 0.502, start alpha 255 and base
            // alpha 0, the result alpha is (int)(255*0.498) = 127.
            BufferedImage base = EditorStateManager.dragStartBaseImage; BufferedImage start = EditorStateManager.dragStartImage; BufferedImage overlay = EditorStateManager.overlayImage;
            for (int y = dragMinY; y < dragMaxY; y++) {
                for (int x = dragMinX; x < dragMaxX; x++) {
                    int overArgb = overlay.getRGB(x, y); int overAlpha = (overArgb >> 24) & 0xFF;
                    if (overAlpha > 0) {
                        float f = overAlpha / 255.0f; int startArgb = start.getRGB(x, y); int baseArgb = (base != null) ? base.getRGB(x, y) : 0;
                        int sa = (startArgb >> 24) & 0xFF, sr = (startArgb >> 16) & 0xFF, sg = (startArgb >> 8) & 0xFF, sb = startArgb & 0xFF;
                        int ba = (baseArgb >> 24) & 0xFF, br = (baseArgb >> 16) & 0xFF, bg = (baseArgb >> 8) & 0xFF, bb = baseArgb & 0xFF;
                        int na = (int)(ba * f + sa * (1.0f - f)), nr = (int)(br * f + sr * (1.0f - f)), ng = (int)(bg * f + sg * (1.0f - f)), nb = (int)(bb * f + sb * (1.0f - f));
                        pendingImage.setRGB(x, y, (na << 24) | (nr << 16) | (ng << 8) | nb);
                    }
                }
            }
        }
        g2d.dispose();
        // The display texture is refreshed, the point becomes the start of the next segment, and
        // the flag tells onMouseReleased that there is something to save.
        context.invalidateTexture();
        lastDrawX = pixelX;
        lastDrawY = pixelY;
        EditorStateManager.hasDrawnSinceLastSave = true;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        // Press and drag share draw(); the MIN_VALUE last point decides whether a call starts a
        // stroke or extends one.
        if (button == 0) { draw(context, pixelX, pixelY); return true; }
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) { draw(context, pixelX, pixelY); return true; }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            // History is saved only if draw() actually changed something; clearing the three
            // shared images forces the next press to take new snapshots.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Eraser"); 
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null; EditorStateManager.dragStartBaseImage = null; EditorStateManager.overlayImage = null;
            }
            // The stroke ends even when nothing was drawn, for example when the press started
            // outside the image.
            lastDrawX = lastDrawY = Integer.MIN_VALUE;
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;
        
        double scaleW = CanvasManager.getScaleW(pendingImage.getWidth());
        double scaleH = CanvasManager.getScaleH(pendingImage.getHeight());
        Minecraft mc = Minecraft.m_91087_();
        
        // Unrounded mouse position in GUI-scaled coordinates
        double trueMouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double trueMouseY = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();

        int pixelX = CanvasManager.screenToImageX(trueMouseX, pendingImage.getWidth());
        int pixelY = CanvasManager.screenToImageY(trueMouseY, pendingImage.getHeight());
        int penSize = context.getPenSize();
        
        // Top-left of the preview square, half a pen to the left and up: penSize 5 gives an offset
        // of 2.
        int baseImgX = pixelX - (penSize / 2); int baseImgY = pixelY - (penSize / 2);
        // ClientConfig.negativeEraserPreview chooses between the negative preview and a
        // translucent white 0x88FFFFFF square.
        if (ClientConfig.negativeEraserPreview) {
            EditorRenderUtils.fillNegativeBrushPreview(guiGraphics, baseImgX, baseImgY, penSize, scaleW, scaleH, CanvasManager.lastImageX, CanvasManager.lastImageY);
        } else {
            EditorRenderUtils.fillBrushPreview(guiGraphics, baseImgX, baseImgY, penSize, scaleW, scaleH, CanvasManager.lastImageX, CanvasManager.lastImageY, 0x88FFFFFF);
        }
    }
}
