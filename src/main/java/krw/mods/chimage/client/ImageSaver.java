/*
 * Exports client-side images either to a file the user picks or to the system clipboard. The first
 * two methods work from a received image stored under the relative folder chimage_storage as
 * "<uuid>.png". The other two work from the pending upload state held in static fields of
 * ImageUploader. Each public method does its checks on the calling thread and then starts a new
 * thread, which runs the native tinyfd save dialog or sets the AWT clipboard. Each background
 * thread reports the outcome through ChimageLogger and ChimageToast.
 */
package krw.mods.chimage.client;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import krw.mods.chimage.ChimageLogger;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class ImageSaver {

    public static void saveImage(UUID imageId) {
        // A relative path, so it resolves against the process working directory.
        Path tempDir = Paths.get("chimage_storage");
        // The stored file is always named with .png, even for animated images; whether it is a GIF
        // comes from ClientImageReceiver, not from this name.
        File tempFile = new File(tempDir.toFile(), imageId.toString() + ".png");

        if (!tempFile.exists()) {
            ChimageLogger.log("Image temp file not found: " + tempFile.getAbsolutePath());
            ChimageToast.add("Chimage Error", "Image file not found!");
            return;
        }

        boolean isGif = ClientImageReceiver.isAnimatedTexture(imageId);
        String extension = isGif ? "*.gif" : "*.png";
        // UUID.toString is always 36 characters, so substring(0, 8) is safe; for example, an id
        // starting "1b4e28ba-" gives "chimage_1b4e28ba.png".
        String defaultName = isGif ? "chimage_" + imageId.toString().substring(0, 8) + ".gif" : "chimage_" + imageId.toString().substring(0, 8) + ".png";

        // tinyfd_saveFileDialog blocks until the dialog closes, so it runs on its own thread
        // instead of the caller's.
        new Thread(() -> {
            // The stack frame owns the native UTF-8 filter string, which must stay valid until the
            // dialog returns; closing the try block frees it.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(1);
                patterns.put(stack.UTF8(extension));
                // flip resets the position to 0 with a limit of 1, so the dialog reads exactly one
                // filter pattern.
                patterns.flip();

                // Suggests a file in Downloads under the user's home directory.
                String defaultPath = new File(System.getProperty("user.home"), "Downloads/" + defaultName).getAbsolutePath();

                String savePath = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Save Chimage Image",
                        defaultPath,
                        patterns,
                        isGif ? "GIF Images" : "PNG Images"
                );

                // A null path means the dialog was cancelled, and nothing is written.
                if (savePath != null) {
                    File dest = new File(savePath);
                    // The extension check ignores case, so "cat.PNG" is kept as is, while "cat"
                    // becomes "cat.png"; the log line below records the path as entered.
                    if (!dest.getName().toLowerCase().endsWith(isGif ? ".gif" : ".png")) {
                        dest = new File(savePath + (isGif ? ".gif" : ".png"));
                    }

                    // Copies the stored bytes unchanged, so an animated image kept under a .png
                    // name is written with the .gif name; an existing destination is overwritten.
                    java.nio.file.Files.copy(tempFile.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    ChimageLogger.log("Saved image to: " + savePath);
                    ChimageToast.add("Chimage", "Saved to " + dest.getName() + "!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ChimageLogger.log("Failed to save image: " + e.getMessage());
                ChimageToast.add("Chimage Error", "Failed to save image.");
            }
        }).start();
    }

    public static void copyToClipboard(UUID imageId) {
        Path tempDir = Paths.get("chimage_storage");
        File tempFile = new File(tempDir.toFile(), imageId.toString() + ".png");

        if (!tempFile.exists()) {
            ChimageLogger.log("Image temp file not found: " + tempFile.getAbsolutePath());
            ChimageToast.add("Chimage Error", "Image file not found!");
            return;
        }

        boolean isGif = ClientImageReceiver.isAnimatedTexture(imageId);

        new Thread(() -> {
            try {
                java.awt.image.BufferedImage img = null;
                try {
                    // If reading fails or no reader matches, img stays null and only the file-list
                    // flavor is offered; for a GIF, ImageIO.read gives just a still frame.
                    img = javax.imageio.ImageIO.read(tempFile);
                } catch (Exception ignored) {
                }

                File clipboardFile;
                if (isGif) {
                    // The copy carries the real extension so paste targets that take the file see
                    // the right type; the "_clip" suffix keeps it apart from the stored file, and
                    // a repeat copy of the same id overwrites it.
                    clipboardFile = new File(tempDir.toFile(), imageId.toString() + "_clip.gif");
                } else {
                    clipboardFile = new File(tempDir.toFile(), imageId.toString() + "_clip.png");
                }
                java.nio.file.Files.copy(tempFile.toPath(), clipboardFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // The file must outlive this method because a paste can read it at any later time,
                // so it is only removed when the JVM exits.
                clipboardFile.deleteOnExit();

                // Effectively final copies so the anonymous Transferable below can capture them.
                File finalClipboardFile = clipboardFile;
                java.awt.image.BufferedImage finalImg = img;

                java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.Transferable() {
                    @Override
                    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                        // With a decoded image, the bitmap is listed first and the file list
                        // second.
                        if (finalImg != null) {
                            return new java.awt.datatransfer.DataFlavor[]{
                                    java.awt.datatransfer.DataFlavor.imageFlavor,
                                    java.awt.datatransfer.DataFlavor.javaFileListFlavor
                            };
                        }
                        return new java.awt.datatransfer.DataFlavor[]{java.awt.datatransfer.DataFlavor.javaFileListFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
                        if (finalImg != null && java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor)) return true;
                        return java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    @Override
                    public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
                            throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
                        if (finalImg != null && java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor)) {
                            return finalImg;
                        }
                        if (java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(flavor)) {
                            return java.util.Collections.singletonList(finalClipboardFile);
                        }
                        // Any other flavor is rejected, as the Transferable contract requires.
                        throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
                    }
                };

                // With a null owner, no callback fires when another program replaces the clipboard
                // contents.
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);

                ChimageToast.add("Chimage", "Copied to clipboard!");

            } catch (Exception e) {
                e.printStackTrace();
                ChimageLogger.log("Failed to copy image: " + e.getMessage());
                ChimageToast.add("Chimage Error", "Failed to copy image.");
            }
        }).start();
    }

    public static void savePendingImage() {
        // Returns quietly when there is nothing pending or when compression is still running.
        if (!ImageUploader.hasPendingImage() || ImageUploader.isCompressing) return;

        boolean isGif = ImageUploader.isPendingGif();
        String extension = isGif ? "*.gif" : "*.png";
        // The suggested name is fixed, so a previously saved preview in Downloads is proposed for
        // overwrite.
        String defaultName = isGif ? "chimage_preview.gif" : "chimage_preview.png";

        new Thread(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(1);
                patterns.put(stack.UTF8(extension));
                patterns.flip();

                String defaultPath = new File(System.getProperty("user.home"), "Downloads/" + defaultName).getAbsolutePath();

                String savePath = TinyFileDialogs.tinyfd_saveFileDialog(
                        "Save Chimage Image",
                        defaultPath,
                        patterns,
                        isGif ? "GIF Images" : "PNG Images"
                );

                if (savePath != null) {
                    File dest = new File(savePath);
                    if (!dest.getName().toLowerCase().endsWith(isGif ? ".gif" : ".png")) {
                        dest = new File(savePath + (isGif ? ".gif" : ".png"));
                    }

                    // A GIF with raw bytes is written byte for byte to keep its animation; any
                    // other case re-encodes pendingImage as PNG.
                    if (isGif && ImageUploader.pendingRawData != null) {
                        java.nio.file.Files.write(dest.toPath(), ImageUploader.pendingRawData);
                    } else if (ImageUploader.pendingImage != null) {
                        javax.imageio.ImageIO.write(ImageUploader.pendingImage, "png", dest);
                    }

                    ChimageLogger.log("Saved image to: " + savePath);
                    ChimageToast.add("Chimage", "Saved to " + dest.getName() + "!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ChimageLogger.log("Failed to save image: " + e.getMessage());
                ChimageToast.add("Chimage Error", "Failed to save image.");
            }
        }).start();
    }

    public static void copyPendingImageToClipboard() {
        // Same guard as savePendingImage: nothing pending or compression in progress means no
        // work.
        if (!ImageUploader.hasPendingImage() || ImageUploader.isCompressing) return;

        boolean isGif = ImageUploader.isPendingGif();

        new Thread(() -> {
            try {
                // Read once up front, so later changes to ImageUploader's fields do not affect
                // what is offered.
                java.awt.image.BufferedImage img = ImageUploader.pendingImage;

                File clipboardFile = null;
                // createTempFile puts a uniquely named file in the system temp directory, so each
                // copy makes a new file instead of overwriting one.
                if (isGif && ImageUploader.pendingRawData != null) {
                    clipboardFile = File.createTempFile("chimage_preview_clip", ".gif");
                    java.nio.file.Files.write(clipboardFile.toPath(), ImageUploader.pendingRawData);
                    clipboardFile.deleteOnExit();
                } else if (img != null) {
                    clipboardFile = File.createTempFile("chimage_preview_clip", ".png");
                    javax.imageio.ImageIO.write(img, "png", clipboardFile);
                    clipboardFile.deleteOnExit();
                }

                File finalClipboardFile = clipboardFile;
                java.awt.image.BufferedImage finalImg = img;

                java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.Transferable() {
                    @Override
                    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                        // The offered flavors depend on which values exist: a GIF with raw data
                        // and a decoded image gives both flavors, a still image gives both through
                        // its PNG file, and if neither exists an empty array is returned.
                        if (finalImg != null && finalClipboardFile != null) {
                            return new java.awt.datatransfer.DataFlavor[]{
                                    java.awt.datatransfer.DataFlavor.imageFlavor,
                                    java.awt.datatransfer.DataFlavor.javaFileListFlavor
                            };
                        }
                        if (finalClipboardFile != null) {
                            return new java.awt.datatransfer.DataFlavor[]{java.awt.datatransfer.DataFlavor.javaFileListFlavor};
                        }
                        if (finalImg != null) {
                            return new java.awt.datatransfer.DataFlavor[]{java.awt.datatransfer.DataFlavor.imageFlavor};
                        }
                        return new java.awt.datatransfer.DataFlavor[0];
                    }

                    @Override
                    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
                        if (finalImg != null && java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor)) return true;
                        // The file-list flavor is only claimed when a temp file was actually
                        // written.
                        if (finalClipboardFile != null && java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(flavor))
                            return true;
                        return false;
                    }

                    @Override
                    public Object getTransferData(java.awt.datatransfer.DataFlavor flavor)
                            throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException {
                        if (finalImg != null && java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor)) {
                            return finalImg;
                        }
                        if (finalClipboardFile != null && java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(flavor)) {
                            return java.util.Collections.singletonList(finalClipboardFile);
                        }
                        // This is also reached for imageFlavor when no decoded image exists,
                        // matching the empty or file-only flavor list.
                        throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
                    }
                };

                // The Transferable captures finalImg and finalClipboardFile, so the clipboard
                // keeps this snapshot after the thread ends.
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);

                ChimageToast.add("Chimage", "Copied to clipboard!");

            } catch (Exception e) {
                e.printStackTrace();
                ChimageLogger.log("Failed to copy image: " + e.getMessage());
                ChimageToast.add("Chimage Error", "Failed to copy image.");
            }
        }).start();
    }

}
