/*
 * Makes rectangular pixel selections by left-dragging and hands clicks, drags and releases on an
 * existing selection to SelectionManager's shared static state. With no selection active, a click
 * starts a box drag; renderOverlay shades the box on screen, and release clamps it to the image
 * and writes it into SelectionManager's mask. With a selection active, a click on a floating layer
 * goes to SelectionManager's handler, and a click on a selected pixel lifts the selection and
 * begins moving it. Any other click commits the selection and clears it. While
 * SelectionManager.draggingAnchor is not -1, drags and releases go to the floating-layer handlers
 * and skip the box logic.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.Rectangle;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class BoxSelectTool implements ITool {

    /**
     * Box corners in image pixels: start is fixed at the click, and current follows the mouse
     * until release.
     */
    private int startX = -1;
    private int startY = -1;
    private int currentX = -1;
    private int currentY = -1;
    /**
     * True only from a click with no active selection until the matching release; it gates both
     * drag updates and the on-screen box.
     */
    private boolean isDraggingBox = false;

    private boolean isDraggingFloat = false;
    private int floatDragStartX = -1;
    private int floatDragStartY = -1;
    private int initialFloatX = -1;
    private int initialFloatY = -1;

    @Override
    public String getName() {
        return "Box Select";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.SELECT_BOX_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        // currentX/currentY are not reset, because they are only read while isDraggingBox is true
        // and the click sets them again.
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
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0)
            return false;

        var pending = context.getPendingImage();
        if (pending == null)
            return false;

        if (SelectionManager.isSelectionActive) {
            if (SelectionManager.hasFloatingLayer()) {
                // The floating-layer handler gets the last screen mouse position kept by
                // SelectionManager as well as the pixel and image size. A true result means it
                // consumed the click.
                if (SelectionManager.handleFloatingLayerMouseClicked(
                        SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY, pixelX, pixelY,
                        context.getPendingImage().getWidth(), context.getPendingImage().getHeight())) {
                    return true;
                }

                // If we clicked outside of the floating layer, commit and clear selection.
                SelectionManager.commit(context);
                SelectionManager.clearSelection();
                return true;
            }

            // If selection is active but no floating layer, check if the click is inside
            // the bounds.
            if (pixelX >= SelectionManager.selectionMinX && pixelX <= SelectionManager.selectionMaxX
                    && pixelY >= SelectionManager.selectionMinY && pixelY <= SelectionManager.selectionMaxY) {
                // Only if it's actually part of the selection mask
                if (SelectionManager.isPixelSelected(pixelX, pixelY)) {
                    // The hard flag comes from the checkbox or from Screen.m_96638_().
                    SelectionManager.liftSelection(context, ImageEditorScreen.hardSelectionCheckboxChecked||Screen.m_96638_());
                    // A draggingAnchor other than -1 sends the following drag and release to
                    // SelectionManager's floating-layer handlers. The drag start pixel and the
                    // float origin are stored here for them to measure the move from.
                    SelectionManager.draggingAnchor = 8;
                    SelectionManager.dragStartX = pixelX;
                    SelectionManager.dragStartY = pixelY;
                    SelectionManager.floatStartX = SelectionManager.floatingX;
                    SelectionManager.floatStartY = SelectionManager.floatingY;
                    return true;
                }
            }

            // Default behavior: Clicking outside the selection bounds OR on a non-selected
            // pixel commits and clears the selection.
            SelectionManager.commit(context);
            SelectionManager.clearSelection();
            return true;
        } else {
            isDraggingBox = true;
            startX = pixelX;
            startY = pixelY;
            currentX = pixelX;
            currentY = pixelY;
            return true;
        }
    }

    private int yFromFloat(int py) {
        return py;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0)
            return false;

        // -1 means no floating-layer drag is running, so the event falls through to the box logic.
        if (SelectionManager.draggingAnchor != -1) {
            if (context.getPendingImage() != null) {
                // The handler works from SelectionManager.lastMouseScreenX/Y, not from
                // pixelX/pixelY, and it is skipped when there is no image.
                SelectionManager.handleFloatingLayerMouseDragged(
                        SelectionManager.lastMouseScreenX, SelectionManager.lastMouseScreenY,
                        context.getPendingImage().getWidth(), context.getPendingImage().getHeight());
            }
            return true;
        }

        if (isDraggingBox) {
            // Only records the moving corner; the selection itself is built on release.
            currentX = pixelX;
            currentY = pixelY;
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0)
            return false;

        if (SelectionManager.draggingAnchor != -1) {
            SelectionManager.handleFloatingLayerMouseReleased();
            return true;
        }

        if (isDraggingBox) {
            isDraggingBox = false;
            currentX = pixelX;
            currentY = pixelY;

            var pending = context.getPendingImage();
            if (pending != null) {
                // Ordering the corners lets the box be dragged in any direction. Example: start
                // (50,40) and release (10,60) give x 10..50 and y 40..60.
                int minX = Math.min(startX, currentX);
                int maxX = Math.max(startX, currentX);
                int minY = Math.min(startY, currentY);
                int maxY = Math.max(startY, currentY);

                // Clamps a drag that leaves the image to the edge pixels; for a 64-pixel-wide
                // image an end at x=80 becomes 63.
                minX = Math.max(0, minX);
                minY = Math.max(0, minY);
                maxX = Math.min(pending.getWidth() - 1, maxX);
                maxY = Math.min(pending.getHeight() - 1, maxY);

                // The strict comparison means the box must span at least two pixels on both axes.
                // A click without a drag, or a one-pixel-wide strip, creates no selection.
                if (maxX > minX && maxY > minY) {
                    // The bounds are inclusive, hence +1: x 10..50 gives width 41.
                    Rectangle shape = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);

                    // The mask is sized to the whole image and given the box shape, then each
                    // pixel inside the box is marked selected.
                    SelectionManager.initMask(pending.getWidth(), pending.getHeight(), shape);

                    for (int x = minX; x <= maxX; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            SelectionManager.selectPixel(x, y, true);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY,
            int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {

        if (isDraggingBox) {
            var pending = context.getPendingImage();
            if (pending == null)
                return;

            CanvasManager.getScaleW(pending.getWidth());
            CanvasManager.getScaleH(pending.getHeight());

            // The stored corners are image pixels, so they are mapped to screen coordinates with
            // the current image size before drawing.
            int screenStartX = CanvasManager.imageToScreenX(startX, pending.getWidth());
            int screenStartY = CanvasManager.imageToScreenY(startY, pending.getHeight());
            int screenCurX = CanvasManager.imageToScreenX(currentX, pending.getWidth());
            int screenCurY = CanvasManager.imageToScreenY(currentY, pending.getHeight());

            // Ordering the screen corners keeps the shaded rectangle correct whatever way the drag
            // goes. It is not clamped, so it can extend past the image while dragging.
            int minX = Math.min(screenStartX, screenCurX);
            int maxX = Math.max(screenStartX, screenCurX);
            int minY = Math.min(screenStartY, screenCurY);
            int maxY = Math.max(screenStartY, screenCurY);

            guiGraphics.m_280509_(minX, minY, maxX, maxY, 0x440088FF);
        }
    }
}
