/*
 * Holds editor state in static fields shared by the editor classes and runs undo, redo and revert
 * through one HistoryManager. The pending image lives in ImageUploader.pendingImage and the base
 * image here; saveStateToHistory records both. Undo, redo and revert replace both with clones of a
 * stored state. They then invalidate the texture for the new image, reset crop and selection, and
 * update the resize fields so the rest of the editor matches the restored image.
 */
package krw.mods.chimage.client.editor;

import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ChimageToast;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.TextureHelper;

/**
 * Shared editor state: the working images and the undo/redo history.
 */
public class EditorStateManager {
    public static final HistoryManager historyManager = new HistoryManager();
    public static boolean hasDrawnSinceLastSave = false;

    public static BufferedImage currentSessionImage = null;
    /** The images as this opening of the editor found them, for Cancel; null in a new session. */
    public static HistoryManager.HistoryState openedState = null;
    public static BufferedImage currentBaseImage = null;
    public static BufferedImage dragStartImage = null;
    public static BufferedImage dragStartBaseImage = null;
    public static BufferedImage overlayImage = null;

    /**
     * Pushes the current image / baseImage pair into the undo history stack.
     */
    public static void saveStateToHistory(String actionName) {
        // Records ImageUploader.pendingImage, not currentSessionImage, together with the base
        // image.
        historyManager.saveState(ImageUploader.pendingImage, currentBaseImage, actionName);
    }

    /**
     * Pops back to the previous image revision, loading the cloned image/base.
     */
    public static void undo() {
        if (historyManager.canUndo()) {
            // The name is read before undo() moves the history position, so the toast names the
            // action being reverted; redo instead reads the name from the state it returns.
            String undoneAction = historyManager.getUndoneActionName();
            HistoryManager.HistoryState state = historyManager.undo();
            if (state != null) {
                // Cloning keeps later edits to the working images from altering the stored history
                // state.
                ImageUploader.pendingImage = HistoryManager.cloneImage(state.image);
                currentBaseImage = HistoryManager.cloneImage(state.baseImage);
                // Invalidates the texture for the new pending image so the display does not keep
                // showing the replaced one.
                TextureHelper.invalidate(ImageUploader.pendingImage);
                CropManager.resetCrop();
                SelectionManager.discard();
                SelectionManager.clearSelection();
                // The stored image may be null; the size text then keeps its old values, while the
                // scale still resets to 100.
                if (ImageUploader.pendingImage != null) {
                    ResizeManager.resizeWStr = String.valueOf(ImageUploader.pendingImage.getWidth());
                    ResizeManager.resizeHStr = String.valueOf(ImageUploader.pendingImage.getHeight());
                }
                ResizeManager.resizeScale = 100;

                // A null or blank action name gives the plain message.
                String msg = (undoneAction != null && !undoneAction.trim().isEmpty()) ? "Undo successful: " + undoneAction : "Undo successful.";
                ChimageToast.add("Image Editor", msg);
            }
        }
    }

    public static void redo() {
        if (historyManager.canRedo()) {
            HistoryManager.HistoryState state = historyManager.redo();
            if (state != null) {
                ImageUploader.pendingImage = HistoryManager.cloneImage(state.image);
                currentBaseImage = HistoryManager.cloneImage(state.baseImage);
                TextureHelper.invalidate(ImageUploader.pendingImage);
                CropManager.resetCrop();
                SelectionManager.discard();
                SelectionManager.clearSelection();
                if (ImageUploader.pendingImage != null) {
                    ResizeManager.resizeWStr = String.valueOf(ImageUploader.pendingImage.getWidth());
                    ResizeManager.resizeHStr = String.valueOf(ImageUploader.pendingImage.getHeight());
                }
                ResizeManager.resizeScale = 100;

                String redoneAction = state.actionName;
                String msg = (redoneAction != null && !redoneAction.trim().isEmpty()) ? "Redo successful: " + redoneAction : "Redo successful.";
                ChimageToast.add("Image Editor", msg);
            }
        }
    }

    /**
     * Reverts to the state this opening found (in a new session, the first recorded history
     * state) and clears the history.
     */
    public static void revertToInitialState() {
        if (!historyManager.isEmpty()) {
            // Prefers the state captured at this opening; in a new session it falls back to the
            // first recorded state. Nothing happens while the history is empty, even if
            // openedState is set.
            HistoryManager.HistoryState state = openedState != null ? openedState : historyManager.getFirstState();
            if (state != null) {
                ImageUploader.pendingImage = HistoryManager.cloneImage(state.image);
                currentBaseImage = HistoryManager.cloneImage(state.baseImage);
                // The session image becomes the same object as pendingImage, not a separate clone.
                currentSessionImage = ImageUploader.pendingImage;
                TextureHelper.invalidate(ImageUploader.pendingImage);
                CropManager.resetCrop();
                ResizeManager.initFromImage();
                SelectionManager.discard();
                SelectionManager.clearSelection();
                // Clearing after the restore starts the history fresh, so the revert itself cannot
                // be undone.
                historyManager.clear();
            }
        }
    }
}
