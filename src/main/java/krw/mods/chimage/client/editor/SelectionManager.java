/*
 * Holds the editor's static selection state: a per-pixel boolean mask with an inclusive bounding
 * box and outline shape, plus an optional floating image that can be moved and resized before it
 * is drawn back into the picture. A selection is built by initMask followed by selectPixel calls.
 * liftSelection or pasteFromClipboard then creates the floating layer, the three mouse handlers
 * move or resize it, and commit draws it into the pending image. Edits go into the context's
 * pending image, and the "soft" variants restore pixels from the base image, so pixels equal to
 * the base count as unedited. Each changing operation records an EditorStateManager history entry,
 * and renderSelectionOverlay draws the floating layer, a shade over unselected pixels and an
 * inverted outline.
 */
package krw.mods.chimage.client.editor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import krw.mods.chimage.client.ImageEditorScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class SelectionManager {
    /**
     * When false, isPixelSelected reports every pixel as selected, so the whole image counts as
     * editable.
     */
    public static boolean isSelectionActive = false;
    public static boolean[][] selectionMask = null; // [x][y]
    /**
     * Outline used as the editing clip by getEditingClip; moveMaskBounds translates it together
     * with the mask.
     */
    public static Shape selectionShape = null;
    /**
     * Inclusive bounding box of the selected pixels, or -1 after clearSelection. Deselecting a
     * pixel never shrinks it, so it can be larger than the set pixels.
     */
    public static int selectionMinX = -1, selectionMinY = -1;
    public static int selectionMaxX = -1, selectionMaxY = -1;
    
    /**
     * A non-null value is what hasFloatingLayer tests. The image is drawn stretched to
     * floatingWidth by floatingHeight, which after a resize can differ from its own size.
     */
    public static BufferedImage floatingImage = null;
    /**
     * Cached shade image for the mask, rebuilt in renderSelectionOverlay only while
     * maskOverlayDirty is set.
     */
    public static BufferedImage maskOverlayImage = null;
    public static boolean maskOverlayDirty = false;
    public static int floatingX = 0, floatingY = 0;
    public static int floatingWidth = 0, floatingHeight = 0;
    
    // 0-7 for anchor points: TL, T, TR, L, R, BL, B, BR. 8 for whole layer.
    public static int draggingAnchor = -1; 
    /**
     * Image-space mouse position and floating rectangle captured at the press. Drag handling
     * recomputes from these snapshots on every event, so small moves do not add up into drift.
     */
    public static int dragStartX = 0, dragStartY = 0;
    public static int floatStartX = 0, floatStartY = 0, floatStartWidth = 0, floatStartHeight = 0;

    /**
     * Time in milliseconds of the last initMask call.
     */
    public static long selectionCreationTime = 0;
    public static int lastMouseScreenX = 0;
    public static int lastMouseScreenY = 0;

    /**
     * Returns every selection and floating field to the no-selection state. A floating image is
     * dropped without being drawn into the pending image.
     */
    public static void clearSelection() {
        isSelectionActive = false;
        selectionMask = null;
        selectionShape = null;
        floatingImage = null;
        maskOverlayImage = null;
        maskOverlayDirty = false;
        selectionMinX = Integer.MAX_VALUE;
        selectionMinY = Integer.MAX_VALUE;
        floatingX = 0;
        floatingY = 0;
        floatingWidth = 0;
        floatingHeight = 0;
        draggingAnchor = -1;
        selectionMinX = -1;
        selectionMinY = -1;
        selectionMaxX = -1;
        selectionMaxY = -1;
    }

    /**
     * Allocates an all-false mask of the image size and sets an inverted box (min at the size, max
     * at -1), so the first selected pixel sets all four bounds. Example: for a 64x32 image the box
     * starts as (64,32)-(-1,-1), and selecting (5,7) makes it (5,7)-(5,7). Until then the width
     * max-min+1 is zero or less, which lift and cut reject.
     */
    public static void initMask(int width, int height, Shape shape) {
        selectionMask = new boolean[width][height];
        selectionShape = shape;
        isSelectionActive = true;
        selectionMinX = width;
        selectionMinY = height;
        selectionMaxX = -1;
        selectionMaxY = -1;
        selectionCreationTime = System.currentTimeMillis();
    }

    /**
     * A null mask or coordinates outside the mask are ignored. Any change marks the overlay for a
     * rebuild.
     */
    public static void selectPixel(int x, int y, boolean selected) {
        if (selectionMask == null || x < 0 || x >= selectionMask.length || y < 0 || y >= selectionMask[0].length) return;
        selectionMask[x][y] = selected;
        
        if (selected) {
            if (x < selectionMinX) selectionMinX = x;
            if (y < selectionMinY) selectionMinY = y;
            if (x > selectionMaxX) selectionMaxX = x;
            if (y > selectionMaxY) selectionMaxY = y;
        }
        maskOverlayDirty = true;
    }

    /**
     * While a floating layer exists, the test uses the floating rectangle instead of the mask.
     * Positions outside the mask count as unselected.
     */
    public static boolean isPixelSelected(int x, int y) {
        if (!isSelectionActive) return true;
        if (hasFloatingLayer()) {
            return x >= floatingX && x < floatingX + floatingWidth && 
                   y >= floatingY && y < floatingY + floatingHeight;
        }
        if (selectionMask == null || x < 0 || x >= selectionMask.length || y < 0 || y >= selectionMask[0].length) return false;
        return selectionMask[x][y];
    }

    /**
     * Returns null when there is no selection. It returns the plain selection shape when
     * background pixels are included or when an image or the mask is missing. Otherwise it returns
     * a shape covering only the selected pixels whose pending colour differs from the base.
     */
    public static Shape getEditingClip(IEditorContext context) {
        if (!isSelectionActive || selectionShape == null) return null;
        
        // Uses the same test as cutOrCopySelection: the hard-selection checkbox or
        // Screen.m_96638_().
        boolean includeBackground = ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_();
        BufferedImage pending = context.getPendingImage();
        BufferedImage base = context.getBaseImage();

        if (includeBackground || pending == null || base == null || selectionMask == null) return selectionShape;

        // Build an exact shape of the selected pixels that differ from the base image
        Path2D.Double editablePixels = new Path2D.Double();
        // The scan box is clamped to the selection box and to the size of both images, so getRGB
        // stays in range.
        int minX = Math.max(0, selectionMinX);
        int minY = Math.max(0, selectionMinY);
        int maxX = Math.min(Math.min(selectionMaxX, pending.getWidth() - 1), base.getWidth() - 1);
        int maxY = Math.min(Math.min(selectionMaxY, pending.getHeight() - 1), base.getHeight() - 1);

        // Each row is scanned for runs of editable pixels, and each run becomes one rectangle one
        // pixel high. Example: with maxX 7 and editable x = 2,3,4,7 on row 4, reaching x=5 appends
        // (2,4,3,1). The run at 7 is still open when the row ends.
        for (int y = minY; y <= maxY; y++) {
            int runStart = -1;
            for (int x = minX; x <= maxX; x++) {
                boolean isEditable = selectionMask[x][y] && pending.getRGB(x, y) != base.getRGB(x, y);
                if (isEditable && runStart == -1) {
                    runStart = x;
                } else if (!isEditable && runStart != -1) {
                    editablePixels.append(new Rectangle(runStart, y, x - runStart, 1), false);
                    runStart = -1;
                }
            }
            // A run that reaches maxX has no non-editable pixel after it to close it, so it is
            // closed here with width maxX-runStart+1.
            if (runStart != -1) {
                editablePixels.append(new Rectangle(runStart, y, maxX - runStart + 1, 1), false);
            }
        }
        // If no selected pixel differs from the base, the path is empty and covers no pixels.
        return editablePixels;
    }

    /**
     * Shifts every selected pixel by (dx,dy). Pixels pushed outside the image are lost, and the
     * box is shifted the same way and then clamped to the image. The outline shape gets the same
     * translation.
     */
    public static void moveMaskBounds(int dx, int dy) {
        if (selectionMask == null || (dx == 0 && dy == 0)) return;
        int width = selectionMask.length;
        int height = selectionMask[0].length;
        
        boolean[][] newMask = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (selectionMask[x][y]) {
                    int nx = x + dx, ny = y + dy;
                    if (nx >= 0 && nx < width && ny >= 0 && ny < height) newMask[nx][ny] = true;
                }
            }
        }
        selectionMask = newMask;
        selectionMinX += dx;
        selectionMinY += dy;
        selectionMaxX += dx;
        selectionMaxY += dy;
        if (selectionMinX < 0) selectionMinX = 0;
        if (selectionMinY < 0) selectionMinY = 0;
        if (selectionMaxX >= width) selectionMaxX = width - 1;
        if (selectionMaxY >= height) selectionMaxY = height - 1;
        maskOverlayDirty = true;
        
        if (selectionShape != null) {
            AffineTransform transform = AffineTransform.getTranslateInstance(dx, dy);
            selectionShape = transform.createTransformedShape(selectionShape);
        }
    }

    public static boolean hasFloatingLayer() {
        return floatingImage != null;
    }

    /**
     * Converts the floating rectangle to screen space through CanvasManager. It is normalised with
     * min and abs so the test still works if the conversion flips an axis. The eight handles are
     * tested before the body, so a click on a handle sitting on the edge resizes instead of
     * moving. Returns false when nothing is hit, leaving the click to the caller.
     */
    public static boolean handleFloatingLayerMouseClicked(int mouseX, int mouseY, int px, int py, int imgW, int imgH) {
        if (!hasFloatingLayer()) return false;
        
        int cx1 = CanvasManager.imageToScreenX(floatingX, imgW);
        int cy1 = CanvasManager.imageToScreenY(floatingY, imgH);
        int cx2 = CanvasManager.imageToScreenX(floatingX + floatingWidth, imgW);
        int cy2 = CanvasManager.imageToScreenY(floatingY + floatingHeight, imgH);
        
        int boxX = Math.min(cx1, cx2), boxY = Math.min(cy1, cy2);
        int boxW = Math.abs(cx2 - cx1), boxH = Math.abs(cy2 - cy1);

        // Handle positions follow the anchor numbering 0 to 7 (TL to BR). Example: box (100,50)
        // with size 40x20 puts handle 1 at (120,50) and handle 4 at (140,60).
        int[] hx = {boxX, boxX + boxW / 2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW / 2, boxX + boxW};
        int[] hy = {boxY, boxY, boxY, boxY + boxH / 2, boxY + boxH / 2, boxY + boxH, boxY + boxH, boxY + boxH};
        
        for (int i = 0; i < 8; i++) {
            // A handle is hit within 6 screen pixels on both axes. px and py are image
            // coordinates, stored for the drag math.
            if (Math.abs(mouseX - hx[i]) <= 6 && Math.abs(mouseY - hy[i]) <= 6) {
                draggingAnchor = i; dragStartX = px; dragStartY = py;
                floatStartX = floatingX; floatStartY = floatingY;
                floatStartWidth = floatingWidth; floatStartHeight = floatingHeight;
                return true;
            }
        }
        
        if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
            // A move needs only the start position, so the size snapshot is not refreshed here.
            draggingAnchor = 8; dragStartX = px; dragStartY = py;
            floatStartX = floatingX; floatStartY = floatingY;
            return true;
        }
        return false;
    }
    
    /**
     * Throws the floating image away without drawing it and ends the whole selection.
     */
    public static void discard() {
        floatingImage = null;
        floatingX = 0;
        floatingY = 0;
        floatingWidth = 0;
        floatingHeight = 0;
        draggingAnchor = -1;
        clearSelection();
    }

    /**
     * Does nothing unless a press on the floating layer set an anchor. Anchor 8 moves the layer by
     * the image-space offset from the press point.
     */
    public static boolean handleFloatingLayerMouseDragged(double mouseScreenX, double mouseScreenY, int imgW, int imgH) {
        if (draggingAnchor == -1 || !hasFloatingLayer()) return false;
        
        int imgX = CanvasManager.screenToImageX(mouseScreenX, imgW);
        int imgY = CanvasManager.screenToImageY(mouseScreenY, imgH);
        
        if (draggingAnchor == 8) {
            int dx = imgX - dragStartX;
            int dy = imgY - dragStartY;
            floatingX = floatStartX + dx;
            floatingY = floatStartY + dy;
        } else {
            // Corner anchors set two edge flags and side anchors set one. Left and top drags move
            // the origin and keep the opposite edge fixed at its start position.
            boolean left = (draggingAnchor == 0 || draggingAnchor == 3 || draggingAnchor == 5);
            boolean right = (draggingAnchor == 2 || draggingAnchor == 4 || draggingAnchor == 7);
            boolean top = (draggingAnchor == 0 || draggingAnchor == 1 || draggingAnchor == 2);
            boolean bottom = (draggingAnchor == 5 || draggingAnchor == 6 || draggingAnchor == 7);
            
            int newX = floatStartX, newY = floatStartY, newW = floatStartWidth, newH = floatStartHeight;
            
            if (left) {
                newW = (floatStartX + floatStartWidth) - imgX;
                newX = imgX;
            }
            if (right) {
                newW = imgX - floatStartX;
            }
            if (top) {
                newH = (floatStartY + floatStartHeight) - imgY;
                newY = imgY;
            }
            if (bottom) {
                newH = imgY - floatStartY;
            }
            
            // Sizes are clamped to one pixel with no flipping, and the far edge stays put.
            // Example: start x=10, w=20 (right edge 30). Dragging the left handle to 15 gives
            // x=15, w=15. Dragging it to 35 gives w=-5, which becomes x=29, w=1.
            if (newW < 1) {
                if (left) newX = floatStartX + floatStartWidth - 1;
                newW = 1;
            }
            if (newH < 1) {
                if (top) newY = floatStartY + floatStartHeight - 1;
                newH = 1;
            }
            
            floatingX = newX;
            floatingY = newY;
            floatingWidth = newW;
            floatingHeight = newH;
        }
        return true;
    }

    /**
     * Ends the drag, so further drag events return false until the next press.
     */
    public static void handleFloatingLayerMouseReleased() {
        draggingAnchor = -1;
    }

    /**
     * Draws the floating image over the pending image, stretched to the floating rectangle with
     * SrcOver blending. A history entry is saved whenever a floating layer existed, and the mask
     * stays active afterwards.
     */
    public static void commit(IEditorContext context) {
        if (!hasFloatingLayer()) return;
        
        BufferedImage pending = context.getPendingImage();
        if (pending != null) {
            Graphics2D g2d = pending.createGraphics();
            g2d.setComposite(AlphaComposite.SrcOver);
            g2d.drawImage(floatingImage, floatingX, floatingY, floatingWidth, floatingHeight, null);
            g2d.dispose();
            
            BufferedImage baseImg = context.getBaseImage();
            if (baseImg != null) {
                int imgW = floatingImage.getWidth();
                int imgH = floatingImage.getHeight();
                // Each destination pixel maps to its source pixel by nearest neighbour, as
                // x*imgW/floatingWidth. Example: a 10-wide image drawn 20 wide maps x=13 to source
                // 6.
                for (int x = 0; x < floatingWidth; x++) {
                    for (int y = 0; y < floatingHeight; y++) {
                        int srcX = Math.min((x * imgW) / floatingWidth, imgW - 1);
                        int srcY = Math.min((y * imgH) / floatingHeight, imgH - 1);
                        int srcAlpha = (floatingImage.getRGB(srcX, srcY) >> 24) & 0xFF;
                        if (srcAlpha > 0) {
                            int px = floatingX + x;
                            int py = floatingY + y;
                            if (px >= 0 && px < pending.getWidth() && py >= 0 && py < pending.getHeight()) {
                                int pRgb = pending.getRGB(px, py);
                                // A non-transparent source pixel whose result still equals the
                                // base gets its alpha nudged by one. It then differs from the
                                // base, so getEditingClip and the soft lift and cut treat it as an
                                // edit rather than background.
                                if (pRgb == baseImg.getRGB(px, py)) {
                                    int a = (pRgb >> 24) & 0xFF;
                                    // 255 becomes 254 so the value stays within a byte; any other
                                    // alpha goes up by one, for example 0 to 1.
                                    a = (a == 255) ? 254 : a + 1;
                                    pending.setRGB(px, py, (a << 24) | (pRgb & 0xFFFFFF));
                                }
                            }
                        }
                    }
                }
            }
            context.invalidateTexture();
        }
        floatingImage = null;
        EditorStateManager.saveStateToHistory("Commit Selection");
    }

    /**
     * With a floating layer, only the layer is dropped. Otherwise a hard delete sets selected
     * pixels to 0 in both images. A soft delete copies base pixels back into pending, removing
     * only edits, or sets 0 when there is no base.
     */
    public static void deleteSelection(IEditorContext context, boolean isHard) {
        if (!isSelectionActive) return;
        if (hasFloatingLayer()) { discard(); clearSelection(); return; }
        if (selectionMask == null) return;

        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;
        
        BufferedImage baseImg = context.getBaseImage();
        for (int x = selectionMinX; x <= selectionMaxX; x++) {
            for (int y = selectionMinY; y <= selectionMaxY; y++) {
                if (x >= 0 && x < pending.getWidth() && y >= 0 && y < pending.getHeight() && selectionMask[x][y]) {
                    if (isHard) {
                        pending.setRGB(x, y, 0);
                        if (baseImg != null) baseImg.setRGB(x, y, 0);
                    } else {
                        if (baseImg != null) pending.setRGB(x, y, baseImg.getRGB(x, y));
                        else pending.setRGB(x, y, 0);
                    }
                }
            }
        }
        context.invalidateTexture();
        clearSelection();
        EditorStateManager.saveStateToHistory("Delete Selection");
    }

    /**
     * Copies the selection box into a new ARGB image, where unselected pixels stay at the image's
     * initial zero value. The layer is placed at the box origin at its own size, so committing it
     * unmoved redraws it in place. The mask stays set, but isPixelSelected now tests the floating
     * rectangle.
     */
    public static void liftSelection(IEditorContext context, boolean isHard) {
        if (!isSelectionActive || selectionMask == null) return;
        if (hasFloatingLayer()) return;

        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;

        int w = selectionMaxX - selectionMinX + 1;
        int h = selectionMaxY - selectionMinY + 1;
        if (w <= 0 || h <= 0) return;
        BufferedImage baseImg = context.getBaseImage();
        BufferedImage liftedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = selectionMinX; x <= selectionMaxX; x++) {
            for (int y = selectionMinY; y <= selectionMaxY; y++) {
                if (selectionMask[x][y]) {
                    int pendingRgb = pending.getRGB(x, y);
                    int baseRgb = (baseImg != null) ? baseImg.getRGB(x, y) : 0;
                    // A hard lift moves the pixels out and clears them in both images. A soft lift
                    // takes only pixels that differ from the base and reverts pending to the base.
                    if (isHard) {
                        liftedImg.setRGB(x - selectionMinX, y - selectionMinY, pendingRgb);
                        pending.setRGB(x, y, 0);
                        if (baseImg != null) baseImg.setRGB(x, y, 0);
                    } else {
                        int drawRgb = pendingRgb;
                        if (baseImg != null && pendingRgb == baseRgb) drawRgb = 0;
                        liftedImg.setRGB(x - selectionMinX, y - selectionMinY, drawRgb);
                        if (baseImg != null) pending.setRGB(x, y, baseRgb);
                        else pending.setRGB(x, y, 0);
                    }
                }
            }
        }
        context.invalidateTexture();
        floatingImage = liftedImg;
        floatingX = selectionMinX;
        floatingY = selectionMinY;
        floatingWidth = liftedImg.getWidth();
        floatingHeight = liftedImg.getHeight();
        EditorStateManager.saveStateToHistory("Lift Selection");
    }

    /**
     * Builds a box-sized image of the selected pixels for the system clipboard. With cut it also
     * clears them the same hard or soft way as liftSelection. Copy leaves the images and the
     * selection untouched.
     */
    public static void cutOrCopySelection(IEditorContext context, boolean cut) {
        if (!isSelectionActive || selectionMask == null) return;
        if (hasFloatingLayer()) return; 

        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;

        int w = selectionMaxX - selectionMinX + 1;
        int h = selectionMaxY - selectionMinY + 1;
        if (w <= 0 || h <= 0) return;

        boolean isHard = ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_();
        BufferedImage baseImg = context.getBaseImage();
        BufferedImage clipboardImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int x = selectionMinX; x <= selectionMaxX; x++) {
            for (int y = selectionMinY; y <= selectionMaxY; y++) {
                if (isPixelSelected(x, y)) {
                    int pendingRgb = pending.getRGB(x, y);
                    int baseRgb = baseImg != null ? baseImg.getRGB(x, y) : 0;
                    int drawRgb = pendingRgb;
                    // In soft mode, pixels equal to the base are copied as 0, so only edits reach
                    // the clipboard.
                    if (!isHard && baseImg != null && pendingRgb == baseRgb) drawRgb = 0;
                    clipboardImg.setRGB(x - selectionMinX, y - selectionMinY, drawRgb);
                    if (cut) {
                        if (isHard) {
                            pending.setRGB(x, y, 0);
                            if (baseImg != null) baseImg.setRGB(x, y, 0);
                        } else {
                            if (baseImg != null) pending.setRGB(x, y, baseRgb);
                            else pending.setRGB(x, y, 0);
                        }
                    }
                }
            }
        }
        // A cut saves history and ends the selection before the clipboard is set.
        if (cut) {
            context.invalidateTexture();
            EditorStateManager.saveStateToHistory("Cut Selection");
            if (hasFloatingLayer()) floatingImage = null;
            clearSelection();
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(clipboardImg), null);
    }

    /**
     * Commits any current floating layer first so it is kept. The clipboard image is then centred
     * by integer division, for example (64-20)/2 = 22; a larger image gets a negative offset.
     */
    public static void pasteFromClipboard(IEditorContext context) {
        commit(context);
        BufferedImage img = getClipboardImage();
        if (img == null) return;

        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;

        floatingImage = img;
        floatingX = (pending.getWidth() - img.getWidth()) / 2;
        floatingY = (pending.getHeight() - img.getHeight()) / 2;
        floatingWidth = img.getWidth();
        floatingHeight = img.getHeight();
        
        Rectangle rect = new Rectangle(floatingX, floatingY, img.getWidth(), img.getHeight());
        // The mask covers the pasted rectangle. selectPixel skips positions outside the image, so
        // the box spans only the visible part.
        initMask(pending.getWidth(), pending.getHeight(), rect);
        for (int x=0; x<img.getWidth(); x++) {
            for (int y=0; y<img.getHeight(); y++) selectPixel(floatingX+x, floatingY+y, true);
        }
        EditorStateManager.saveStateToHistory("Paste Selection");
    }

    /**
     * Reads the system clipboard and returns null when it holds no image flavour.
     */
    private static BufferedImage getClipboardImage() {
        Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if (transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            try {
                // An image of another kind is drawn into a new ARGB image. Read errors are
                // printed, and the method returns null.
                Image image = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                if (image instanceof BufferedImage buffered) return buffered;
                BufferedImage converted = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = converted.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
                return converted;
            } catch (UnsupportedFlavorException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Transferable that offers only DataFlavor.imageFlavor and throws UnsupportedFlavorException
     * for any other flavour.
     */
    public static class ImageSelection implements Transferable {
        private Image image;
        public ImageSelection(Image image) { this.image = image; }
        @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.imageFlavor }; }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!DataFlavor.imageFlavor.equals(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }

    /**
     * Commits any floating layer, then selects every pixel, so the box becomes the whole image.
     */
    public static void selectAll(IEditorContext context) {
        commit(context);
        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;
        Rectangle rect = new Rectangle(0, 0, pending.getWidth(), pending.getHeight());
        initMask(pending.getWidth(), pending.getHeight(), rect);
        for (int x = 0; x < pending.getWidth(); x++) {
            for (int y = 0; y < pending.getHeight(); y++) selectPixel(x, y, true);
        }
    }

    /**
     * graphics is cast to GuiGraphics. Drawing order is the floating image with its handles, then
     * the shade over unselected pixels, then the outline on top.
     */
    public static void renderSelectionOverlay(Object graphics, IEditorContext context) {
        if (!isSelectionActive || selectionMask == null) return;
        BufferedImage pending = context.getPendingImage();
        if (pending == null) return;

        int imgW = pending.getWidth();
        int imgH = pending.getHeight();

        if (floatingImage != null) {
            ResourceLocation floatLoc = krw.mods.chimage.client.TextureHelper.getOrCreateTexture(floatingImage);
            if (floatLoc != null) {
                int sx = CanvasManager.imageToScreenX(floatingX, imgW);
                int sy = CanvasManager.imageToScreenY(floatingY, imgH);
                // Screen size comes from the floating size times CanvasManager's scale, truncated
                // to int.
                int sw = (int)(floatingWidth * CanvasManager.getScaleW(imgW));
                int sh = (int)(floatingHeight * CanvasManager.getScaleH(imgH));
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
                net.minecraft.client.gui.GuiGraphics guiGraphics = (net.minecraft.client.gui.GuiGraphics) graphics;
                krw.mods.chimage.client.TextureHelper.blitWithBlend(guiGraphics, floatLoc, sx, sy, sw, sh, 0, 0, sw, sh, sw, sh);
                int[] hx = {sx, sx + sw / 2, sx + sw, sx, sx + sw, sx, sx + sw / 2, sx + sw};
                int[] hy = {sy, sy, sy, sy + sh / 2, sy + sh / 2, sy + sh, sy + sh, sy + sh};
                // Each handle gets two m_280509_ calls at its centre: white over ±3 screen pixels,
                // then black over ±2.
                for(int i = 0; i < 8; i++){ 
                    guiGraphics.m_280509_(hx[i] - 3, hy[i] - 3, hx[i] + 3, hy[i] + 3, 0xFFFFFFFF); 
                    guiGraphics.m_280509_(hx[i] - 2, hy[i] - 2, hx[i] + 2, hy[i] + 2, 0xFF000000); 
                }
            }
        }

        if (isSelectionActive && selectionMask != null) {
        
            // Recompute the mask overlay image only when dirty
            if (maskOverlayDirty) {
                // Unselected pixels in the box get 0x88000000, black with alpha 0x88, and selected
                // pixels stay at zero alpha, so the shade lies over the unselected part of the
                // box.
                int bw = selectionMaxX - selectionMinX + 1;
                int bh = selectionMaxY - selectionMinY + 1;
                if (bw > 0 && bh > 0) {
                    maskOverlayImage = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
                    for (int x = selectionMinX; x <= selectionMaxX; x++) {
                        for (int y = selectionMinY; y <= selectionMaxY; y++) {
                            if (x >= 0 && x < selectionMask.length && y >= 0 && y < selectionMask[0].length) {
                                if (!selectionMask[x][y]) {
                                    maskOverlayImage.setRGB(x - selectionMinX, y - selectionMinY, 0x88000000);
                                }
                            }
                        }
                    }
                }
                // The dirty flag is cleared even when the box is empty, so an empty box keeps the
                // previous overlay image.
                maskOverlayDirty = false;
            }

            if (maskOverlayImage != null) {
                ResourceLocation overlayLoc = krw.mods.chimage.client.TextureHelper.getOrCreateTexture(maskOverlayImage);
                if (overlayLoc != null) {
                    // With a floating layer, the overlay is stretched over the floating rectangle
                    // so it follows moves and resizes.
                    int x = hasFloatingLayer() ? floatingX : selectionMinX;
                    int y = hasFloatingLayer() ? floatingY : selectionMinY;
                    int w = hasFloatingLayer() ? floatingWidth : maskOverlayImage.getWidth();
                    int h = hasFloatingLayer() ? floatingHeight : maskOverlayImage.getHeight();
                    
                    int sx = CanvasManager.imageToScreenX(x, imgW);
                    int sy = CanvasManager.imageToScreenY(y, imgH);
                    int sw = (int)(w * CanvasManager.getScaleW(imgW));
                    int sh = (int)(h * CanvasManager.getScaleH(imgH));
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
                    net.minecraft.client.gui.GuiGraphics guiGraphics = (net.minecraft.client.gui.GuiGraphics) graphics;
                    krw.mods.chimage.client.TextureHelper.blitWithBlend(guiGraphics, overlayLoc, sx, sy, sw, sh, 0, 0, sw, sh, sw, sh);
                }
            }
        
            // ========================================
            // MARCHING ANTS (static)
            // ========================================
            
            // Calculate the bounds for marching ants
            int antMinX = selectionMinX, antMinY = selectionMinY;
            // The box is inclusive, so the far screen edges use max+1 to sit past the last pixel.
            int antMaxX = selectionMaxX, antMaxY = selectionMaxY;
            if (hasFloatingLayer()) {
                antMinX = floatingX;
                antMinY = floatingY;
                antMaxX = floatingX + floatingWidth - 1;
                antMaxY = floatingY + floatingHeight - 1;
            }
            
            int sx1 = CanvasManager.imageToScreenX(antMinX, imgW);
            int sy1 = CanvasManager.imageToScreenY(antMinY, imgH);
            int sx2 = CanvasManager.imageToScreenX(antMaxX + 1, imgW);
            int sy2 = CanvasManager.imageToScreenY(antMaxY + 1, imgH);

            // Enable blend function for high-contrast against any background
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            // With white source and factors ONE_MINUS_DST_COLOR and ZERO, each outline pixel
            // becomes 1 minus the colour beneath.
            com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO
            );

            // Draw a solid one-pixel outline for marching ants
            // Pure white, so ONE_MINUS_DST_COLOR inverts the color underneath
            int color = 0xFFFFFFFF;

            net.minecraft.client.gui.GuiGraphics gui = (net.minecraft.client.gui.GuiGraphics) graphics;
            
            // Top edge
            gui.m_280509_(sx1, sy1, sx2, sy1 + 1, color);
            // Bottom edge
            gui.m_280509_(sx1, sy2 - 1, sx2, sy2, color);
            // Left edge
            gui.m_280509_(sx1, sy1, sx1 + 1, sy2, color);
            // Right edge
            gui.m_280509_(sx2 - 1, sy1, sx2, sy2, color);

            // Restores the default blend function so later GUI drawing is not inverted.
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        }
    }
}
