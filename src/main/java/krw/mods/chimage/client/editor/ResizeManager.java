/*
 * Holds the resize tool's state as static fields: the width and height text, a scale percentage
 * and a scaled preview. Typing, backspace and slider drags keep the fields and the scale in step
 * and rebuild the preview. Enter applies the resize. getImageToRender swaps in the preview while
 * the resize tool is selected. applyResize replaces ImageUploader.pendingImage and the base image,
 * clears the crop and selection and saves history.
 */
package krw.mods.chimage.client.editor;

import java.awt.image.BufferedImage;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;

import org.lwjgl.glfw.GLFW;

/**
 * Manages image resize operations.
 */
public class ResizeManager {

    public static boolean aspectLocked = true;
    public static boolean allowUpscale = false;
    /**
     * Kept as text so a field can be empty while typing. Every reader parses it and ignores input
     * that does not parse.
     */
    public static String resizeWStr = "";
    public static String resizeHStr = "";
    /**
     * Percentage of the current image size; 100 means unchanged.
     */
    public static int resizeScale = 100;
    public static BufferedImage resizePreviewImage = null;
    /**
     * Time of the last preview built during a slider drag, used for throttling.
     */
    public static long lastResizePreviewTime = 0;

    public static boolean isResizeWFocused = false;
    public static boolean isResizeHFocused = false;
    public static boolean isResizeScaleDragging = false;
    /**
     * Screen x of the slider's left end; handleSliderDrag treats the track as 100 pixels wide.
     */
    public static int resizeSliderStartX = 190;

    /**
     * Update resize dimensions when scale slider changes
     */
    public static void updateResizeDimensionsFromScale() {
        BufferedImage pendingImage = ImageUploader.pendingImage;
        if (pendingImage == null) return;
        int origW = pendingImage.getWidth();
        int origH = pendingImage.getHeight();
        // For example, 250x100 at 50% gives 125x50. At 1% a 50-pixel side gives 0.5, which is
        // raised to 1 so no side becomes zero.
        int newW = (int) Math.max(1, origW * (resizeScale / 100.0));
        int newH = (int) Math.max(1, origH * (resizeScale / 100.0));
        resizeWStr = String.valueOf(newW);
        resizeHStr = String.valueOf(newH);
    }

    /**
     * Update resize scale when dimensions change
     */
    public static void updateResizeScaleFromDimensions(boolean fromWidth) {
        BufferedImage pendingImage = ImageUploader.pendingImage;
        if (pendingImage == null) return;
        int origW = pendingImage.getWidth();
        int origH = pendingImage.getHeight();

        try {
            if (fromWidth) {
                if (resizeWStr.isEmpty()) return;
                // A non-numeric value throws and is ignored below, leaving the scale and the other
                // field unchanged.
                int newW = Integer.parseInt(resizeWStr);
                // For example, a 200x100 original with width 150 gives a scale of 75, and with the
                // aspect locked a height of 75. The other side comes from the rounded percentage,
                // so it keeps the ratio only to the nearest 1%.
                resizeScale = (int) Math.round((newW / (double) origW) * 100.0);
                if (aspectLocked) {
                    int newH = (int) Math.max(1, origH * (resizeScale / 100.0));
                    resizeHStr = String.valueOf(newH);
                }
            } else {
                if (resizeHStr.isEmpty()) return;
                int newH = Integer.parseInt(resizeHStr);
                resizeScale = (int) Math.round((newH / (double) origH) * 100.0);
                if (aspectLocked) {
                    int newW = (int) Math.max(1, origW * (resizeScale / 100.0));
                    resizeWStr = String.valueOf(newW);
                }
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Generate preview for resize operation
     */
    public static void generateResizePreview() {
        BufferedImage pendingImage = ImageUploader.pendingImage;
        if (pendingImage == null) return;

        try {
            int newW = Integer.parseInt(resizeWStr);
            int newH = Integer.parseInt(resizeHStr);
            // The preview is capped at 4096 on each side to bound the allocation, as applyResize is.
            if (newW > 0 && newH > 0 && newW <= 4096 && newH <= 4096) {
                BufferedImage preview = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = preview.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // With a target size, drawImage scales the whole image, and the hint makes the
                // scaling bilinear.
                g.drawImage(pendingImage, 0, 0, newW, newH, null);
                g.dispose();
                // Only a valid size replaces the preview; otherwise the previous preview stays.
                resizePreviewImage = preview;
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Apply the resize operation
     */
    public static void applyResize() {
        BufferedImage pendingImage = ImageUploader.pendingImage;
        if (pendingImage == null) return;

        try {
            int newW = Integer.parseInt(resizeWStr);
            int newH = Integer.parseInt(resizeHStr);
            // A zero, empty or over 4096 value leaves the image unchanged; an empty field throws
            // NumberFormatException, which is ignored.
            if (newW > 0 && newH > 0 && newW <= 4096 && newH <= 4096) {
                BufferedImage resized = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = resized.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(pendingImage, 0, 0, newW, newH, null);
                g.dispose();
                ImageUploader.pendingImage = resized;
                // The base image gets its own copy, separate from the new pending image.
                EditorStateManager.currentBaseImage = HistoryManager.cloneImage(resized);
                krw.mods.chimage.client.TextureHelper.invalidate(ImageUploader.pendingImage);
                resizePreviewImage = null;
                // The new size becomes the 100% reference, so the scale resets and the crop and
                // selection are cleared before the history is saved.
                resizeScale = 100;
                CropManager.resetCrop();
                SelectionManager.clearSelection();
                EditorStateManager.saveStateToHistory("Resize");
                krw.mods.chimage.client.ChimageToast.add("Image Editor", "Image Resized");
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Initialize resize state from current image
     */
    public static void initFromImage() {
        BufferedImage pendingImage = ImageUploader.pendingImage;
        if (pendingImage != null) {
            // Fields reset to the current size at 100%. The preview is cleared even when there is
            // no image.
            resizeWStr = String.valueOf(pendingImage.getWidth());
            resizeHStr = String.valueOf(pendingImage.getHeight());
            resizeScale = 100;
        }
        resizePreviewImage = null;
    }

    /**
     * Handle character typed in resize fields
     * @return true if input was handled
     */
    public static boolean charTyped(char codePoint) {
        if (isResizeWFocused) {
            // Only digits are accepted, and a field holds at most five of them, so values stay at
            // most 99999. Each digit recomputes the scale and rebuilds the preview at once.
            if (codePoint >= '0' && codePoint <= '9' && resizeWStr.length() < 5) {
                resizeWStr += codePoint;
                updateResizeScaleFromDimensions(true);
                generateResizePreview();
                return true;
            }
        } else if (isResizeHFocused) {
            if (codePoint >= '0' && codePoint <= '9' && resizeHStr.length() < 5) {
                resizeHStr += codePoint;
                updateResizeScaleFromDimensions(false);
                generateResizePreview();
                return true;
            }
        }
        return false;
    }

    /**
     * Handle key pressed in resize fields
     * @return true if input was handled
     */
    public static boolean keyPressed(int keyCode) {
        // While a field has focus, every key is reported as handled. Enter clears the focus first
        // and then applies the resize.
        if (isResizeWFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && resizeWStr.length() > 0) {
                resizeWStr = resizeWStr.substring(0, resizeWStr.length() - 1);
                updateResizeScaleFromDimensions(true);
                generateResizePreview();
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                isResizeWFocused = false;
                applyResize();
                return true;
            }
            return true;
        } else if (isResizeHFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && resizeHStr.length() > 0) {
                resizeHStr = resizeHStr.substring(0, resizeHStr.length() - 1);
                updateResizeScaleFromDimensions(false);
                generateResizePreview();
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                isResizeHFocused = false;
                applyResize();
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Handle slider drag
     * @return true if input was handled
     */
    public static boolean handleSliderDrag(double mouseX) {
        if (isResizeScaleDragging) {
            // The 100-pixel track maps to 0 through maxScale. With upscaling allowed, a mouse 50
            // pixels right of resizeSliderStartX gives round(50/100*200) = 100%, and the result is
            // clamped to 1..maxScale.
            int maxScale = allowUpscale ? 200 : 100;
            int val = (int) Math.round((mouseX - resizeSliderStartX) / 100.0 * maxScale);
            resizeScale = Math.max(1, Math.min(maxScale, val));
            updateResizeDimensionsFromScale();

            // The preview rescales the whole image, so during a drag it is rebuilt at most once
            // per 100 ms.
            if (System.currentTimeMillis() - lastResizePreviewTime > 100) {
                generateResizePreview();
                lastResizePreviewTime = System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }

    /**
     * Handle mouse released
     */
    public static void onMouseReleased() {
        if (isResizeScaleDragging) {
            // A final preview on release covers the last slider position, which the throttle may
            // have skipped.
            generateResizePreview();
        }
        isResizeScaleDragging = false;
    }

    /**
     * Get the image to render (handles preview mode)
     */
    public static BufferedImage getImageToRender() {
        // The preview shows only while the resize tool is selected; otherwise the real image is
        // returned even if a preview exists.
        if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE && resizePreviewImage != null) {
            return resizePreviewImage;
        }
        return ImageUploader.pendingImage;
    }

    /**
     * Check resize warning state
     */
    public static String getResizeWarning() {
        try {
            int previewW = Integer.parseInt(resizeWStr);
            int previewH = Integer.parseInt(resizeHStr);
            // The product is taken as a long, because two five-digit sides such as 99999x99999
            // overflow an int.
            long previewPixels = (long) previewW * previewH;
            if (previewPixels > ClientConfig.optimalPixelSize) {
                return "Large: may lag when drawing";
            }
        } catch (NumberFormatException ignored) {}
        // Null means no warning, which includes a field that is empty or not a number.
        return null;
    }

    public static boolean isOptimalSize() {
        try {
            int previewW = Integer.parseInt(resizeWStr);
            int previewH = Integer.parseInt(resizeHStr);
            long previewPixels = (long) previewW * previewH;
            // A field that does not parse counts as not optimal. For values that parse, this is
            // the opposite of the warning test.
            return previewPixels <= ClientConfig.optimalPixelSize;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
