/*
 * Builds freehand selections and moves selected pixels. With no active selection, a left press
 * starts tracing, drags append points, and release closes the outline and marks every enclosed
 * pixel in SelectionManager's mask. With an active selection, a press interacts with the floating
 * layer, lifts the selection into one when it lands on a selected pixel, or otherwise commits and
 * clears. While SelectionManager.draggingAnchor is not -1, drags and the release go to the
 * floating-layer handlers instead of tracing. Selection state lives in SelectionManager's static
 * fields.
 */
package krw.mods.chimage.client.editor.tools;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class LassoSelectTool implements ITool {
    /**
     * Traced outline in image pixel coordinates, not clamped to the image.
     */
    private List<Point> points = new ArrayList<>();
    private boolean isTracing = false;
    
    private boolean isDraggingFloat = false;
    private int floatDragStartX = -1, floatDragStartY = -1;
    private int initialFloatX = -1, initialFloatY = -1;

    @Override
    public String getName() { return "Lasso Select"; }

    @Override
    public ResourceLocation getIcon() { return EditorIcons.SELECT_LASSO_ICON; }

    @Override
    public void onSelected(IEditorContext context) {
        points.clear();
        isTracing = false;
        isDraggingFloat = false;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        points.clear();
        isTracing = false;
        isDraggingFloat = false;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0) return false;
        
        BufferedImage pending = context.getPendingImage();
        if (pending == null) return false;

        if (SelectionManager.isSelectionActive) {
            if (SelectionManager.hasFloatingLayer()) {
                // Floating Layer Logic
                if (SelectionManager.handleFloatingLayerMouseClicked(SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY, pixelX, pixelY, context.getPendingImage().getWidth(), context.getPendingImage().getHeight())) {
                    return true;
                } else {
                    SelectionManager.commit(context);
                    SelectionManager.clearSelection();
                    return true;
                }
            } else {
                // Drag to lift logic
                if (pixelX >= SelectionManager.selectionMinX && pixelX <= SelectionManager.selectionMaxX &&
                    pixelY >= SelectionManager.selectionMinY && pixelY <= SelectionManager.selectionMaxY) {
                    if (SelectionManager.isPixelSelected(pixelX, pixelY)) {
                        // Lifts as a hard selection when the checkbox is checked or
                        // Screen.m_96638_() is true.
                        SelectionManager.liftSelection(context, ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_());
                        // Any draggingAnchor other than -1 routes the following drags and release
                        // to the floating-layer handlers; the drag start pixel and the float's
                        // starting position are recorded for that move.
                        SelectionManager.draggingAnchor = 8; 
                        SelectionManager.dragStartX = pixelX; SelectionManager.dragStartY = pixelY;
                        SelectionManager.floatStartX = SelectionManager.floatingX; SelectionManager.floatStartY = SelectionManager.floatingY;
                        return true;
                    }
                }
                // A press outside the selected pixels commits and clears it, so starting a new
                // trace takes a second press.
                SelectionManager.commit(context);
                SelectionManager.clearSelection();
                return true;
            }
        } else {
            isTracing = true;
            points.clear();
            points.add(new Point(pixelX, pixelY));
            return true;
        }
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0) return false;

        // Moving a float takes precedence over tracing.
        if (SelectionManager.draggingAnchor != -1) {
            if (context.getPendingImage() != null) {
                SelectionManager.handleFloatingLayerMouseDragged(SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY, context.getPendingImage().getWidth(), context.getPendingImage().getHeight());
            }
            return true;
        } else if (isTracing) {
            points.add(new Point(pixelX, pixelY));
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0) return false;

        if (SelectionManager.draggingAnchor != -1) {
            SelectionManager.handleFloatingLayerMouseReleased();
            return true;
        }

        if (isTracing) {
            isTracing = false;
            // The release point closes the outline.
            points.add(new Point(pixelX, pixelY));
            
            BufferedImage pending = context.getPendingImage();
            // At least three points are needed to enclose an area.
            if (pending != null && points.size() > 2) {
                Polygon poly = new Polygon();
                // The bounds start inverted so the first point replaces them.
                int minX = pending.getWidth(), minY = pending.getHeight(), maxX = -1, maxY = -1;
                
                for (Point p : points) {
                    poly.addPoint(p.x, p.y);
                    if (p.x < minX) minX = p.x;
                    if (p.y < minY) minY = p.y;
                    if (p.x > maxX) maxX = p.x;
                    if (p.y > maxY) maxY = p.y;
                }

                // Clamped to the image: points spanning x = -10..20 on a 16-wide image give 0..15.
                minX = Math.max(0, minX); minY = Math.max(0, minY);
                maxX = Math.min(pending.getWidth() - 1, maxX); maxY = Math.min(pending.getHeight() - 1, maxY);

                // Width and height must both be at least two pixels; a flat trace, or one entirely
                // outside the image, leaves the mask untouched.
                if (maxX > minX && maxY > minY) {
                    // The mask is initialised with the polygon before any pixel is marked.
                    SelectionManager.initMask(pending.getWidth(), pending.getHeight(), poly);
                    
                    for (int x = minX; x <= maxX; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            // Polygon.contains tests each pixel's integer coordinate against the
                            // closed outline.
                            if (poly.contains(x, y)) {
                                SelectionManager.selectPixel(x, y, true);
                            }
                        }
                    }
                }
            }
            // Points are dropped whether or not a selection was made.
            points.clear();
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        // At least two points are needed for a segment.
        if (isTracing && points.size() > 1) {
            BufferedImage pending = context.getPendingImage();
            if (pending == null) return;
            
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            
            BufferBuilder bufferbuilder = EditorRenderUtils.beginLines(DefaultVertexFormat.f_85815_);
            Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();
            
            // Points are converted from image to screen coordinates on every frame, so the outline
            // follows the canvas view; each vertex is opaque colour (0, 136, 255).
            for (Point p : points) {
                int sx = CanvasManager.imageToScreenX(p.x, pending.getWidth());
                int sy = CanvasManager.imageToScreenY(p.y, pending.getHeight());
                EditorRenderUtils.addVertex(bufferbuilder, matrix, sx, sy, 0.0F, 0, 136, 255, 255);
            }
            
            EditorRenderUtils.draw(bufferbuilder);
            RenderSystem.disableBlend();
        }
    }
}
