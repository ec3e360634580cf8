/*
 * Sprays the selected colour as random single-pixel droplets around the pointer, drawing straight
 * into the pending image with SrcOver and no snapshot or overlay. A press sprays one full burst at
 * the pointer. A drag walks from the last sprayed point to the new one pixel by pixel, with a
 * droplet count per step set by ImageEditorScreen.spraySpeed. Besides drawing the brush preview,
 * renderOverlay keeps spraying on each call while the left button is held near the last point.
 * lastDrawX and lastDrawY hold that point, and release saves the spraying as one history entry.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Random;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Spray can tool. Deposits a random scatter of pixels within the brush radius.
 */
public class SprayTool implements ITool {
    
    private final Random random = new Random();

    @Override
    public String getName() {
        return "Spray";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.SPRAY_ICON;
    }

    /**
     * A value of -1 means there is no previous point, so the next drag sprays a full burst instead
     * of walking a path.
     */
    private int lastDrawX = -1;
    private int lastDrawY = -1;

    @Override
    public void onSelected(IEditorContext context) {
        this.lastDrawX = -1;
        this.lastDrawY = -1;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        this.lastDrawX = -1;
        this.lastDrawY = -1;
    }

    /**
     * The radius is half the pen size, and at least 1. The uniform branch takes the square root of
     * a uniform value because the area within r grows as r squared, which spreads droplets evenly
     * over the disc. Multiplying two uniform values instead pulls droplets toward the centre. With
     * radius 4, a draw of 0.25 gives r = 2 in the uniform branch, while draws of 0.5 and 0.5 give
     * r = 1 in the biased branch.
     */
    private void spraySingleDroplet(IEditorContext context, Graphics2D g2d, int px, int py, int imgW, int imgH) {
        int ps = context.getPenSize();
        int radius = ps / 2;
        if (radius < 1) radius = 1;

        // Random position within pen size radius
        double angle = random.nextDouble() * 2 * Math.PI;
        double r;
        
        if (ImageEditorScreen.sprayCenterBias || Screen.m_96638_()) {
            r = random.nextDouble() * random.nextDouble() * radius; // heavily center biased
        } else {
            r = Math.sqrt(random.nextDouble()) * radius; // uniform
        }
        
        // Offsets are rounded to whole pixels. A droplet that lands outside the image is skipped,
        // not clamped to the edge.
        int dx = (int) Math.round(Math.cos(angle) * r);
        int dy = (int) Math.round(Math.sin(angle) * r);
        
        int targetX = px + dx;
        int targetY = py + dy;
        
        if (targetX >= 0 && targetX < imgW && targetY >= 0 && targetY < imgH) {
            g2d.fillRect(targetX, targetY, 1, 1);
        }
    }

    /**
     * The burst is twice the radius, raised to at least 5, then scaled by spraySpeed / 20 and kept
     * at 1 or more. Pen size 10 gives radius 5 and 10 droplets: 20 at spraySpeed 40, and 2 at
     * spraySpeed 5 (2.5 truncated). Pen size 1 still gets 5 droplets at speed 20.
     */
    private void sprayFull(IEditorContext context, Graphics2D g2d, int px, int py, int imgW, int imgH) {
        int ps = context.getPenSize();
        int radius = ps / 2;
        if (radius < 1) radius = 1;
        
        int numDroplets = radius * 2;
        if (numDroplets < 5) numDroplets = 5; 
        
        double speedMult = ImageEditorScreen.spraySpeed / 20.0;
        numDroplets = (int)(numDroplets * speedMult);
        if (numDroplets < 1) numDroplets = 1;
        
        for (int i = 0; i < numDroplets; i++) {
            spraySingleDroplet(context, g2d, px, py, imgW, imgH);
        }
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            BufferedImage img = context.getPendingImage();
            if (img == null) return false;
            
            this.lastDrawX = pixelX;
            this.lastDrawY = pixelY;
            
            Graphics2D g2d = img.createGraphics();
            Shape editingClip = SelectionManager.getEditingClip(context);
            if (editingClip != null) g2d.setClip(editingClip);
            
            g2d.setComposite(AlphaComposite.SrcOver);
            g2d.setColor(context.getSelectedColor());
            
            sprayFull(context, g2d, pixelX, pixelY, img.getWidth(), img.getHeight());
            
            g2d.dispose();
            context.invalidateTexture();
            EditorStateManager.hasDrawnSinceLastSave = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            BufferedImage img = context.getPendingImage();
            if (img == null) return false;
            
            Graphics2D g2d = img.createGraphics();
            Shape editingClip = SelectionManager.getEditingClip(context);
            if (editingClip != null) g2d.setClip(editingClip);
            
            g2d.setComposite(AlphaComposite.SrcOver);
            g2d.setColor(context.getSelectedColor());
            
            int imgW = img.getWidth();
            int imgH = img.getHeight();
            
            // The path is walked in roughly one-pixel steps, starting at i = 1 so the point
            // already sprayed is not repeated. From (0,0) to (3,4) the distance is 5, and the
            // steps land on (1,1), (1,2), (2,2), (2,3) and (3,4). With zero movement there is
            // still one step, on the current point.
            if (lastDrawX != -1 && lastDrawY != -1) {
                int dx = pixelX - lastDrawX;
                int dy = pixelY - lastDrawY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                int steps = (int) Math.max(1, distance);
                
                double speedMult = ImageEditorScreen.spraySpeed / 20.0;
                
                for (int i = 1; i <= steps; i++) {
                    double t = (double) i / steps;
                    int px = (int) Math.round(lastDrawX + dx * t);
                    int py = (int) Math.round(lastDrawY + dy * t);
                    
                    // Each step gets floor(speedMult) droplets, plus one more with probability
                    // equal to the fraction, so a speedMult of 1.5 averages 1.5 droplets. Below 1
                    // the next line gives a second chance, so at speedMult 0.5 a step gets a
                    // droplet with probability 0.5 + 0.5 × 0.5 = 0.75.
                    int droplets = (int) Math.floor(speedMult);
                    if (random.nextDouble() < (speedMult - droplets)) droplets++;
                    if (droplets < 1 && speedMult > 0 && random.nextDouble() < speedMult) droplets = 1;
                    
                    for (int d = 0; d < droplets; d++) {
                        spraySingleDroplet(context, g2d, px, py, imgW, imgH);
                    }
                }
            } else {
                // When there is no previous point, as when a drag arrives without a press first, a
                // full burst is sprayed instead.
                sprayFull(context, g2d, pixelX, pixelY, imgW, imgH);
            }
            
            g2d.dispose();
            this.lastDrawX = pixelX;
            this.lastDrawY = pixelY;
            
            context.invalidateTexture();
            EditorStateManager.hasDrawnSinceLastSave = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button == 0) {
            this.lastDrawX = -1;
            this.lastDrawY = -1;
            // Spray never fills dragStartImage or overlayImage. Release therefore only resets the
            // point and, if anything was drawn, saves one history entry for the whole press.
            if (EditorStateManager.hasDrawnSinceLastSave) {
                context.saveStateToHistory("Spray");
                EditorStateManager.hasDrawnSinceLastSave = false;
            }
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
        int pixelX = (int)((mouseX - CanvasManager.lastImageX) / scaleW);
        int pixelY = (int)((mouseY - CanvasManager.lastImageY) / scaleH);
        
        int ps = context.getPenSize();
        int baseImgX = pixelX - (ps / 2);
        int baseImgY = pixelY - (ps / 2);

        Color c = context.getSelectedColor();
        int sTransparentColor = 0x88000000 | (c.getRGB() & 0xFFFFFF); // 88-alpha preview ink

        EditorRenderUtils.fillBrushPreview(guiGraphics, baseImgX, baseImgY, ps, scaleW, scaleH, CanvasManager.lastImageX, CanvasManager.lastImageY, sTransparentColor);
        
        // Keep spraying while the button is held without moving
        boolean isMouseDown = GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean canSpray = isMouseDown;
        if (context instanceof ImageEditorScreen ies) {
            canSpray = canSpray && ies.drawingStrokeActive;
        }
        
        if (canSpray) {
            int targetX = CanvasManager.screenToImageX(mouseX, pendingImage.getWidth());
            int targetY = CanvasManager.screenToImageY(mouseY, pendingImage.getHeight());

            // Only a pointer within one pixel of the last drag point gets a burst; larger moves
            // are left to the next drag event. lastDrawX is not updated here, and each
            // renderOverlay call adds one burst.
            if (Math.abs(targetX - lastDrawX) <= 1 && Math.abs(targetY - lastDrawY) <= 1) {
                Graphics2D g2d = pendingImage.createGraphics();
                Shape editingClip = SelectionManager.getEditingClip(context);
                if (editingClip != null) g2d.setClip(editingClip);
                
                g2d.setComposite(AlphaComposite.SrcOver);
                g2d.setColor(c);
                
                sprayFull(context, g2d, targetX, targetY, pendingImage.getWidth(), pendingImage.getHeight());
                g2d.dispose();
                context.invalidateTexture();
                EditorStateManager.hasDrawnSinceLastSave = true;
            }
        }
    }
}
