package krw.mods.chimage.client.editor;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Interface defining the shared editor context.
 */
public interface IEditorContext {

    /**
     * Get the current pending image being edited
     */
    BufferedImage getPendingImage();

    /**
     * Get the base image
     */
    BufferedImage getBaseImage();

    /**
     * Set the pending image
     */
    void setPendingImage(BufferedImage image);

    /**
     * Save the current state to undo history
     */
    void saveStateToHistory(String actionName);

    /**
     * Invalidate the texture for the current image
     */
    void invalidateTexture();

    /**
     * Get the current pen size
     */
    int getPenSize();

    /**
     * Get the selected color
     */
    Color getSelectedColor();

    /**
     * Check if full erase mode is enabled
     */
    boolean isFullEraseEnabled();

    /**
     * Get current zoom level
     */
    double getZoomLevel();

    /**
     * Get current pan X offset
     */
    int getPanX();

    /**
     * Get current pan Y offset
     */
    int getPanY();

    /**
     * Get screen width
     */
    int getScreenWidth();

    /**
     * Get screen height
     */
    int getScreenHeight();
}
