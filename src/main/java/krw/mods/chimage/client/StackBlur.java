package krw.mods.chimage.client;

/**
 * Stack blur over packed 32-bit pixels: a horizontal then a vertical pass, each weighting a pixel's
 * neighbours by a triangle of the given radius (weight radius + 1 - distance), edges repeated. All
 * four 8-bit channels are blurred alike, alpha included. The weighted sum is carried along each line
 * with prefix sums, so the cost does not grow with the radius.
 */
public class StackBlur {
    public static int[] process(int[] pixels, int width, int height, int radius) {
        int[] out = pixels.clone();
        // Radius 0 or 1, or an empty image, returns an unchanged copy, so callers always get a new
        // array they may change.
        if (radius < 2 || width <= 0 || height <= 0) return out;
        int[] tmp = new int[out.length];
        blurPass(out, tmp, width, height, radius, 1, width);
        // The vertical pass swaps length and lines: it walks down a column with step width, and
        // columns start one pixel apart.
        blurPass(tmp, out, height, width, radius, width, 1);
        return out;
    }

    /**
     * Blurs each line of src into dst. A line has length samples, step apart; lines are lineStep
     * apart.
     */
    private static void blurPass(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        // Sum of the triangle weights, so each output is a weighted mean; radius 2 gives 1+2+3+2+1
        // = 9 = 3*3.
        long div = (long) (radius + 1) * (radius + 1);
        // prefix[c][j] sums channel c over the edge-extended line up to index j - radius - 1.
        long[][] prefix = new long[4][length + 2 * radius + 2];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int j = 0; j < length + 2 * radius + 1; j++) {
                // Clamping the index repeats the first and last pixel radius times beyond each
                // edge.
                int p = src[base + Math.min(length - 1, Math.max(0, j - radius)) * step];
                for (int c = 0; c < 4; c++) prefix[c][j + 1] = prefix[c][j] + ((p >>> (c * 8)) & 0xFF);
            }
            long[] sum = new long[4];
            for (int c = 0; c < 4; c++) {
                for (int k = -radius; k <= radius; k++) {
                    // Weighted sum for output 0, over extended indices 0..2*radius.
                    sum[c] += (radius + 1 - Math.abs(k)) * (prefix[c][k + radius + 1] - prefix[c][k + radius]);
                }
            }
            for (int i = 0; i < length; i++) {
                int v = 0;
                // A weighted mean of 0..255 values stays in 0..255, so no channel spills into the
                // next one's byte.
                for (int c = 0; c < 4; c++) v |= (int) (sum[c] / div) << (c * 8);
                dst[base + i * step] = v;
                for (int c = 0; c < 4; c++) {
                    // Moving right, samples i+1..i+radius+1 gain one step of weight and samples
                    // i-radius..i lose one (extended indices are shifted by radius).
                    long in = prefix[c][i + 2 * radius + 2] - prefix[c][i + radius + 1];
                    long out = prefix[c][i + radius + 1] - prefix[c][i];
                    sum[c] += in - out;
                }
            }
        }
    }
}
