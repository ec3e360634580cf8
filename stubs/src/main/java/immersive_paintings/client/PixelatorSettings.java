// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.client;

/**
 * Settings of ImageManipulations.pixelateImage. width and height are the painting's size in
 * blocks, resolution the pixels per block, colors the palette size (0 or less keeps every
 * colour), dither the Floyd–Steinberg strength from 0 to 1, zoom the crop magnification (1 fits
 * the painting's shape into the image), offsetX/offsetY move the crop's centre by that fraction of
 * the image's width/height, pixelArt samples the nearest pixel instead of averaging.
 */
public class PixelatorSettings {
    public double dither;
    public int colors;
    public int resolution;
    public int width;
    public int height;
    public double offsetX;
    public double offsetY;
    public double zoom;
    public boolean pixelArt;
    public boolean graffiti;

    public PixelatorSettings(double dither, int colors, int resolution, int width, int height, double offsetX, double offsetY, double zoom, boolean pixelArt) {
        this.dither = dither;
        this.colors = colors;
        this.resolution = resolution;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;
        this.pixelArt = pixelArt;
    }
}
