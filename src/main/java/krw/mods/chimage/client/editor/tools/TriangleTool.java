/*
 * Drags out a triangle on the editor's pending image and shows it live while the mouse moves. The
 * first left press copies the image into the shared EditorStateManager.dragStartImage and creates
 * a transparent overlay. Each press or drag clears the overlay, draws the triangle from the fixed
 * anchor to the cursor inside the editing clip, and rebuilds the pending image as that copy plus
 * the overlay. Release saves one history entry and drops both shared buffers. A checkbox picks a
 * right triangle or an isosceles one.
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

public class TriangleTool implements ITool {
    /**
     * A value of -1 means no drag is active, and the next draw call takes a new anchor and a new
     * copy.
     */
    private int startX = -1;
    private int startY = -1;

    @Override
    public String getName() { return "Triangle"; }

    @Override
    public ResourceLocation getIcon() { return EditorIcons.TRIANGLE_ICON; }

    @Override
    public void onSelected(IEditorContext context) { startX = -1; startY = -1; }

    @Override
    public void onDeselected(IEditorContext context) { startX = -1; startY = -1; }

    private void draw(IEditorContext context, int pixelX, int pixelY) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;

        int imgW = pendingImage.getWidth(), imgH = pendingImage.getHeight();

        // The copy is retaken when the shared buffers were nulled, even mid-drag, so the overlay
        // is never drawn without a base image.
        if (startX == -1 || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(pendingImage);
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            startX = pixelX; startY = pixelY;
        }

        Color selectedColor = context.getSelectedColor();
        int penSize = context.getPenSize();
        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();

        // Wiping the overlay first means only the current triangle survives from this call.
        gOver.setComposite(AlphaComposite.Clear);
        gOver.fillRect(0, 0, imgW, imgH);

        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) {
            gOver.setClip(editingClip);
        }

        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(selectedColor);
        // Round caps and joins soften the triangle's corners at large pen sizes.
        gOver.setStroke(new BasicStroke(penSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        int effPixelX = pixelX;
        int effPixelY = pixelY;
        // Equalizes the box: start (10,10) with cursor (30,18) gives size 20, so the far corner
        // becomes (30,30).
        if (Screen.m_96637_() || ImageEditorScreen.preserveRatioCheckboxChecked) {
            int dx = Math.abs(pixelX - startX);
            int dy = Math.abs(pixelY - startY);
            int size = Math.max(dx, dy);
            effPixelX = (pixelX < startX) ? startX - size : startX + size;
            effPixelY = (pixelY < startY) ? startY - size : startY + size;
        }

        int[] xPoints, yPoints;
        if (ImageEditorScreen.rightTriangleCheckboxChecked) {
            // The right angle sits at (startX, effPixelY). Start (10,10) with corner (30,40) gives
            // (10,10), (30,40) and (10,40).
            xPoints = new int[]{startX, effPixelX, startX};
            yPoints = new int[]{startY, effPixelY, effPixelY};
        } else { // Isosceles
            // The apex sits at startY, midway between the anchor and the cursor. Start (10,10)
            // with corner (30,40) gives (20,10), (30,40) and (10,40). Integer division truncates
            // toward zero, so an offset of -5 moves the apex by -2.
            xPoints = new int[]{startX + (effPixelX - startX) / 2, effPixelX, startX};
            yPoints = new int[]{startY, effPixelY, effPixelY};
        }

        // The shape is filled if the Shift key is held OR the checkbox is checked.
        boolean isFilled = Screen.m_96638_() || ImageEditorScreen.fillShapeCheckboxChecked;
        if (isFilled) {
            // Filling and then stroking keeps the pen-width outline on filled triangles.
            gOver.fillPolygon(xPoints, yPoints, 3);
            gOver.drawPolygon(xPoints, yPoints, 3);
        } else {
            gOver.drawPolygon(xPoints, yPoints, 3);
        }

        gOver.dispose();

        Graphics2D g2d = pendingImage.createGraphics();
        // Src restores the pre-drag pixels over the old preview, then SrcOver blends in the new
        // triangle.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null);
        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
        g2d.dispose();

        context.invalidateTexture();
        EditorStateManager.hasDrawnSinceLastSave = true;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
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
            // The history entry is recorded before the shared buffers are cleared, and only when a
            // draw actually happened.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Triangle");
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
