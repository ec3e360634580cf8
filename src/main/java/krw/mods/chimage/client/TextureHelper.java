/*
 * Turns images into GPU textures for GUI drawing and builds their spoiler variants. A
 * BufferedImage is encoded to PNG, read back as a NativeImage, wrapped in a DynamicTexture and
 * passed to m_118495_ under a generated location. Two static maps remember the plain and the
 * blurred result for each image instance, and one shared counter names both.
 * createBlurredNativeImage and downscaleNativeImage work on packed pixels with red in the low byte
 * and alpha in the high byte. beginLoadingGif decodes a GIF on the calling thread and composites
 * each frame onto one canvas, then queues each frame's texture work onto the Minecraft main
 * thread, which also hands the AnimatedChimageTexture to the callback.
 */
package krw.mods.chimage.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.texture.AnimatedChimageTexture;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TextureHelper {
    
    /**
     * Turns on the default blend function, then passes every argument unchanged to m_280411_, so
     * translucent pixels in the texture mix with what is already drawn.
     */
    public static void blitWithBlend(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset, int drawTexW, int drawTexH, int texWidth, int texHeight) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        guiGraphics.m_280411_(texture, x, y, width, height, uOffset, vOffset, drawTexW, drawTexH, texWidth, texHeight);
    }

    /**
     * Draws a region at its own size: width and height serve both as the on-screen size and as the
     * source size, and u and v become the float offsets. For example, u=16, v=0 and
     * width=height=16 copy the 16x16 cell to the right of the origin.
     */
    public static void blitWithBlend(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int u, int v, int width, int height, int texWidth, int texHeight) {
        blitWithBlend(guiGraphics, texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    /**
     * Maps each source image instance to its uploaded location. BufferedImage does not override
     * equals, so two images with identical pixels still get separate entries.
     */
    private static final Map<BufferedImage, ResourceLocation> textureCache = new HashMap<>();
    /**
     * Uses the same keys as textureCache but holds the spoiler variant. The blur settings are not
     * part of the key, so a later call with another intensity or whitening returns the first
     * result until invalidate or clearCache removes it.
     */
    private static final Map<BufferedImage, ResourceLocation> blurredTextureCache = new HashMap<>();
    /**
     * Shared by both caches so each generated location is unique, for example dynamic/0 and then
     * dynamic_blur/1. clearCache never resets it.
     */
    private static int textureCounter = 0;

    /**
     * Creates a Minecraft ResourceLocation for the given BufferedImage.
     * Caches the result so the same BufferedImage instance only gets uploaded to the GPU once.
     */
    public static ResourceLocation getOrCreateTexture(BufferedImage image) {
        if (image == null) return null;
        if (textureCache.containsKey(image)) {
            return textureCache.get(image);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image reaches NativeImage by way of PNG bytes read back by m_85058_, so no
            // manual channel swapping is needed here, unlike in beginLoadingGif.
            ImageIO.write(image, "png", baos);
            byte[] bytes = baos.toByteArray();
            NativeImage nativeImage = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
            DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
            
            ResourceLocation location = ResourceHelper.create("chimage", "dynamic/" + (textureCounter++));
            Minecraft.m_91087_().m_91097_().m_118495_(location, dynamicTexture);
            
            textureCache.put(image, location);
            return location;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ResourceLocation getOrCreateBlurredTexture(BufferedImage image, int intensity, float whitening) {
        if (image == null) return null;
        if (blurredTextureCache.containsKey(image)) {
            return blurredTextureCache.get(image);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            byte[] bytes = baos.toByteArray();
            NativeImage nativeImage = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
            NativeImage blurred = createBlurredNativeImage(nativeImage, intensity, whitening);
            // createBlurredNativeImage returns its input when there is nothing to do. Only when it
            // built a new image is the decoded one closed, because the returned image is the one
            // the DynamicTexture takes.
            if (blurred != nativeImage) nativeImage.close();
            DynamicTexture dynamicTexture = new DynamicTexture(blurred);

            ResourceLocation location = ResourceHelper.create("chimage", "dynamic_blur/" + (textureCounter++));
            Minecraft.m_91087_().m_91097_().m_118495_(location, dynamicTexture);

            blurredTextureCache.put(image, location);
            return location;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes every cached location to m_118513_ before emptying both maps. Images requested
     * afterwards are uploaded again under new counter values.
     */
    public static void clearCache() {
        textureCache.values().forEach(Minecraft.m_91087_().m_91097_()::m_118513_);
        blurredTextureCache.values().forEach(Minecraft.m_91087_().m_91097_()::m_118513_);
        textureCache.clear();
        blurredTextureCache.clear();
    }
    
    /**
     * Drops one image from both caches and passes any locations found to m_118513_, so the next
     * request for that instance rebuilds both textures. Images that were never cached are ignored.
     */
    public static void invalidate(BufferedImage image) {
        if (image == null) return;
        ResourceLocation texture = textureCache.remove(image);
        ResourceLocation blurred = blurredTextureCache.remove(image);
        if (texture != null) Minecraft.m_91087_().m_91097_().m_118513_(texture);
        if (blurred != null) Minecraft.m_91087_().m_91097_().m_118513_(blurred);
    }

    /**
     * Builds the spoiler version of src as a new image of the same size and format. It returns src
     * itself when intensity is at most 1 and whitening is not positive, and callers compare the
     * result with their input by identity to learn whether a second image exists.
     * ClientConfig.spoilerUseMosaic chooses between blocky averaging, with intensity as the block
     * size, and StackBlur.process, with intensity as the radius.
     */
    public static NativeImage createBlurredNativeImage(NativeImage src, int intensity, float whitening) {
        if (src == null) return null;
        if (intensity <= 1 && whitening <= 0.0f) return src;

        int width = src.m_84982_();
        int height = src.m_85084_();
        boolean useMosaic = ClientConfig.spoilerUseMosaic;
        NativeImage blurred = new NativeImage(src.m_85102_(), width, height, false);

        if (useMosaic) {
            // Mosaic style: downscale to a tiny grid and repeat the colour per block
            int downscale = Math.max(1, intensity);
            int tinyWidth = Math.max(1, width / downscale);
            int tinyHeight = Math.max(1, height / downscale);

            int[] tinyPixels = new int[tinyWidth * tinyHeight];
            // Downscale: average all pixels within each block
            for (int ty = 0; ty < tinyHeight; ty++) {
                for (int tx = 0; tx < tinyWidth; tx++) {
                    int srcX = tx * downscale;
                    int srcY = ty * downscale;
                    long r = 0, g = 0, b = 0, a = 0;
                    int count = 0;
                    // Both bounds checks keep blocks at the right or bottom edge inside the image,
                    // so such a block averages fewer pixels and count varies from block to block.
                    for (int dy = 0; dy < downscale && srcY + dy < height; dy++) {
                        for (int dx = 0; dx < downscale && srcX + dx < width; dx++) {
                            int pixel = src.m_84985_(srcX + dx, srcY + dy);
                            // Red is read from the low byte, then green, blue and alpha, and the
                            // channel sums are kept in longs.
                            r += pixel & 0xff;
                            g += (pixel >> 8) & 0xff;
                            b += (pixel >> 16) & 0xff;
                            a += (pixel >> 24) & 0xff;
                            count++;
                        }
                    }
                    if (count > 0) {
                        r /= count; g /= count; b /= count; a /= count;
                    }
                    // ABGR / RGBA logic expects abgr format: A B G R
                    tinyPixels[ty * tinyWidth + tx] = (int)((a << 24) | (b << 16) | (g << 8) | r);
                }
            }

            // Upscale with nearest-neighbour: map each destination pixel back to its block
            for (int y = 0; y < height; y++) {
                // Integer scaling maps each output row to a grid row. For example, y=5 in an
                // 8-pixel-high image with 2 grid rows gives 5*2/8=1, and the min guards the last
                // index.
                int ty = Math.min(y * tinyHeight / height, tinyHeight - 1);
                for (int x = 0; x < width; x++) {
                    int tx = Math.min(x * tinyWidth / width, tinyWidth - 1);
                    
                    int pNearest = tinyPixels[ty * tinyWidth + tx];
                    long r = (pNearest & 0xff);
                    long g = ((pNearest >> 8) & 0xff);
                    long b = ((pNearest >> 16) & 0xff);
                    long a = ((pNearest >> 24) & 0xff);

                    // Blend with white based on whitening
                    r = r + (long)((255L - r) * whitening);
                    g = g + (long)((255L - g) * whitening);
                    b = b + (long)((255L - b) * whitening);

                    // Return to R, G, B, A format natively stored by NativeImage in Blaze3D
                    blurred.m_84988_(x, y, (int)((a << 24) | (b << 16) | (g << 8) | r));
                }
            }
        } else {
            // Blur style: use pure Stack Blur on the native pixels
            int radius = Math.max(0, Math.min(180, intensity));
            // Pixels are copied row-major at index y*width+x, and the width and height given to
            // StackBlur.process describe that layout.
            int[] pixels = new int[width * height];
            
            // Extract pixels
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = src.m_84985_(x, y);
                }
            }
            
            pixels = StackBlur.process(pixels, width, height, radius);

            // Apply whitening to the blurred array and set into NativeImage
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    long r = (p & 0xff);
                    long g = ((p >> 8) & 0xff);
                    long b = ((p >> 16) & 0xff);
                    long a = ((p >> 24) & 0xff);

                    // Blend with white based on whitening
                    r = r + (long)((255L - r) * whitening);
                    g = g + (long)((255L - g) * whitening);
                    b = b + (long)((255L - b) * whitening);

                    // Uses the same whitening rule as the mosaic branch and packs the result again
                    // with red in the low byte.
                    blurred.m_84988_(x, y, (int)((a << 24) | (b << 16) | (g << 8) | r));
                }
            }
        }
        return blurred;
    }

    /**
     * Returns src when it already has at most maxPixels pixels. Otherwise it builds a new image
     * with both sides scaled by one factor so the area fits, averaging each box of source pixels.
     * src is left open, and the GIF path closes it once a new image comes back.
     */
    public static NativeImage downscaleNativeImage(NativeImage src, int maxPixels) {
        if (src == null) return null;
        int width = src.m_84982_();
        int height = src.m_85084_();
        // The product is computed as a long so that very large images cannot overflow int.
        if ((long) width * height <= maxPixels) return src;

        // For example, 2000x1000 with maxPixels 500000 gives scale sqrt(0.25)=0.5, so the result
        // is 1000x500 and step is 2.
        double scale = Math.sqrt((double) maxPixels / ((long) width * height));
        int newW = Math.max(1, (int) (width * scale));
        int newH = Math.max(1, (int) (height * scale));

        NativeImage resized = new NativeImage(src.m_85102_(), newW, newH, false);
        
        // Box filter averaging
        double step = 1.0 / scale;
        
        // Each output pixel covers source columns from x*step up to (x+1)*step; with step 2, x=3
        // reads columns 6 and 7. The max keeps every box at least one pixel wide, and the min
        // keeps it inside the image.
        for (int y = 0; y < newH; y++) {
            for (int x = 0; x < newW; x++) {
                int startX = (int) (x * step);
                int endX = Math.min(width, Math.max(startX + 1, (int) ((x + 1) * step)));
                int startY = (int) (y * step);
                int endY = Math.min(height, Math.max(startY + 1, (int) ((y + 1) * step)));

                long r = 0, g = 0, b = 0, a = 0;
                int count = 0;
                for (int sy = startY; sy < endY; sy++) {
                    for (int sx = startX; sx < endX; sx++) {
                        int pixel = src.m_84985_(sx, sy);
                        r += pixel & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += (pixel >> 16) & 0xff;
                        a += (pixel >> 24) & 0xff;
                        count++;
                    }
                }
                
                if (count > 0) {
                    // The averaged channels are packed back in the same low-red order they were
                    // read in.
                    int finalRGBA = ((int) (r / count) & 0xff) 
                                  | (((int) (g / count) & 0xff) << 8) 
                                  | (((int) (b / count) & 0xff) << 16) 
                                  | (((int) (a / count) & 0xff) << 24);
                    resized.m_84988_(x, y, finalRGBA);
                }
            }
        }
        return resized;
    }

    /**
     * Loads a GIF frame by frame and populates an AnimatedChimageTexture.
     */
    public static void beginLoadingGif(File file, UUID imageId, Consumer<AnimatedChimageTexture> onInit) {
        // Runs synchronously on the calling thread, decoding every frame before returning. Each
        // frame is composited onto the canvas, downscaled if configured and blurred for the
        // spoiler, and its texture creation is queued onto the Minecraft main thread. An error
        // prints its trace and ends decoding, but frames already queued are still added.
        long startTime = System.currentTimeMillis();
        try (FileInputStream fis = new FileInputStream(file);
                ImageInputStream iis = ImageIO.createImageInputStream(fis)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            // With no registered GIF reader, the method returns quietly and onInit is never
            // called.
            if (!readers.hasNext()) return;
            
            ImageReader reader = readers.next();
            reader.setInput(iis);

            // The spoiler settings are read once, so every frame of one GIF uses the same values.
            int intensity = ClientConfig.spoilerBlurIntensity;
            float whitening = ClientConfig.spoilerWhitening;

            int masterWidth = 0;
            int masterHeight = 0;
            BufferedImage master = null;
            Graphics2D masterGraphics = null;

            AnimatedChimageTexture animTexture = new AnimatedChimageTexture(imageId);
            
            int i = 0;
            // Frames are read by index until the reader signals the end by throwing
            // IndexOutOfBoundsException.
            while (true) {
                BufferedImage frameImg;
                try {
                    frameImg = reader.read(i);
                } catch (IndexOutOfBoundsException e) {
                    break; // End of frames
                }

                // Parse metadata for frame
                int delayMs = 100;
                int x = 0, y = 0;
                String disposalMethod = "none";
                
                // Reads the frame offset, delay and disposal method from the native GIF metadata
                // tree. Any value that is missing or cannot be parsed keeps the default set above.
                try {
                    IIOMetadata meta = reader.getImageMetadata(i);
                    String metaFormatName = meta.getNativeMetadataFormatName();
                    Node root = meta.getAsTree(metaFormatName);
                    
                    for (int j = 0; j < root.getChildNodes().getLength(); j++) {
                        Node child = root.getChildNodes().item(j);
                        if (child.getNodeName().equalsIgnoreCase("ImageDescriptor")) {
                            Element elem = (Element) child;
                            try { x = Integer.parseInt(elem.getAttribute("imageLeftPosition")); } catch(Exception ignored){}
                            try { y = Integer.parseInt(elem.getAttribute("imageTopPosition")); } catch(Exception ignored){}
                        } else if (child.getNodeName().equalsIgnoreCase("GraphicControlExtension")) {
                            Element elem = (Element) child;
                            // GIF delays are stored in hundredths of a second, so a delayTime of 5
                            // becomes 50 ms.
                            try { delayMs = Integer.parseInt(elem.getAttribute("delayTime")) * 10; } catch(Exception ignored){}
                            disposalMethod = elem.getAttribute("disposalMethod");
                        }
                    }
                } catch (Exception ignored) {
                    // fallback to defaults
                }
                
                // A delay of zero is treated as 100 ms, the same value used when no control
                // extension is found.
                if (delayMs == 0) delayMs = 100; // Default GIF delay fallback

                final int finalDelayMs = delayMs;

                // Initialize the master canvas once we know the correct screen dimensions
                if (i == 0) {
                    // The canvas takes the width and height the reader reports for image 0 and
                    // keeps that size for every frame; each frame is then drawn at its own offset.
                    masterWidth = reader.getWidth(0);
                    masterHeight = reader.getHeight(0);
                    master = new BufferedImage(masterWidth, masterHeight, BufferedImage.TYPE_INT_ARGB);
                    masterGraphics = master.createGraphics();
                    // The transparent background makes clearRect below reset areas to fully
                    // transparent pixels.
                    masterGraphics.setBackground(new Color(0, 0, 0, 0));
                }

                // Handle "restoreToPrevious" disposal by saving the master canvas state
                BufferedImage previousMaster = null;
                // The snapshot is taken before this frame is drawn, so the canvas can be put back
                // after the frame has been captured.
                if ("restoreToPrevious".equals(disposalMethod)) {
                    previousMaster = new BufferedImage(masterWidth, masterHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = previousMaster.createGraphics();
                    g.drawImage(master, 0, 0, null);
                    g.dispose();
                }

                // Composite the frame onto the canvas
                masterGraphics.drawImage(frameImg, x, y, null);

                // Java BufferedImage TYPE_INT_ARGB is ARGB (0xAARRGGBB). 
                // Minecraft's NativeImage ABGR in memory is mapped as: 0xAABBGGRR.
                // Manual bitwise swapping is required.
                int[] pixels = master.getRGB(0, 0, masterWidth, masterHeight, null, 0, masterWidth);
                // Converts the canvas from 0xAARRGGBB to the low-red layout by swapping red and
                // blue. For example, 0x80FF0000, half-transparent red, becomes 0x800000FF.
                NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, masterWidth, masterHeight, false);
                for (int py = 0; py < masterHeight; py++) {
                    for (int px = 0; px < masterWidth; px++) {
                        int argb = pixels[py * masterWidth + px];
                        int a = (argb >> 24) & 0xFF;
                        int r = (argb >> 16) & 0xFF;
                        int g = (argb >> 8) & 0xFF;
                        int b = argb & 0xFF;
                        // Native memory uses RGBA as ABGR format directly
                        int abgr = (a << 24) | (b << 16) | (g << 8) | r; 
                        nativeImage.m_84988_(px, py, abgr);
                    }
                }

                    // Every frame is downscaled the same way because all frames share the canvas
                    // size. Only frame 0 marks the image as compressed and stores the canvas size
                    // as its original dimensions.
                    if (ClientConfig.compressOnReceive && (long) masterWidth * masterHeight > ClientConfig.compressOnReceiveMaxPixels) {
                        NativeImage downscaled = downscaleNativeImage(nativeImage, ClientConfig.compressOnReceiveMaxPixels);
                        if (downscaled != nativeImage && downscaled != null) {
                            nativeImage.close();
                            nativeImage = downscaled;
                            // Mark as downscaled and store the original dimensions
                            if (i == 0) {
                                ClientImageReceiver.wasCompressedOnReceive.add(imageId);
                                ClientImageReceiver.originalDimensions.put(imageId, new int[]{masterWidth, masterHeight});
                            }
                        }
                    }

                    // Store actual texture dimensions on the first frame
                    if (i == 0) {
                        // TextureDimensions keeps frame 0's final size, after any downscale.
                        TextureDimensions.put(imageId, nativeImage.m_84982_(), nativeImage.m_85084_());
                    }

                    final NativeImage finalNativeImage = nativeImage;
                final int finalI = i;

                // Always upload the frame on the Minecraft main thread
                NativeImage spoilerImage = createBlurredNativeImage(finalNativeImage, intensity, whitening);
                // The spoiler image is built beforehand on the decoding thread. The lambda only
                // creates DynamicTextures and passes them to m_118495_, named from the image id
                // and the frame index. If no separate spoiler image was made, the spoiler location
                // is the plain frame's location.
                Minecraft.m_91087_().execute(() -> {
                    DynamicTexture dynamicTexture = new DynamicTexture(finalNativeImage);
                    ResourceLocation l = ResourceHelper.create("chimage", "chat_image_" + imageId.toString() + "_frame_" + finalI);
                    Minecraft.m_91087_().m_91097_().m_118495_(l, dynamicTexture);
                    
                    ResourceLocation sl = l;
                    if (spoilerImage != finalNativeImage && spoilerImage != null) {
                        DynamicTexture sd = new DynamicTexture(spoilerImage);
                        sl = ResourceHelper.create("chimage", "chat_image_spoiler_" + imageId.toString() + "_frame_" + finalI);
                        Minecraft.m_91087_().m_91097_().m_118495_(sl, sd);
                    }
                    
                    animTexture.addFrame(l, sl, finalDelayMs);
                    
                    // After its first frame is available, the texture can be rendered
                    if (finalI == 0) {
                        // onInit runs once, on the main thread, right after frame 0 is added, so
                        // the texture can be shown while later frames are still decoding.
                        onInit.accept(animTexture);
                    }
                    // The time elapsed since the method began is overwritten after each frame and
                    // once more at the end.
                    ClientImageReceiver.renderTimes.put(imageId, System.currentTimeMillis() - startTime);
                });

                // Apply the disposal method before the next frame is drawn onto the master
                if ("restoreToBackgroundColor".equals(disposalMethod)) {
                    // Clears only the rectangle the frame covered, back to the transparent
                    // background, before the next frame is composited. Any other disposal value
                    // leaves the canvas as it is.
                    masterGraphics.clearRect(x, y, frameImg.getWidth(), frameImg.getHeight());
                } else if ("restoreToPrevious".equals(disposalMethod) && previousMaster != null) {
                    // Src replaces pixels, including transparent ones, so the snapshot fully
                    // overwrites the canvas. SrcOver is then restored so later frames blend
                    // normally.
                    masterGraphics.setComposite(AlphaComposite.Src);
                    masterGraphics.drawImage(previousMaster, 0, 0, null);
                    masterGraphics.setComposite(AlphaComposite.SrcOver);
                }

                i++;
            }
            
            // masterGraphics is still null here only if no frame was read.
            if (masterGraphics != null) {
                masterGraphics.dispose();
            }
            reader.dispose();

            // Mark animation fully decoded
            Minecraft.m_91087_().execute(() -> {
                // Marks the animation as fully decoded and records the total time, again on the
                // main thread.
                animTexture.setFullyDecoded();
                ClientImageReceiver.renderTimes.put(imageId, System.currentTimeMillis() - startTime);
            });
            
        } catch (Exception e) {
            // Failures while opening the file or reading a frame are printed and stop decoding.
            // onInit is never called if frame 0 was not queued.
            e.printStackTrace();
        }
    }

    /**
     * Created lazily by getWhiteTexture and kept afterwards; clearCache and invalidate do not
     * touch it.
     */
    private static ResourceLocation whiteTextureLocation = null;

    /**
     * Returns a 1x1 white texture.
     */
    public static ResourceLocation getWhiteTexture() {
        // If creation throws, the field stays null and the next call tries again. Setting every
        // channel to 0xFF makes the pixel opaque white in any channel order.
        if (whiteTextureLocation == null) {
            try {
                NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
                nativeImage.m_84988_(0, 0, 0xFFFFFFFF);
                DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
                whiteTextureLocation = ResourceHelper.create("chimage", "dynamic/white_pixel");
                Minecraft.m_91087_().m_91097_().m_118495_(whiteTextureLocation, dynamicTexture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return whiteTextureLocation;
    }
}
