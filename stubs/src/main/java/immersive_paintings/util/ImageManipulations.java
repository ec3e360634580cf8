// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.util;

import immersive_paintings.client.PixelatorSettings;
import immersive_paintings.resources.ByteImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImageManipulations {
    /**
     * Crops the image to the painting's shape (zoom and offsets as in PixelatorSettings), scales it
     * to (width * resolution) x (height * resolution), then reduces it to at most settings.colors
     * colours with a median-cut palette and Floyd–Steinberg dithering of strength settings.dither.
     * Alpha is kept as sampled; only the colour of pixels that are not fully transparent counts.
     */
    public static ByteImage pixelateImage(ByteImage image, PixelatorSettings settings) {
        int outW = Math.max(1, Math.max(1, settings.width) * Math.max(1, settings.resolution));
        int outH = Math.max(1, Math.max(1, settings.height) * Math.max(1, settings.resolution));
        ByteImage scaled = scale(image, outW, outH, settings);
        if (settings.colors > 0) {
            quantize(scaled, settings.colors, Math.max(0, Math.min(1, settings.dither)));
        }
        return scaled;
    }

    private static ByteImage scale(ByteImage src, int outW, int outH, PixelatorSettings s) {
        int w = src.getWidth();
        int h = src.getHeight();
        double aspect = (double) outW / outH;
        double cropW = w;
        double cropH = h;
        if ((double) w / h > aspect) cropW = h * aspect;
        else cropH = w / aspect;
        double zoom = s.zoom > 0 ? s.zoom : 1;
        cropW /= zoom;
        cropH /= zoom;
        double x0 = w / 2.0 + s.offsetX * w - cropW / 2;
        double y0 = h / 2.0 + s.offsetY * h - cropH / 2;
        double cellW = cropW / outW;
        double cellH = cropH / outH;
        // Pixel art takes the nearest pixel; otherwise each cell averages a grid of samples.
        int nx = s.pixelArt ? 1 : Math.max(1, Math.min(8, (int) Math.ceil(cellW)));
        int ny = s.pixelArt ? 1 : Math.max(1, Math.min(8, (int) Math.ceil(cellH)));

        ByteImage out = new ByteImage(outW, outH);
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                double a = 0, r = 0, g = 0, b = 0;
                for (int j = 0; j < ny; j++) {
                    for (int i = 0; i < nx; i++) {
                        int sx = clamp((int) Math.floor(x0 + (x + (i + 0.5) / nx) * cellW), w);
                        int sy = clamp((int) Math.floor(y0 + (y + (j + 0.5) / ny) * cellH), h);
                        int c = src.getARGB(sx, sy);
                        double ca = (c >>> 24) / 255.0;
                        a += ca;
                        r += ((c >> 16) & 0xFF) * ca;
                        g += ((c >> 8) & 0xFF) * ca;
                        b += (c & 0xFF) * ca;
                    }
                }
                int n = nx * ny;
                int argb = 0;
                if (a > 0) {
                    argb = (int) Math.round(a / n * 255) << 24
                            | (int) Math.round(r / a) << 16 | (int) Math.round(g / a) << 8 | (int) Math.round(b / a);
                }
                out.setARGB(x, y, argb);
            }
        }
        return out;
    }

    private static int clamp(int v, int size) {
        return v < 0 ? 0 : Math.min(size - 1, v);
    }

    private static void quantize(ByteImage img, int colors, double dither) {
        int w = img.getWidth();
        int h = img.getHeight();
        List<int[]> opaque = new ArrayList<>();
        Set<Integer> distinct = new LinkedHashSet<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getARGB(x, y);
                if ((c >>> 24) == 0) continue;
                opaque.add(new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF});
                distinct.add(c & 0xFFFFFF);
            }
        }
        if (distinct.size() <= colors) return;
        int[][] palette = medianCut(opaque, colors);

        // Floyd–Steinberg: the error of each pixel, scaled by dither, spreads to its unvisited
        // neighbours.
        float[][] err = new float[w * h][3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getARGB(x, y);
                if ((c >>> 24) == 0) continue;
                float[] e = err[y * w + x];
                float r = ((c >> 16) & 0xFF) + e[0];
                float g = ((c >> 8) & 0xFF) + e[1];
                float b = (c & 0xFF) + e[2];
                int[] p = nearest(palette, r, g, b);
                img.setARGB(x, y, (c & 0xFF000000) | p[0] << 16 | p[1] << 8 | p[2]);
                if (dither <= 0) continue;
                float er = (float) ((r - p[0]) * dither);
                float eg = (float) ((g - p[1]) * dither);
                float eb = (float) ((b - p[2]) * dither);
                spread(err, w, h, x + 1, y, er, eg, eb, 7 / 16f);
                spread(err, w, h, x - 1, y + 1, er, eg, eb, 3 / 16f);
                spread(err, w, h, x, y + 1, er, eg, eb, 5 / 16f);
                spread(err, w, h, x + 1, y + 1, er, eg, eb, 1 / 16f);
            }
        }
    }

    private static void spread(float[][] err, int w, int h, int x, int y, float er, float eg, float eb, float f) {
        if (x < 0 || x >= w || y >= h) return;
        float[] e = err[y * w + x];
        e[0] += er * f;
        e[1] += eg * f;
        e[2] += eb * f;
    }

    private static int[] nearest(int[][] palette, float r, float g, float b) {
        int[] best = palette[0];
        float bestD = Float.MAX_VALUE;
        for (int[] p : palette) {
            float dr = r - p[0], dg = g - p[1], db = b - p[2];
            float d = dr * dr + dg * dg + db * db;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Splits the colours into at most n boxes, each time halving the box with the widest channel at its median. */
    private static int[][] medianCut(List<int[]> pixels, int n) {
        List<List<int[]>> boxes = new ArrayList<>();
        boxes.add(pixels);
        while (boxes.size() < n) {
            int bestBox = -1, bestChannel = 0, bestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                for (int ch = 0; ch < 3; ch++) {
                    int min = 255, max = 0;
                    for (int[] p : boxes.get(i)) {
                        min = Math.min(min, p[ch]);
                        max = Math.max(max, p[ch]);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        bestBox = i;
                        bestChannel = ch;
                    }
                }
            }
            if (bestBox < 0) break;
            List<int[]> box = boxes.remove(bestBox);
            int ch = bestChannel;
            box.sort(Comparator.comparingInt(p -> p[ch]));
            int mid = box.size() / 2;
            // Keep equal values on one side so both halves are non-empty and distinct.
            int lo = mid;
            while (lo > 0 && box.get(lo - 1)[ch] == box.get(mid)[ch]) lo--;
            if (lo == 0) {
                lo = mid;
                while (lo < box.size() && box.get(lo)[ch] == box.get(mid)[ch]) lo++;
            }
            boxes.add(new ArrayList<>(box.subList(0, lo)));
            boxes.add(new ArrayList<>(box.subList(lo, box.size())));
        }
        int[][] palette = new int[boxes.size()][];
        for (int i = 0; i < boxes.size(); i++) {
            long r = 0, g = 0, b = 0;
            List<int[]> box = boxes.get(i);
            for (int[] p : box) {
                r += p[0];
                g += p[1];
                b += p[2];
            }
            int s = box.size();
            palette[i] = new int[]{(int) (r / s), (int) (g / s), (int) (b / s)};
        }
        return palette;
    }
}
