// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.resources;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** An RGBA image kept as bytes: four bytes (r, g, b, a) per pixel, row by row. */
public class ByteImage {
    private final int width;
    private final int height;
    private final byte[] bytes;

    public ByteImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.bytes = new byte[width * height * 4];
    }

    public static ByteImage read(byte[] data) throws IOException {
        return read(new ByteArrayInputStream(data));
    }

    public static ByteImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not a readable image");
        return fromBufferedImage(image);
    }

    public static ByteImage fromBufferedImage(BufferedImage image) {
        ByteImage out = new ByteImage(image.getWidth(), image.getHeight());
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                out.setARGB(x, y, image.getRGB(x, y));
            }
        }
        return out;
    }

    /** The image as PNG bytes. */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(toBufferedImage(), "png", out);
        return out.toByteArray();
    }

    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, getARGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getARGB(int x, int y) {
        int i = (y * width + x) * 4;
        return (bytes[i + 3] & 0xFF) << 24 | (bytes[i] & 0xFF) << 16 | (bytes[i + 1] & 0xFF) << 8 | (bytes[i + 2] & 0xFF);
    }

    public void setARGB(int x, int y, int argb) {
        int i = (y * width + x) * 4;
        bytes[i] = (byte) (argb >> 16);
        bytes[i + 1] = (byte) (argb >> 8);
        bytes[i + 2] = (byte) argb;
        bytes[i + 3] = (byte) (argb >>> 24);
    }
}
