/*
 * Lets the user drag out an elliptical selection on the pending image and, once a selection
 * exists, move or finish it through the static state shared in SelectionManager. A left click does
 * one of four things: it passes to the floating layer, it lifts selected pixels for moving, it
 * commits the old selection, or it starts a new box. Drags then update either the box corner or
 * the floating layer, and release turns the box into a pixel mask. While the box is being dragged,
 * renderOverlay previews it by converting its corners from image to screen coordinates through
 * CanvasManager.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class CircleSelectTool implements ITool {

    /**
     * Image-space corner where the box drag began; -1 when no box is in progress.
     */
    private int startX = -1;
    private int startY = -1;
    /**
     * Image-space corner the pointer last reached, updated on each drag and again on release.
     */
    private int currentX = -1;
    private int currentY = -1;

    /**
     * True only between a click that starts a new box and the matching release; it gates both the
     * drag update and the preview.
     */
    private boolean isDraggingBox = false;
    private boolean isDraggingFloat = false;

    private int floatDragStartX = -1, floatDragStartY = -1;
    private int initialFloatX = -1, initialFloatY = -1;

    @Override
    public String getName() { return "Circle Select"; }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.SELECT_CIRCLE_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        // Clearing the start point and both flags means a box left half-dragged when the tool
        // changes is neither finished nor previewed.
        startX = -1;
        startY = -1;
        isDraggingBox = false;
        isDraggingFloat = false;
    }

    @Override
    public void onDeselected(IEditorContext context) {
        startX = -1;
        startY = -1;
        isDraggingBox = false;
        isDraggingFloat = false;
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int x, int y, int button) {
        // Only button 0 is handled; returning false leaves other buttons to other handlers.
        if (button != 0) return false;
        BufferedImage pending = context.getPendingImage();
        if (pending == null) return false;

        // Handle existing selection
        if (SelectionManager.isSelectionActive) {
            // Check if floating layer handles the click
            if (SelectionManager.hasFloatingLayer()) {
                // The floating layer gets the first claim on the click, using the last screen
                // position stored in SelectionManager along with the image coordinates and size.
                if (SelectionManager.handleFloatingLayerMouseClicked(SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY, x, y,
                        context.getPendingImage().getWidth(), context.getPendingImage().getHeight())) {
                    return true;
                }
                // If not handled, commit and clear
                SelectionManager.commit(context);
                SelectionManager.clearSelection();
                // Returning true here means this click does not also start a new box, so a fresh
                // selection needs another click.
                return true;
            }
            
            // Click on a selected pixel inside the selection bounds starts moving it
            if (x >= SelectionManager.selectionMinX && x <= SelectionManager.selectionMaxX &&
               y >= SelectionManager.selectionMinY && y <= SelectionManager.selectionMaxY &&
               SelectionManager.isPixelSelected(x, y)) {
                
                // Lift selection to start dragging
                boolean isHard = ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_();
                // The lift is hard when the checkbox is ticked or Screen.m_96638_() returns true,
                // and the flag goes straight to liftSelection.
                SelectionManager.liftSelection(context, isHard);
                // Any value other than -1 sends the following drags and the release to the
                // floating-layer branches in the methods below.
                SelectionManager.draggingAnchor = 8;
                // The click point and the floating layer's current position are stored as the
                // reference for the drag that follows.
                SelectionManager.dragStartX = x; SelectionManager.dragStartY = y;
                SelectionManager.floatStartX = SelectionManager.floatingX; SelectionManager.floatStartY = SelectionManager.floatingY;
                return true;
            }
            
            // If outside, commit and clear
            SelectionManager.commit(context);
            SelectionManager.clearSelection();
            return true;
        }

        // Start new selection
        isDraggingBox = true;
        // Start and current begin at the same point, so a click released without moving gives a
        // zero-size box, which the release step ignores.
        startX = x; startY = y;
        currentX = x; currentY = y;
        return true;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int x, int y, int button) {
        if (button != 0) return false;

        // While an anchor is set, the drag goes to the floating layer with the last recorded
        // screen position rather than x and y, and the box is left alone.
        if (SelectionManager.draggingAnchor != -1) {
            if (context.getPendingImage() != null) {
                SelectionManager.handleFloatingLayerMouseDragged(SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY,
                                                      context.getPendingImage().getWidth(), context.getPendingImage().getHeight());
            }
            return true;
        }

        if (isDraggingBox) {
            currentX = x; currentY = y;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int x, int y, int button) {
        if (button != 0) return false;

        // This returns before the box branch, so finishing a move never builds a new mask.
        if (SelectionManager.draggingAnchor != -1) {
            SelectionManager.handleFloatingLayerMouseReleased();
            return true;
        }

        if (isDraggingBox) {
            // The flag is cleared first, so the preview stops even when the image is gone and no
            // mask is made.
            isDraggingBox = false;
            currentX = x; currentY = y;

            // Finalize Selection
            BufferedImage pending = context.getPendingImage();
            if (pending != null) {
                // Sorting the corners lets the box be dragged in any direction.
                int minX = Math.min(startX, currentX);
                int maxX = Math.max(startX, currentX);
                int minY = Math.min(startY, currentY);
                int maxY = Math.max(startY, currentY);
    
                // Clamp to bounds: only the pixels walked, as the ellipse is inscribed in the box
                // as dragged and previewed.
                int x0 = Math.max(0, minX), y0 = Math.max(0, minY);
                int x1 = Math.min(pending.getWidth() - 1, maxX);
                int y1 = Math.min(pending.getHeight() - 1, maxY);
    
                // At least two pixels must remain on the image in each direction; a one-pixel row
                // or column, or a box wholly off the image, creates no mask.
                if (x1 > x0 && y1 > y0) {
                    // The centre and semi-axes come from the unclamped box, so an ellipse dragged
                    // partly off the image keeps its shape and is only cut at the edges. For a
                    // drag from (2,3) to (8,7), cx is 5, cy is 5, a is 3 and b is 2.
                    double cx = (minX + maxX) / 2.0;
                    double cy = (minY + maxY) / 2.0;
                    double a = (maxX - minX) / 2.0;
                    double b = (maxY - minY) / 2.0;
    
                    if (a > 0 && b > 0) {
                        // Ellipse shape passed along with the mask
                        Ellipse2D.Double shape = new Ellipse2D.Double(minX, minY, (maxX - minX + 1), (maxY - minY + 1));
                        // initMask is called once with the full image size and the ellipse shape,
                        // before the loop marks any pixel.
                        SelectionManager.initMask(pending.getWidth(), pending.getHeight(), shape);
    
                        for (int iy = y0; iy <= y1; iy++) {
                            for (int ix = x0; ix <= x1; ix++) {
                                // Pixels are tested at integer coordinates against the unclamped
                                // centre: with cx 5, cy 5, a 3 and b 2, pixel (8,5) gives 9/9 + 0
                                // = 1 and is selected, while (8,6) gives 1 + 1/4 and is not.
                                double dx = ix - cx;
                                double dy = iy - cy;
                                // Select pixels inside the ellipse equation
                                if ((dx * dx) / (a * a) + (dy * dy) / (b * b) <= 1.0) {
                                    SelectionManager.selectPixel(ix, iy, true);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int drawX, int drawY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        // Draw live selection circle
        if (isDraggingBox) {
            BufferedImage pending = context.getPendingImage();
            if (pending == null) return;

            // Both corners are converted to screen space separately and then sorted, so the
            // preview follows the box in whichever direction it was dragged.
            int sx = CanvasManager.imageToScreenX(startX, pending.getWidth());
            int sy = CanvasManager.imageToScreenY(startY, pending.getHeight());
            int ex = CanvasManager.imageToScreenX(currentX, pending.getWidth());
            int ey = CanvasManager.imageToScreenY(currentY, pending.getHeight());

            int minX = Math.min(sx, ex); int maxX = Math.max(sx, ex);
            int minY = Math.min(sy, ey); int maxY = Math.max(sy, ey);

            int cX = (minX + maxX) / 2; int cY = (minY + maxY) / 2;
            // Integer halving drops odd pixels, and the radii are raised to at least 1 below so a
            // very thin drag still draws an ellipse.
            int rX = (maxX - minX) / 2; int rY = (maxY - minY) / 2;

            EditorRenderUtils.fillNegativeEllipse(guiGraphics, cX, cY, Math.max(rX, 1), Math.max(rY, 1));

            // Translucent tint over the bounding box
            guiGraphics.m_280509_(minX, minY, maxX, maxY, 0x220088FF);
        }
    }
}
