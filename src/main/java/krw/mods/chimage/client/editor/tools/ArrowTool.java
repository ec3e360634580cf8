/*
 * Draws a straight arrow with a head while the left button is dragged, redrawing the whole arrow
 * on every mouse event instead of adding to the previous one. The first event of a stroke stores
 * the tail point and snapshots the image into the shared EditorStateManager buffers. Each event
 * then paints a fresh arrow onto a transparent overlay, clipped to the editing selection, and
 * rebuilds the pending image from snapshot plus overlay. Release records one history entry when
 * something was drawn, drops the shared buffers and resets the tail so the next click starts a new
 * stroke.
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

public class ArrowTool implements ITool {

    /**
     * Tail of the arrow in image pixels; Integer.MIN_VALUE means no stroke is in progress, so the
     * next draw call takes its pixel as the tail.
     */
    private int startX = Integer.MIN_VALUE;
    private int startY = Integer.MIN_VALUE;
    private boolean isDrawing = false;

    @Override
    public String getName() {
        return "Arrow";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.ARROW_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        // Cleared on both selection and deselection so switching tools never continues an arrow
        // from an old tail point.
        this.startX = Integer.MIN_VALUE;
        this.startY = Integer.MIN_VALUE;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        this.startX = Integer.MIN_VALUE;
        this.startY = Integer.MIN_VALUE;
    }

    private void draw(IEditorContext context, int pixelX, int pixelY) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null)
            return;

        int imgW = pendingImage.getWidth();
        int imgH = pendingImage.getHeight();

        // A stroke starts on the first call after release (startX == Integer.MIN_VALUE; -1 is a
        // pixel just off the image) or when either shared buffer has been cleared. The untouched
        // image is snapshotted once, so every later drag event redraws from that same base.
        if (startX == Integer.MIN_VALUE || EditorStateManager.overlayImage == null
                || EditorStateManager.dragStartImage == null) {
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(pendingImage);
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            startX = pixelX;
            startY = pixelY;
        }

        Color selectedColor = context.getSelectedColor();
        int penSize = context.getPenSize();

        var gOver = EditorStateManager.overlayImage.createGraphics();
        // Wiping the overlay to fully transparent is what lets a drag replace the previous preview
        // arrow rather than leave a trail of arrows.
        gOver.setComposite(AlphaComposite.Clear);
        gOver.fillRect(0, 0, imgW, imgH);

        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) {
            gOver.setClip(editingClip);
        }

        // Src writes the colour and its alpha straight into the overlay, so where the shaft and
        // the head overlap a translucent colour does not build up.
        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(selectedColor);
        gOver.setStroke(new BasicStroke(penSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        int effPixelX = pixelX;
        int effPixelY = pixelY;
        boolean snapAngle = Screen.m_96638_() || ImageEditorScreen.snapAngleCheckboxChecked;
        if (snapAngle) {
            double angle = Math.atan2(pixelY - startY, pixelX - startX);
            // Snaps the direction to a multiple of 15 degrees and keeps the drag length. Example:
            // tail (0,0) and mouse (10,4) give about 21.8 degrees, which rounds to 15 degrees; the
            // length is about 10.77, so the end becomes (10,3).
            double snappedAngle = Math.round(angle / (Math.PI / 12.0)) * (Math.PI / 12.0);
            double length = Math.hypot(pixelX - startX, pixelY - startY);
            effPixelX = startX + (int) Math.round(length * Math.cos(snappedAngle));
            effPixelY = startY + (int) Math.round(length * Math.sin(snappedAngle));
        }

        gOver.drawLine(startX, startY, effPixelX, effPixelY);

        // Draw Arrow Tip
        double theta = Math.atan2(effPixelY - startY, effPixelX - startX);
        // Barbs grow with the pen so the head stays visible on thick lines; pen size 3 gives 16
        // pixels.
        double branchLength = 10 + penSize * 2.0;
        double alpha = Math.PI / 6.0; // 30 degrees

        // Adding PI turns the direction back along the shaft, and ±alpha spreads the two barbs 30
        // degrees either side. Example: a rightward arrow with 16-pixel barbs puts them at end +
        // (-14, 8) and end + (-14, -8).
        int tipX1 = effPixelX + (int) Math.round(branchLength * Math.cos(theta + Math.PI - alpha));
        int tipY1 = effPixelY + (int) Math.round(branchLength * Math.sin(theta + Math.PI - alpha));
        int tipX2 = effPixelX + (int) Math.round(branchLength * Math.cos(theta + Math.PI + alpha));
        int tipY2 = effPixelY + (int) Math.round(branchLength * Math.sin(theta + Math.PI + alpha));

        boolean isSolidTip = Screen.m_96637_() || ImageEditorScreen.solidTipCheckboxChecked;
        if (isSolidTip) {
            int[] xPoints = {effPixelX, tipX1, tipX2};
            int[] yPoints = {effPixelY, tipY1, tipY2};
            gOver.fillPolygon(xPoints, yPoints, 3);
            // Stroking the outline after the fill gives the triangle edges the same pen width and
            // round joins as the shaft.
            gOver.drawPolygon(xPoints, yPoints, 3);
        } else {
            gOver.drawLine(effPixelX, effPixelY, tipX1, tipY1);
            gOver.drawLine(effPixelX, effPixelY, tipX2, tipY2);
        }

        gOver.dispose();

        // Composite overlay onto image
        Graphics2D g2d = pendingImage.createGraphics();
        // Src copies the snapshot over the whole image, which erases the previous frame's arrow.
        // SrcOver then blends the new overlay on top.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(EditorStateManager.dragStartImage, 0, 0, null);
        g2d.setComposite(AlphaComposite.SrcOver);
        g2d.drawImage(EditorStateManager.overlayImage, 0, 0, null);
        g2d.dispose();

        // Flags the displayed texture for refresh so the change shows up on screen.
        context.invalidateTexture();
        // Tells the release handler that this stroke changed the image and needs a history entry.
        EditorStateManager.hasDrawnSinceLastSave = true;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            // A click starts the stroke, and because start and end are the same pixel it already
            // draws a head with no shaft.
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
            // Clearing both buffers forces the next stroke to snapshot the image as it now stands,
            // with this arrow in it.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Arrow");
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null;
                EditorStateManager.overlayImage = null;
            }
            // Reset even when nothing was drawn, so a stray press and release leaves no tail
            // behind.
            startX = Integer.MIN_VALUE;
            startY = Integer.MIN_VALUE;
            return true;
        }
        return false;
    }

    /**
     * Draws nothing extra on screen, since the preview is painted into the pending image itself.
     */
    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY,
            int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {

    }
}
