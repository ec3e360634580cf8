/*
 * Fills, on a left click, the region connected to the clicked pixel whose colours lie within a
 * tolerance of that pixel's colour, using the colour picker's ARGB value. The region never leaves
 * the active selection. The fill is a breadth-first search over a copy of the image's pixels with
 * a visited array. It steps to four neighbours, or eight when diagonals are enabled, and writes
 * the copy back in one call. A history entry is then saved and the texture invalidated.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Queue;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.TextureHelper;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public class BucketTool implements ITool {

    @Override
    public String getName() {
        return "Bucket";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.BUCKET_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {

    }

    @Override
    public void onDeselected(IEditorContext context) {

    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0) return false;

        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return false;

        int w = pendingImage.getWidth();
        int h = pendingImage.getHeight();

        // Clicks off the image are not handled.
        if (pixelX < 0 || pixelX >= w || pixelY < 0 || pixelY >= h) return false;

        // The seed pixel itself must be inside the selection when one is active.
        if (SelectionManager.isSelectionActive && !SelectionManager.isPixelSelected(pixelX, pixelY)) {
            return false;
        }

        int targetColor = pendingImage.getRGB(pixelX, pixelY);
        int fillColor = ImageEditorScreen.colorPicker.getCurrentColorArgb();

        // Returns before any fill or history entry when the seed already has the exact fill
        // colour, whatever the tolerance.
        if (targetColor == fillColor) return true; // Already same color

        floodFill(pendingImage, pixelX, pixelY, targetColor, fillColor);

        EditorStateManager.saveStateToHistory("Bucket Fill");
        TextureHelper.invalidate(pendingImage);

        return true;
    }

    /**
     * Largest absolute difference across the A, R, G and B channels. Example: 0xFF102030 against
     * 0xFF1A2030 differ only in red, by 10, so the result is 10.
     */
    private int maxColorDiff(int c1, int c2) {
        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        int a1 = (c1 >> 24) & 0xFF;

        int r2 = (c2 >> 16) & 0xFF;
        int g2 = (c2 >> 8) & 0xFF;
        int b2 = c2 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF;

        return Math.max(Math.abs(r1 - r2), Math.max(Math.abs(g1 - g2), Math.max(Math.abs(b1 - b2), Math.abs(a1 - a2))));
    }

    private boolean isMatch(int c1, int target, int tolerance) {
        // Tolerance is a percentage: 0 needs an exact ARGB match and 100 matches every colour.
        if (tolerance == 0) return c1 == target;
        if (tolerance == 100) return true;
        // Maps the percentage onto 0..255 and truncates. Example: 50 gives 127 and 10 gives 25.
        int maxDiff = (int) ((tolerance / 100.0f) * 255);
        return maxColorDiff(c1, target) <= maxDiff;
    }

    private void floodFill(BufferedImage img, int startX, int startY, int targetColor, int fillColor) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Reads the whole image into one array so the fill runs on ints and writes back once at
        // the end.
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);

        int tolerance = ImageEditorScreen.bucketTolerance;
        boolean fillDiagonals = Screen.m_96638_() || ImageEditorScreen.fillDiagonalsCheckboxChecked;

        // Pixels are marked when queued, not when polled, so each index is queued at most once and
        // the loop runs at most w*h times.
        boolean[] visited = new boolean[w * h];
        Queue<Integer> q = new LinkedList<>();
        int startIdx = startY * w + startX;
        q.add(startIdx);
        visited[startIdx] = true;

        while (!q.isEmpty()) {
            int p = q.poll();
            // Decodes the row-major index built as y * w + x.
            int x = p % w;
            int y = p / w;

            // Only visited pixels are overwritten, and visited ones are never tested again. So
            // every match test compares an original colour, even when the fill colour would itself
            // be within tolerance.
            pixels[p] = fillColor;

            // 4 directions
            if (x > 0) checkAndAdd(x - 1, y, w, h, pixels, targetColor, tolerance, visited, q);
            if (x < w - 1) checkAndAdd(x + 1, y, w, h, pixels, targetColor, tolerance, visited, q);
            if (y > 0) checkAndAdd(x, y - 1, w, h, pixels, targetColor, tolerance, visited, q);
            if (y < h - 1) checkAndAdd(x, y + 1, w, h, pixels, targetColor, tolerance, visited, q);

            // Diagonals, turned on by the checkbox or by Screen.m_96638_(), let the fill cross
            // pixels that touch only at corners.
            if (fillDiagonals) {
                if (x > 0 && y > 0) checkAndAdd(x - 1, y - 1, w, h, pixels, targetColor, tolerance, visited, q);
                if (x < w - 1 && y > 0) checkAndAdd(x + 1, y - 1, w, h, pixels, targetColor, tolerance, visited, q);
                if (x > 0 && y < h - 1) checkAndAdd(x - 1, y + 1, w, h, pixels, targetColor, tolerance, visited, q);
                if (x < w - 1 && y < h - 1) checkAndAdd(x + 1, y + 1, w, h, pixels, targetColor, tolerance, visited, q);
            }
        }

        img.setRGB(0, 0, w, h, pixels, 0, w);
    }

    private void checkAndAdd(int x, int y, int w, int h, int[] pixels, int targetColor, int tolerance, boolean[] visited, Queue<Integer> q) {
        // Pixels outside an active selection are never queued, so the fill stops at the selection
        // edge.
        if (SelectionManager.isSelectionActive && !SelectionManager.isPixelSelected(x, y)) {
            return;
        }
        int idx = y * w + x;
        if (!visited[idx] && isMatch(pixels[idx], targetColor, tolerance)) {
            visited[idx] = true;
            q.add(idx);
        }
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        // A fill happens on click only, so drags and releases are not handled.
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY,
                              int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {

    }
}
