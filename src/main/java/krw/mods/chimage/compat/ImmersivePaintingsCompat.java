/*
 * Connects this code to the Immersive Paintings mod purely through reflection, looking up its
 * classes, constructors, methods and fields by name and trying alternative shapes in turn when one
 * is absent. isLoaded caches the platform's mod check, and the other methods return early when it
 * is false. getPreview PNG-encodes an image, builds a pixelator settings object, runs the mod's
 * pixelation and converts the result back, returning the original image on any failure.
 * exportPainting repeats that pipeline on a new thread, uploads the encoded result to the server
 * in chunks, then sends a register request and shows a toast.
 */
package krw.mods.chimage.compat;

import dev.architectury.platform.Platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import krw.mods.chimage.client.ChimageToast;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.core.registries.BuiltInRegistries;

public class ImmersivePaintingsCompat {
    /**
     * Set on the first isLoaded call and never reset, so the platform query runs at most once and
     * isLoaded holds its cached answer.
     */
    private static boolean checked = false;
    private static boolean isLoaded = false;

    /**
     * Any exception from the platform query counts as not loaded, and that answer is then kept for
     * the rest of the run.
     */
    public static boolean isLoaded() {
        if (!checked) {
            checked = true;
            try {
                isLoaded = Platform.isModLoaded("immersive_paintings");
            } catch (Exception ignored) {
                isLoaded = false;
            }
        }
        return isLoaded;
    }

    // Helper to call Immersive Paintings' pixelation algorithm
    public static BufferedImage getPreview(BufferedImage input, int width, int height, int resolution, int colors, float dither, boolean pixelart, float zoom, float offsetX, float offsetY) {
        // Without the mod the caller gets the same image back, so the result can always be drawn.
        if (!isLoaded()) return input;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG bytes are the handoff format because the mod's image type is built from a byte
            // array here.
            javax.imageio.ImageIO.write(input, "png", baos);

            Class<?> byteImageClass = Class.forName("immersive_paintings.resources.ByteImage");
            // The null receiver makes this a static call; the cast to Object passes the byte array
            // as the single argument instead of spreading it as varargs.
            Object byteImageObj = byteImageClass.getMethod("read", byte[].class).invoke(null, (Object) baos.toByteArray());

            // Two class locations are tried; if neither exists, the ClassNotFoundException reaches
            // the outer catch and the input image is returned.
            Class<?> settingsClass;
            try {
                settingsClass = Class.forName("immersive_paintings.client.PixelatorSettings");
            } catch (ClassNotFoundException e) {
                settingsClass = Class.forName("immersive_paintings.client.gui.ImmersivePaintingScreen$PixelatorSettings");
            }

            Object settingsObj;
            // The float arguments are widened to double to match the nine-parameter constructor;
            // if it is missing, the image-plus-64 constructor is used and settings are written
            // field by field.
            try {
                // Constructor taking every setting
                settingsObj = settingsClass.getConstructor(double.class, int.class, int.class, int.class, int.class, double.class, double.class, double.class, boolean.class)
                        .newInstance((double) dither, colors, resolution, width, height, (double) offsetX, (double) offsetY, (double) zoom, pixelart);
            } catch (NoSuchMethodException e) {
                // Constructor taking the image
                settingsObj = settingsClass.getConstructor(byteImageClass, int.class).newInstance(byteImageObj, 64);
                // Set the rest via fields if they are public
                try { settingsClass.getField("width").setInt(settingsObj, width); } catch (Exception ignored) {}
                try { settingsClass.getField("height").setInt(settingsObj, height); } catch (Exception ignored) {}
                try { settingsClass.getField("resolution").setInt(settingsObj, resolution); } catch (Exception ignored) {}
                try { settingsClass.getField("colorCount").setInt(settingsObj, colors); } catch (Exception ignored) {}
                try { settingsClass.getField("dither").setDouble(settingsObj, dither); } catch (Exception ignored) {}
                try { settingsClass.getField("pixelArt").setBoolean(settingsObj, pixelart); } catch (Exception ignored) {}
                try { settingsClass.getField("offsetX").setDouble(settingsObj, offsetX); } catch (Exception ignored) {}
                try { settingsClass.getField("offsetY").setDouble(settingsObj, offsetY); } catch (Exception ignored) {}
                try { settingsClass.getField("zoom").setDouble(settingsObj, zoom); } catch (Exception ignored) {}
            }

            // Also set the other fields just to be sure
            try { settingsClass.getField("width").setInt(settingsObj, width); } catch (Exception ignored) {}
            // Each write sits in its own try, so a missing or differently typed field is skipped
            // without stopping the rest; both "colors" and "colorCount" are tried.
            try { settingsClass.getField("height").setInt(settingsObj, height); } catch (Exception ignored) {}
            try { settingsClass.getField("resolution").setInt(settingsObj, resolution); } catch (Exception ignored) {}
            try { settingsClass.getField("colors").setInt(settingsObj, colors); } catch (Exception ignored) {}
            try { settingsClass.getField("colorCount").setInt(settingsObj, colors); } catch (Exception ignored) {}
            try { settingsClass.getField("dither").setDouble(settingsObj, dither); } catch (Exception ignored) {}
            try { settingsClass.getField("pixelArt").setBoolean(settingsObj, pixelart); } catch (Exception ignored) {}
            try { settingsClass.getField("zoom").setDouble(settingsObj, zoom); } catch (Exception ignored) {}
            // If zoom is a float field, setDouble above fails and only this call succeeds; if it
            // is a double, both succeed because float widens to double.
            try { settingsClass.getField("zoom").setFloat(settingsObj, zoom); } catch (Exception ignored) {}
            try { settingsClass.getField("offsetX").setDouble(settingsObj, offsetX); } catch (Exception ignored) {}
            try { settingsClass.getField("offsetY").setDouble(settingsObj, offsetY); } catch (Exception ignored) {}

            // instance stays null, so pixelateImage must be static in whichever class supplies it.
            Method pixelateMethod = null;
            Object instance = null;
            try {
                Class<?> imgManipClass = Class.forName("immersive_paintings.util.ImageManipulations");
                pixelateMethod = imgManipClass.getMethod("pixelateImage", byteImageClass, settingsClass);
            } catch (Exception e) {
                // Reached when ImageManipulations or its method is missing; a failure here too
                // goes to the outer catch.
                Class<?> screenClass = Class.forName("immersive_paintings.client.gui.ImmersivePaintingScreen");
                pixelateMethod = screenClass.getMethod("pixelateImage", byteImageClass, settingsClass);
            }

            Object pixelatedByteImage = pixelateMethod.invoke(instance, byteImageObj, settingsObj);

            // Any exception anywhere in this chain prints a stack trace and the unpixelated input
            // is returned.
            return (BufferedImage) byteImageClass.getMethod("toBufferedImage").invoke(pixelatedByteImage);
        } catch (Exception e) {
            e.printStackTrace();
            return input;
        }
    }

    /**
     * Returns false when the mod is absent or the registry call throws; otherwise returns the
     * registry call's answer for the identifier built from "immersive_paintings" and "graffiti".
     */
    public static boolean hasGraffiti() {
        if (!isLoaded()) return false;
        try {
            return BuiltInRegistries.f_257033_.m_7804_(ResourceHelper.create("immersive_paintings", "graffiti"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns at once; all work runs on a new thread, so callers get no result, and errors only
     * show as printed stack traces.
     */
    public static void exportPainting(BufferedImage image, String title, int width, int height, int resolution, int colors, float dither, boolean pixelart, float zoom, float offsetX, float offsetY, boolean hidden, boolean graffiti) {
        if (!isLoaded()) return;

        // The lambda captures the method arguments, so the caller's image must not change while
        // the thread encodes it.
        new Thread(() -> {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", baos);

                Class<?> byteImageClass = Class.forName("immersive_paintings.resources.ByteImage");
                Object byteImageObj = byteImageClass.getMethod("read", byte[].class).invoke(null, (Object) baos.toByteArray());

                Class<?> settingsClass;
                try {
                    settingsClass = Class.forName("immersive_paintings.client.PixelatorSettings");
                } catch (ClassNotFoundException e) {
                    settingsClass = Class.forName("immersive_paintings.client.gui.ImmersivePaintingScreen$PixelatorSettings");
                }

                Object settingsObj;
                try {
                    // Constructor taking every setting
                    settingsObj = settingsClass.getConstructor(double.class, int.class, int.class, int.class, int.class, double.class, double.class, double.class, boolean.class)
                            .newInstance((double) dither, colors, resolution, width, height, (double) offsetX, (double) offsetY, (double) zoom, pixelart);
                } catch (NoSuchMethodException e) {
                    // Constructor taking the image
                    settingsObj = settingsClass.getConstructor(byteImageClass, int.class).newInstance(byteImageObj, 64);
                }

                // Also set the other fields just to be sure
                try { settingsClass.getField("width").setInt(settingsObj, width); } catch (Exception ignored) {}
                // Unlike getPreview, the image-based fallback constructor here receives its
                // settings only from this block of field writes.
                try { settingsClass.getField("height").setInt(settingsObj, height); } catch (Exception ignored) {}
                try { settingsClass.getField("resolution").setInt(settingsObj, resolution); } catch (Exception ignored) {}
                try { settingsClass.getField("colors").setInt(settingsObj, colors); } catch (Exception ignored) {}
                try { settingsClass.getField("colorCount").setInt(settingsObj, colors); } catch (Exception ignored) {}
                try { settingsClass.getField("dither").setDouble(settingsObj, dither); } catch (Exception ignored) {}
                try { settingsClass.getField("pixelArt").setBoolean(settingsObj, pixelart); } catch (Exception ignored) {}
                try { settingsClass.getField("graffiti").setBoolean(settingsObj, graffiti); } catch (Exception ignored) {}
                // The public-field write above fails for a non-public field, so the declared field
                // is made accessible and written instead.
                try { // Non-public field
                    java.lang.reflect.Field gField = settingsClass.getDeclaredField("graffiti");
                    gField.setAccessible(true);
                    gField.setBoolean(settingsObj, graffiti);
                } catch (Exception ignored) {}
                try { settingsClass.getField("zoom").setDouble(settingsObj, zoom); } catch (Exception ignored) {}
                try { settingsClass.getField("zoom").setFloat(settingsObj, zoom); } catch (Exception ignored) {}
                try { settingsClass.getField("offsetX").setDouble(settingsObj, offsetX); } catch (Exception ignored) {}
                try { settingsClass.getField("offsetY").setDouble(settingsObj, offsetY); } catch (Exception ignored) {}

                Method pixelateMethod = null;
                try {
                    Class<?> imgManipClass = Class.forName("immersive_paintings.util.ImageManipulations");
                    pixelateMethod = imgManipClass.getMethod("pixelateImage", byteImageClass, settingsClass);
                } catch (Exception e) {
                    Class<?> screenClass = Class.forName("immersive_paintings.client.gui.ImmersivePaintingScreen");
                    pixelateMethod = screenClass.getMethod("pixelateImage", byteImageClass, settingsClass);
                }

                // Same static-call requirement as in getPreview, with the same two classes tried.
                Object pixelatedByteImage = pixelateMethod.invoke(null, byteImageObj, settingsObj);

                // The encoded bytes of the pixelated image are what gets uploaded, not the
                // original PNG.
                byte[] encodedBytes = (byte[]) byteImageClass.getMethod("encode").invoke(pixelatedByteImage);

                Class<?> lazyNetClass = Class.forName("immersive_paintings.network.LazyNetworkManager");
                Method sendMethod = lazyNetClass.getMethod("sendToServer", Class.forName("immersive_paintings.cobalt.network.Message"));

                // Example: 70000 encoded bytes give ceil(70000 / 30000) = 3 chunks of 30000, 30000
                // and 10000 bytes; an empty array gives 0 chunks and no upload messages.
                int chunkSize = 30000;
                int totalChunks = (int) Math.ceil((double) encodedBytes.length / chunkSize);
                Class<?> uploadPayloadClass = Class.forName("immersive_paintings.network.c2s.UploadPaintingRequest");
                java.lang.reflect.Constructor<?> uploadConstructor = uploadPayloadClass.getConstructor(byte[].class, int.class, int.class);

                for (int i = 0; i < totalChunks; i++) {
                    int start = i * chunkSize;
                    // Only the last chunk can be shorter than chunkSize.
                    int length = Math.min(encodedBytes.length - start, chunkSize);
                    byte[] chunk = new byte[length];
                    System.arraycopy(encodedBytes, start, chunk, 0, length);
                    // Each chunk carries its index and the total count, sent in ascending order.
                    Object payloadChunk = uploadConstructor.newInstance(chunk, i, totalChunks);
                    sendMethod.invoke(null, payloadChunk);
                }

                // Painting constructors are tried from seven down to five parameters; only the
                // last one's NoSuchMethodException escapes to the outer catch.
                Class<?> paintingClass = Class.forName("immersive_paintings.resources.Painting");
                Object paintingObj;
                try {
                    // Constructor with graffiti flag
                    java.lang.reflect.Constructor<?> constr = paintingClass.getConstructor(byteImageClass, int.class, int.class, int.class, boolean.class, boolean.class, boolean.class);
                    paintingObj = constr.newInstance(pixelatedByteImage, width, height, resolution, hidden, pixelart, graffiti);
                } catch (NoSuchMethodException e1) {
                    try {
                        // Constructor with pixel art flag
                        java.lang.reflect.Constructor<?> constr = paintingClass.getConstructor(byteImageClass, int.class, int.class, int.class, boolean.class, boolean.class);
                        paintingObj = constr.newInstance(pixelatedByteImage, width, height, resolution, hidden, pixelart);
                    } catch (NoSuchMethodException e2) {
                        // Constructor with hidden flag only
                        java.lang.reflect.Constructor<?> constr = paintingClass.getConstructor(byteImageClass, int.class, int.class, int.class, boolean.class);
                        paintingObj = constr.newInstance(pixelatedByteImage, width, height, resolution, hidden);
                    }
                }
                // The flag is written again afterwards because the shorter constructors take no
                // graffiti argument.
                try { paintingClass.getField("graffiti").setBoolean(paintingObj, graffiti); } catch (Exception ignored) {}
                try {
                    java.lang.reflect.Field gField = paintingClass.getDeclaredField("graffiti");
                    gField.setAccessible(true);
                    gField.setBoolean(paintingObj, graffiti);
                } catch (Exception ignored) {}

                // The register request goes out through the same send method only after every
                // chunk has been sent.
                Class<?> registerPayloadClass = Class.forName("immersive_paintings.network.c2s.RegisterPaintingRequest");
                java.lang.reflect.Constructor<?> registerConstructor = registerPayloadClass.getConstructor(String.class, paintingClass);
                Object registerPayload = registerConstructor.newInstance(title, paintingObj);
                sendMethod.invoke(null, registerPayload);

                // The toast names the tab matching the graffiti flag and appears only if every
                // step above succeeded.
                if (graffiti) {
                    ChimageToast.add("Immersive Paintings", "Saved to 'Yours' tab for graffitis");
                } else {
                    ChimageToast.add("Immersive Paintings", "Saved to 'Yours' tab for paintings");
                }

            } catch (Exception e) {
                // On failure nothing is shown to the player, and chunks sent before the error are
                // not withdrawn.
                e.printStackTrace();
            }
        }).start();
    }
}
