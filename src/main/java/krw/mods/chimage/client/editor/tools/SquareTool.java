/*
 * Drags out an axis-aligned rectangle on the editor's pending image and shows it live while the
 * mouse moves. The first left press copies the image into the shared
 * EditorStateManager.dragStartImage and allocates a transparent overlay. Each press or drag then
 * redraws the rectangle from the fixed anchor into the cleared overlay and rebuilds the pending
 * image as that copy plus the overlay, so earlier preview frames never pile up. Release records
 * one history entry and drops the shared buffers, and selecting or deselecting the tool forgets
 * the anchor.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.HistoryManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class SquareTool implements ITool {
    /**
     * A value of -1 in startX means no drag is in progress, so the next draw call takes a new
     * anchor and a new copy of the image.
     */
    private int startX = -1;
    private int startY = -1;

    @Override
    public String getName() { return "Square"; }
    @Override
    public ResourceLocation getIcon() { return EditorIcons.SQUARE_ICON; }

    /**
     * Clearing the anchor here stops a drag that a tool switch cut short from reusing its old
     * start point.
     */
    @Override
    public void onSelected(IEditorContext context) { startX = -1; startY = -1; }
    @Override
    public void onDeselected(IEditorContext context) { startX = -1; startY = -1; }

    private void draw(IEditorContext context, int pixelX, int pixelY) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;

        int imgW = pendingImage.getWidth(), imgH = pendingImage.getHeight();

        // A fresh copy is also taken if the shared EditorStateManager buffers are null, even in
        // the middle of a drag.
        if (startX == -1 || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(pendingImage);
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            startX = pixelX; startY = pixelY;
        }

        Color selectedColor = context.getSelectedColor();
        int penSize = context.getPenSize();
        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();

        // Clear wipes the whole overlay, so only the rectangle from this call remains in it.
        gOver.setComposite(AlphaComposite.Clear);
        gOver.fillRect(0, 0, imgW, imgH);

        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) {
            gOver.setClip(editingClip);
        }

        // Src writes the chosen color into the overlay, alpha included, instead of blending it.
        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(selectedColor);
        gOver.setStroke(new BasicStroke(penSize, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

        int effPixelX = pixelX;
        int effPixelY = pixelY;
        // Locks the shape to a square: the longer side wins and each edge keeps the cursor's
        // direction. Start (10,10) with cursor (4,25) gives size 15 and corner (-5,25), so x=-5,
        // y=10 and w=h=15.
        if (Screen.m_96637_() || ImageEditorScreen.preserveRatioCheckboxChecked) {
            int dx = Math.abs(pixelX - startX);
            int dy = Math.abs(pixelY - startY);
            int size = Math.max(dx, dy);
            effPixelX = (pixelX < startX) ? startX - size : startX + size;
            effPixelY = (pixelY < startY) ? startY - size : startY + size;
        }

        int x = Math.min(startX, effPixelX);
        int y = Math.min(startY, effPixelY);
        int w = Math.abs(effPixelX - startX);
        int h = Math.abs(effPixelY - startY);

        // The shape is filled if the Shift key is held OR the checkbox is checked.
        boolean isFilled = Screen.m_96638_() || ImageEditorScreen.fillShapeCheckboxChecked;
        // Filling and then stroking the same rectangle gives a filled shape the pen-width border
        // as well.
        if (isFilled) {
            gOver.fillRect(x, y, w, h);
            gOver.drawRect(x, y, w, h);
        } else {
            gOver.drawRect(x, y, w, h);
        }

        gOver.dispose();

        Graphics2D g2d = pendingImage.createGraphics();
        // Src copies the saved image over every pixel and erases the previous preview, then
        // SrcOver blends the overlay on top.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null);
        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
        g2d.dispose();

        context.invalidateTexture();
        // This flag tells onMouseReleased that there is a change to save.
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
            // No history entry is made when nothing was drawn, but the anchor is reset either way.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Square");
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null;
                EditorStateManager.overlayImage = null;
            }
            startX = -1;
            startY = -1;
            return true;
        }
        return false;
    }
    
    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) { }
}
