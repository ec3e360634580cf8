/*
 * Holds client preferences as public static fields that other code reads directly, and mirrors
 * them in chimage-client.json inside the platform config folder. load parses the file into a
 * ClientConfigData object, copies each of its fields into the statics, and then always calls save,
 * so the file is rewritten in full every time. A key missing from an older file takes the
 * ClientConfigData default and is written back out. Each setting appears in four places: static
 * field, load copy, save copy and data field. A setting missing from any of them is not read or
 * not kept.
 */
package krw.mods.chimage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ClientConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(Platform.getConfigFolder().toFile(), "chimage-client.json");

    /**
     * These initial values apply until load runs. After that, a missing file keeps them, while a
     * missing key takes the ClientConfigData default, so the two sets of defaults must agree or
     * results will differ by case.
     */
    public static boolean autoDownload = true;
    public static boolean viewBoundingBoxes = false;
    public static boolean verbose = false;
    public static boolean draggablePreview = true;
    public static boolean negativeEraserPreview = true;
    public static boolean clearAttachmentOnClose = false;
    public static boolean hideImages = false;
    public static boolean renderImagesInline = false;
    public static int spoilerBlurIntensity = 100;
    public static float spoilerWhitening = 0.1f;
    public static boolean unblurOnHover = true;
    public static boolean spoilerUseMosaic = false;
    public static boolean autoplayGifs = true;
    public static boolean playGifsOnHover = true;
    public static boolean disableTooltipBackground = false;
    public static boolean fullscreenDrawBackground = true;
    public static boolean rememberPreviewPosition = false;
    public static int previewOffsetX = 0;
    public static int previewOffsetY = 0;
    public static boolean autoResizeOptimal = false;
    public static int optimalPixelSize = 500000;
    public static boolean showNonInlineArrow = false;
    public static boolean alwaysShowPreview = false;
    public static boolean compressOnReceive = false;
    public static int compressOnReceiveMaxPixels = 500000;
    public static boolean showRemixButton = true;
    public static int chatHeadsOffset = 10;

    /**
     * With no file, the fields keep their current values and save creates the file. With an
     * unreadable or malformed file, the exception is printed, the fields stay as they were, and
     * save then overwrites the file with those values.
     */
    public static void load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                // Gson builds the object with ClientConfigData's no-argument constructor and fills
                // only the keys present in the JSON, so absent keys keep the field initializers.
                // For example, a file holding only {"verbose":true} still yields autoDownload true
                // and chatHeadsOffset 10.
                ClientConfigData data = GSON.fromJson(reader, ClientConfigData.class);
                // Gson returns null for an empty file, and this guard then leaves every field
                // unchanged.
                if (data != null) {
                    autoDownload = data.autoDownload;
                    verbose = data.verbose;
                    draggablePreview = data.draggablePreview;
                    negativeEraserPreview = data.negativeEraserPreview;
                    clearAttachmentOnClose = data.clearAttachmentOnClose;
                    hideImages = data.hideImages;
                    renderImagesInline = data.renderImagesInline;
                    spoilerBlurIntensity = data.spoilerBlurIntensity;
                    spoilerWhitening = data.spoilerWhitening;
                    unblurOnHover = data.unblurOnHover;
                    spoilerUseMosaic = data.spoilerUseMosaic;
                    autoplayGifs = data.autoplayGifs;
                    playGifsOnHover = data.playGifsOnHover;
                    disableTooltipBackground = data.disableTooltipBackground;
                    fullscreenDrawBackground = data.fullscreenDrawBackground;
                    viewBoundingBoxes = data.viewBoundingBoxes;
                    rememberPreviewPosition = data.rememberPreviewPosition;
                    previewOffsetX = data.previewOffsetX;
                    previewOffsetY = data.previewOffsetY;
                    autoResizeOptimal = data.autoResizeOptimal;
                    optimalPixelSize = data.optimalPixelSize;
                    showNonInlineArrow = data.showNonInlineArrow;
                    alwaysShowPreview = data.alwaysShowPreview;
                    compressOnReceive = data.compressOnReceive;
                    compressOnReceiveMaxPixels = data.compressOnReceiveMaxPixels;
                    showRemixButton = data.showRemixButton;
                    chatHeadsOffset = data.chatHeadsOffset;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs in every branch, so after load returns, the file on disk matches the current static
        // values.
        save();
    }

    /**
     * Takes a fresh snapshot of every static field and writes the whole file, replacing the
     * previous contents.
     */
    public static void save() {
        try {
            // The result of mkdirs is not checked. If the folder still cannot be created, the
            // FileWriter below throws an IOException, which is caught and printed.
            if (!CONFIG_FILE.getParentFile().exists()) {
                CONFIG_FILE.getParentFile().mkdirs();
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                ClientConfigData data = new ClientConfigData();
                data.autoDownload = autoDownload;
                data.verbose = verbose;
                data.draggablePreview = draggablePreview;
                data.negativeEraserPreview = negativeEraserPreview;
                data.clearAttachmentOnClose = clearAttachmentOnClose;
                data.hideImages = hideImages;
                data.renderImagesInline = renderImagesInline;
                data.spoilerBlurIntensity = spoilerBlurIntensity;
                data.spoilerWhitening = spoilerWhitening;
                data.unblurOnHover = unblurOnHover;
                data.spoilerUseMosaic = spoilerUseMosaic;
                data.autoplayGifs = autoplayGifs;
                data.playGifsOnHover = playGifsOnHover;
                data.disableTooltipBackground = disableTooltipBackground;
                data.fullscreenDrawBackground = fullscreenDrawBackground;
                data.viewBoundingBoxes = viewBoundingBoxes;
                data.rememberPreviewPosition = rememberPreviewPosition;
                data.previewOffsetX = previewOffsetX;
                data.previewOffsetY = previewOffsetY;
                data.autoResizeOptimal = autoResizeOptimal;
                data.optimalPixelSize = optimalPixelSize;
                data.showNonInlineArrow = showNonInlineArrow;
                data.alwaysShowPreview = alwaysShowPreview;
                data.compressOnReceive = compressOnReceive;
                data.compressOnReceiveMaxPixels = compressOnReceiveMaxPixels;
                data.showRemixButton = showRemixButton;
                data.chatHeadsOffset = chatHeadsOffset;
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialized form of the settings. Field names are the JSON keys, so renaming one makes an
     * existing file's old key be ignored and the default used.
     */
    private static class ClientConfigData {
        boolean autoDownload = true;
        boolean verbose = false;
        boolean draggablePreview = true;
        boolean negativeEraserPreview = true;
        boolean clearAttachmentOnClose = false;
        boolean hideImages = false;
        boolean renderImagesInline = false;
        int spoilerBlurIntensity = 100;
        float spoilerWhitening = 0.1f;
        boolean unblurOnHover = true;
        boolean spoilerUseMosaic = false;
        boolean autoplayGifs = true;
        boolean playGifsOnHover = true;
        boolean disableTooltipBackground = false;
        boolean fullscreenDrawBackground = true;
        boolean viewBoundingBoxes = false;
        boolean rememberPreviewPosition = false;
        int previewOffsetX = 0;
        int previewOffsetY = 0;
        boolean autoResizeOptimal = false;
        int optimalPixelSize = 500000;
        boolean showNonInlineArrow = false;
        boolean alwaysShowPreview = false;
        boolean compressOnReceive = false;
        int compressOnReceiveMaxPixels = 500000;
        boolean showRemixButton = true;
        int chatHeadsOffset = 10;
    }
}
