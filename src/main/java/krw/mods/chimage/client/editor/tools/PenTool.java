/*
 * Paints a freehand stroke by joining each pointer position to the previous one with
 * EditorRenderUtils.drawManualBrushLine. As in LineTool, the first point snapshots the pending
 * image into EditorStateManager.dragStartImage and creates a blank overlay, and every call
 * rebuilds the pending image as snapshot plus overlay. Unlike the line, the overlay is never
 * cleared, so segments build up across the drag. lastX and lastY carry the previous point between
 * calls, and onMouseReleased commits the stroke to history and drops the shared images.
 * renderOverlay draws a translucent brush preview under the pointer.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.HistoryManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PenTool implements ITool {

    /**
     * Integer.MIN_VALUE in lastX means no stroke is in progress (a stroke may pass through -1,
     * just off the image); the next point starts one.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;

    @Override
    public String getName() {
        return "Pen";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.PEN_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        this.lastX = Integer.MIN_VALUE;
        this.lastY = Integer.MIN_VALUE;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        this.lastX = Integer.MIN_VALUE;
        this.lastY = Integer.MIN_VALUE;
    }

    /**
     * Each call paints only the segment from the previous point to this one onto the overlay, so a
     * fast drag that skips pixels still leaves a continuous stroke.
     */
    private void draw(IEditorContext context, int px, int py) {
        BufferedImage img = context.getPendingImage();
        if (img == null) return;

        int imgW = img.getWidth(); int imgH = img.getHeight();
        
        // Don't start a new stroke outside the image
        if (lastX == Integer.MIN_VALUE && lastY == Integer.MIN_VALUE && (px < 0 || px >= imgW || py < 0 || py >= imgH)) {
            return;
        }

        // The snapshot is retaken when a stroke starts, or when a release by this tool or by
        // LineTool has set the shared images to null.
        if (lastX == Integer.MIN_VALUE || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(img);
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
        }

        Color c = context.getSelectedColor();
        int ps = context.getPenSize();

        // Paint the new stroke segment onto the overlay
        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();
        
        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) gOver.setClip(editingClip);
        
        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(c);
        
        // A first point has no previous point, so a segment from the point to itself stamps a
        // single brush mark. Later points join up to the last one.
        if (lastX != Integer.MIN_VALUE && lastY != Integer.MIN_VALUE) {
            EditorRenderUtils.drawManualBrushLine(gOver, lastX, lastY, px, py, ps);
        } else {
            EditorRenderUtils.drawManualBrushLine(gOver, px, py, px, py, ps);
        }
        
        gOver.dispose();
        
        // Rebuild the pending image from the drag start snapshot plus the overlay
        Graphics2D g2d = img.createGraphics();
        // Src restores the untouched snapshot before SrcOver lays the whole stroke over it. The
        // stroke is therefore blended over the original pixels once per call, however many
        // segments overlap.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null);
        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
        g2d.dispose();
        
        context.invalidateTexture();
        
        // Remember this point as the start of the next segment
        this.lastX = px;
        this.lastY = py;
        
        EditorStateManager.hasDrawnSinceLastSave = true;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            draw(context, pixelX, pixelY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            draw(context, pixelX, pixelY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            // The stroke becomes one history entry on release, and only if something was drawn.
            // Resetting lastX and lastY makes the next press start a new stroke instead of joining
            // this one.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Pen");
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null;
                EditorStateManager.overlayImage = null;
            }
            this.lastX = Integer.MIN_VALUE;
            this.lastY = Integer.MIN_VALUE;
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        BufferedImage img = context.getPendingImage();
        if (img == null) return;
        
        double scaleW = CanvasManager.getScaleW(img.getWidth());
        double scaleH = CanvasManager.getScaleH(img.getHeight());
        
        Minecraft mc = Minecraft.m_91087_();
        // The pointer position is computed here from Minecraft window values as a double, not
        // taken from the int mouseX and mouseY parameters, and is then mapped to image pixels.
        double trueMouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        double trueMouseY = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        
        int px = CanvasManager.screenToImageX(trueMouseX, img.getWidth());
        int py = CanvasManager.screenToImageY(trueMouseY, img.getHeight());
        
        int ps = context.getPenSize();
        // The preview is shifted back by half the pen size. With ps 5 and the pointer on pixel 10,
        // baseImgX is 8, because 5 / 2 truncates to 2.
        int baseImgX = px - (ps / 2);
        int baseImgY = py - (ps / 2);
        
        Color c = context.getSelectedColor();
        // The mask keeps the selected RGB and replaces its alpha with 0x88, so opaque red
        // 0xFFFF0000 previews as 0x88FF0000.
        int sTransparentColor = 0x88000000 | (c.getRGB() & 0xFFFFFF); // 88-alpha preview ink
        
        EditorRenderUtils.fillBrushPreview(guiGraphics, baseImgX, baseImgY, ps, scaleW, scaleH, CanvasManager.lastImageX, CanvasManager.lastImageY, sTransparentColor);
    }
}
