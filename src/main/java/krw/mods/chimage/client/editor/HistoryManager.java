/*
 * Keeps a linear undo/redo list of image snapshots with a cursor at the current state. saveState
 * drops any states past the cursor before appending. undo and redo move the cursor and return the
 * state to restore, or null when they cannot move. Snapshots are deep copies made by cloneImage.
 */
package krw.mods.chimage.client.editor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages undo/redo history for the image editor.
 */
public class HistoryManager {

    public static class HistoryState {
        public final BufferedImage image;
        public final BufferedImage baseImage;
        public final String actionName;

        /**
         * Both images are copied here, so later edits to the live images do not change the entry.
         */
        public HistoryState(BufferedImage img, BufferedImage base, String actionName) {
            this.image = cloneImage(img);
            this.baseImage = cloneImage(base);
            this.actionName = actionName;
        }
    }

    private final List<HistoryState> undoHistory = new ArrayList<>();
    /**
     * Cursor position, -1 when empty. For example, with A, B, C at index 2, two undos give index
     * 0; saving D then removes B and C, leaving A, D at index 1.
     */
    private int historyIndex = -1;

    public void clear() {
        undoHistory.clear();
        historyIndex = -1;
    }

    public boolean isEmpty() {
        return undoHistory.isEmpty();
    }

    public HistoryState getFirstState() {
        return !undoHistory.isEmpty() ? undoHistory.get(0) : null;
    }

    public void saveState(BufferedImage pendingImage, BufferedImage currentBaseImage, String actionName) {
        if (pendingImage == null) return;

        if (historyIndex < undoHistory.size() - 1) {
            undoHistory.subList(historyIndex + 1, undoHistory.size()).clear();
        }

        undoHistory.add(new HistoryState(pendingImage, currentBaseImage, actionName));
        historyIndex++;
    }

    public boolean canUndo() {
        // The first entry is never undone, so undo needs at least two entries.
        return historyIndex > 0;
    }

    public HistoryState undo() {
        if (canUndo()) {
            historyIndex--;
            return undoHistory.get(historyIndex);
        }
        return null;
    }

    public String getUndoneActionName() {
        if (historyIndex >= 0 && historyIndex < undoHistory.size()) {
            return undoHistory.get(historyIndex).actionName;
        }
        return null;
    }

    public boolean canRedo() {
        return historyIndex < undoHistory.size() - 1;
    }

    public HistoryState redo() {
        if (canRedo()) {
            historyIndex++;
            return undoHistory.get(historyIndex);
        }
        return null;
    }

    public static BufferedImage cloneImage(BufferedImage source) {
        if (source == null) return null;
        ColorModel cm = source.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        // copyData(null) gives a new raster, and reusing the colour model and premultiplied flag
        // makes the copy read the same pixels. A null source returns null.
        WritableRaster raster = source.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }
}
