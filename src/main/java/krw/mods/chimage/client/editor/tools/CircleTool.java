/*
 * Draws an ellipse outline or filled ellipse onto the pending image while the left button is held,
 * redrawing it on each click and drag. The first draw call snapshots the image into
 * EditorStateManager.dragStartImage and allocates a transparent overlay of the same size. Every
 * call clears the overlay, paints the current shape into it and rebuilds the pending image as
 * snapshot plus overlay, so earlier sizes of the shape do not pile up. Release records one history
 * entry and drops both buffers, and a startX of -1 means no shape is in progress.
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

public class CircleTool implements ITool {
    /**
     * Image-space anchor of the shape; -1 means the next draw call starts a new shape.
     */
    private int startX = -1;
    private int startY = -1;

    @Override
    public String getName() {
        return "Circle";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.CIRCLE_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        startX = -1;
        startY = -1;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        startX = -1;
        startY = -1;
    }

    private void draw(IEditorContext context, int x, int y) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;
        int imgW = pendingImage.getWidth();
        int imgH = pendingImage.getHeight();

        // A new shape starts when there is no anchor or when either shared buffer has been cleared
        // elsewhere; the anchor is reset together with the buffers so they stay in step.
        if (startX == -1 || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            // Capture state before starting Circle if not already done
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(pendingImage);

            // Initialize overlay
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);

            startX = x; startY = y;
        }

        // Use color from context
        Color selectedColor = context.getSelectedColor();
        int penSize = context.getPenSize();

        // Render shape to overlay based on DragStart
        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();
        // Clearing the whole overlay on each call is how the previous frame of the drag is erased.
        gOver.setComposite(AlphaComposite.Clear);
        gOver.fillRect(0, 0, imgW, imgH);

        // Apply clip if selection active
        Shape editingClip = SelectionManager.getEditingClip(context);
        // The clip is set only after the clear, so the whole overlay is wiped but the shape is
        // painted only inside the editing region.
        if (editingClip != null) gOver.setClip(editingClip);

        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(selectedColor);
        gOver.setStroke(new BasicStroke(penSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Preserve ratio logic: Force perfect circle if Ctrl OR Checkbox
        int effectiveX = x;
        int effectiveY = y;
        // When Screen.m_96637_() returns true or the checkbox is ticked, the far corner is moved
        // along the larger offset to make a square, keeping the side the pointer is on. From start
        // (10,10) to (16,13), dx is 6, dy is 3 and s is 6, so the corner becomes (16,16); a
        // pointer at (4,13) gives (4,16).
        if (Screen.m_96637_() || ImageEditorScreen.preserveRatioCheckboxChecked) {
             int dx = Math.abs(x - startX);
             int dy = Math.abs(y - startY);
             // Use larger dimension to create square bounds for circle
             int s = Math.max(dx, dy);
             effectiveX = (x < startX) ? startX - s : startX + s;
             effectiveY = (y < startY) ? startY - s : startY + s;
        }

        // Width and height are plain differences, so the first call, where the pointer equals the
        // anchor, gives a 0 by 0 oval.
        int x1 = Math.min(startX, effectiveX);
        int y1 = Math.min(startY, effectiveY);
        int w = Math.abs(effectiveX - startX);
        int h = Math.abs(effectiveY - startY);

        // Filled mode fills and then strokes, so the pen width still widens the edge beyond the
        // filled area.
        boolean isFilled = Screen.m_96638_() || ImageEditorScreen.fillShapeCheckboxChecked;
        if (isFilled) {
             gOver.fillOval(x1, y1, w, h);
             // Draw stroke too
             gOver.drawOval(x1, y1, w, h);
        } else {
             gOver.drawOval(x1, y1, w, h);
        }
        gOver.dispose();

        // Composite: Start with clean original image, overlay the shape
        Graphics2D g2d = pendingImage.createGraphics();
        g2d.setComposite(AlphaComposite.Src);
        // Src copies every snapshot pixel, transparent ones included, so the pending image goes
        // back to its state before the drag before the overlay is blended on with SrcOver.
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null);

        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
        g2d.dispose();

        context.invalidateTexture();
        EditorStateManager.hasDrawnSinceLastSave = true;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int x, int y, int button) {
        if (button == 0) {
            draw(context, x, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int x, int y, int button) {
        if (button == 0) {
            draw(context, x, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int x, int y, int button) {
        if (button == 0) {
            // History is saved only when the shared flag shows a draw since the last save, so a
            // release without a preceding draw adds no entry.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Circle");
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null;
                EditorStateManager.overlayImage = null;
            }
            // The anchor is reset even when nothing was saved, so the next press always begins a
            // new shape.
            startX = -1;
            startY = -1;
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int drawX, int drawY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        // No overlay needed for circle (destructive drawing)
    }
}
