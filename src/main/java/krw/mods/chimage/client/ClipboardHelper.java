/*
 * Finds an image on the system clipboard, with raw image data checked before a list of copied
 * files. hasImage answers yes or no, and getClipboardContent returns the content itself; both turn
 * any clipboard exception into "nothing there". Only the first listed file with an image extension
 * counts.
 */
package krw.mods.chimage.client;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/**
 * Reads images from the system clipboard through AWT: image data, or a copied image file.
 */
public class ClipboardHelper {
    /**
     * Matches on the extension alone, in any letter case, and also requires an existing regular
     * file, so a directory named x.png is rejected.
     */
    private static boolean isImageFile(File file) {
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".gif"));
    }

    private static File firstImageFile(Clipboard clipboard) throws Exception {
        // Gives null when no file list is offered; otherwise the first File entry that passes
        // isImageFile wins, so [notes.txt, a.PNG, b.jpg] gives a.PNG.
        if (!clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) return null;
        List<?> files = (List<?>) clipboard.getData(DataFlavor.javaFileListFlavor);
        for (Object o : files) {
            if (o instanceof File f && isImageFile(f)) return f;
        }
        return null;
    }

    public static boolean hasImage() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            return clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) || firstImageFile(clipboard) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A BufferedImage for image data, a File for a copied image file, else null.
     */
    public static Object getClipboardContent() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
                // Other images are painted onto an ARGB canvas of the same size; getWidth(null) is
                // -1 while the size is unknown, which makes the constructor throw and the catch
                // return null.
                Image img = (Image) clipboard.getData(DataFlavor.imageFlavor);
                if (img instanceof BufferedImage bi) return bi;
                BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                bi.getGraphics().drawImage(img, 0, 0, null);
                return bi;
            }
            return firstImageFile(clipboard);
        } catch (Exception e) {
            return null;
        }
    }
}
