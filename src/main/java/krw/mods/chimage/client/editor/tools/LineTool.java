/*
 * Draws a straight line that follows the pointer while the left button is held and commits it to
 * history on release. The first draw after a reset snapshots the pending image into
 * EditorStateManager.dragStartImage and creates a blank overlay. Each later call clears the
 * overlay, draws from the fixed anchor to the current point, which may be angle-snapped, and
 * rebuilds the pending image as snapshot plus overlay. Those images and hasDrawnSinceLastSave are
 * EditorStateManager statics that PenTool also writes.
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

/**
 * Standard line drawing tool. Draws a straight line from the press point to the current point.
 */
public class LineTool implements ITool {
    
    /**
     * Integer.MIN_VALUE in startX marks that no line is in progress (-1 is a pixel just off the
     * image); the next draw call takes its point as the anchor.
     */
    private int startX = Integer.MIN_VALUE;
    private int startY = Integer.MIN_VALUE;
    private boolean isDrawing = false;

    @Override
    public String getName() {
        return "Line";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.LINE_ICON;
    }

    /**
     * Resetting the anchor on selection and on deselection stops a tool switch in the middle of a
     * drag from resuming an old line.
     */
    @Override
    public void onSelected(IEditorContext context) {
        this.startX = Integer.MIN_VALUE;
        this.startY = Integer.MIN_VALUE;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        this.startX = Integer.MIN_VALUE;
        this.startY = Integer.MIN_VALUE;
    }

    /**
     * Handles every left press and drag. The anchor stays fixed, so each call throws away the
     * previous frame and draws the whole line again.
     */
    private void draw(IEditorContext context, int px, int py) {
        BufferedImage img = context.getPendingImage();
        if (img == null) return;
        
        int imgW = img.getWidth(); int imgH = img.getHeight();
        
        // Start drawing if needed
        if (startX == Integer.MIN_VALUE || EditorStateManager.overlayImage == null || EditorStateManager.dragStartImage == null) {
            // This snapshot is the base that every frame is rebuilt from. The null checks retake
            // it after a release has cleared the shared fields, and only this branch sets the
            // anchor.
            EditorStateManager.dragStartImage = HistoryManager.cloneImage(img);
            EditorStateManager.overlayImage = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_ARGB);
            startX = px; startY = py;
        }

        
        Color c = context.getSelectedColor();
        int ps = context.getPenSize();
        
        // Clear previous frame of the line on the overlay
        Graphics2D gOver = EditorStateManager.overlayImage.createGraphics();
        // Clearing runs before the clip is set, so the whole overlay is wiped. Otherwise each
        // earlier end point would leave its line behind.
        gOver.setComposite(AlphaComposite.Clear);
        gOver.fillRect(0, 0, imgW, imgH);
        
        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) gOver.setClip(editingClip);
        
        gOver.setComposite(AlphaComposite.Src);
        gOver.setColor(c);
        gOver.setStroke(new BasicStroke(ps, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        
        // Optional snapping of the line angle to 15 degree steps
        int effPX = px;
        int effPY = py;
        
        boolean snapAngle = Screen.m_96638_() || ImageEditorScreen.snapAngleCheckboxChecked;
        if (snapAngle) {
            // Snapping keeps the pointer's distance from the anchor and rounds only the direction
            // to a multiple of 15 degrees. From anchor (0,0) to (10,1) the angle is about 0.0997
            // rad, which is 0.38 steps and rounds to 0, so the end becomes (round(10.05), 0) =
            // (10,0).
            double angle = Math.atan2(py - startY, px - startX);
            double snapTilt = (Math.PI / 12.0); // 15 degrees
            double snappedAngle = Math.round(angle / snapTilt) * snapTilt;
            double length = Math.hypot(px - startX, py - startY);
            effPX = startX + (int) Math.round(length * Math.cos(snappedAngle));
            effPY = startY + (int) Math.round(length * Math.sin(snappedAngle));
        }
        
        gOver.drawLine(startX, startY, effPX, effPY);
        gOver.dispose();
        
        // Composite the overlay onto the pending image!
        Graphics2D g2d = img.createGraphics();
        // The snapshot is copied in first with Src, so the result is always snapshot plus the
        // current line, with no trace of earlier frames.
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
            // History is written and both images are dropped only if a draw ran since the last
            // save. The anchor resets either way, so the next press starts a new line.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Line");
                EditorStateManager.hasDrawnSinceLastSave = false;
                EditorStateManager.dragStartImage = null;
                EditorStateManager.overlayImage = null;
            }
            this.startX = Integer.MIN_VALUE; this.startY = Integer.MIN_VALUE;
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
    }
}
