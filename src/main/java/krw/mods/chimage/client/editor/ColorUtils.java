package krw.mods.chimage.client.editor;

/**
 * Colour model conversions for the colour picker; components are 0..1 except hue, which passes
 * through unchanged.
 */
public class ColorUtils {
    public static float[] HSVtoHSL(float h, float s, float v) {
        float l = v * (1 - s / 2f);
        // At lightness 0 or 1 the division would be by zero, so saturation is 0. Example: v=1, s=1
        // gives l=0.5, sl=1.
        float sl = (l == 0f || l == 1f) ? 0f : (v - l) / Math.min(l, 1 - l);
        return new float[] {h, sl, l};
    }
}
