/*
 * Holds the export settings for one image, shows a reduced preview of the result and hands the
 * image to ImmersivePaintingsCompat. The constructor builds the row list and picks a starting
 * block size from the image's aspect ratio; the first init builds the preview. After that, each
 * setting that shapes the picture rebuilds the preview through refreshPreview, which uploads it
 * under one fixed texture id. The click, scroll and render code all place controls with the same
 * constants and rowY, so hit areas match what is drawn.
 */
package krw.mods.chimage.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.compat.ImmersivePaintingsCompat;
import krw.mods.chimage.util.ResourceHelper;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Settings and preview for sending the edited image to Immersive Paintings. The left column holds
 * one row per setting (name field, -/+ steppers, on/off toggles), the rest of the screen the
 * pixelated preview, and the bottom right corner the Back and Export buttons.
 */
public class ImmersiveExportScreen extends Screen {
    /**
     * Each constant is one row, shown in declaration order; the label is drawn at the left and the
     * description is the tooltip shown while hovering that label.
     */
    public enum Setting {
        WIDTH("Width", "Painting width in blocks"),
        HEIGHT("Height", "Painting height in blocks"),
        RESOLUTION("Resolution", "Pixels per block"),
        COLORS("Colours", "Number of colours in the palette"),
        DITHER("Dither", "Dithering strength"),
        ZOOM("Zoom", "Crop into the image"),
        OFFSET_X("Offset X", "Move the crop left or right"),
        OFFSET_Y("Offset Y", "Move the crop up or down"),
        PIXEL_ART("Pixel art", "Sample the nearest pixel instead of averaging"),
        HIDDEN("Hidden", "Keep the painting out of the public list"),
        GRAFFITI("Graffiti", "Save as graffiti instead of a painting");

        public final String label;
        public final String description;

        Setting(String label, String description) {
            this.label = label;
            this.description = description;
        }

        /**
         * Toggles are drawn as one full-width On/Off button and ignore scrolling; every other
         * setting gets -/+ steppers.
         */
        boolean isToggle() {
            return this == PIXEL_ART || this == HIDDEN || this == GRAFFITI;
        }
    }

    // Every preview is registered under this one id, so a refresh replaces the previous texture
    public static final ResourceLocation PREVIEW_TEXTURE = ResourceHelper.create("chimage", "dynamic/immersive_preview");

    // Row layout; row 0 is the name field, row i >= 1 is rows.get(i - 1)
    public static final int LEFT = 10;
    public static final int TOP = 22;
    /**
     * With TOP 22 and ROW_H 17, row 0 starts at y 22, row 1 at y 39 and row 3 at y 73; CONTROL_H
     * 15 leaves a 2 px gap between rows.
     */
    public static final int ROW_H = 17;
    public static final int CONTROL_X = 80;
    public static final int CONTROL_W = 70;
    public static final int CONTROL_H = 15;
    /**
     * The '-' button takes the first 15 px of the 70 px control and the '+' button the last 15 px
     * (x 135 to 150), with the value centred between them.
     */
    public static final int STEP_W = 15;
    public static final int BUTTON_W = 60;
    public static final int BUTTON_H = 20;
    private static final String TITLE = "Export to Immersive Paintings";
    private static final int MAX_NAME_LENGTH = 48;
    /**
     * Upper bound for width and height, used both by the aspect-ratio guess in the constructor and
     * by stepping.
     */
    private static final int MAX_BLOCKS = 16;
    // getPreview encodes its input as PNG on every call, so the preview works on a capped copy
    private static final int PREVIEW_SOURCE_MAX = 1024;

    private final Screen parent;
    private final BufferedImage image;
    /**
     * Possibly downscaled copy used only for previews; the full-size image is what export sends.
     */
    private final BufferedImage previewSource;
    /**
     * The settings shown, in declaration order, without GRAFFITI when it is unsupported;
     * rows.get(i) is drawn on screen row i + 1.
     */
    public final List<Setting> rows = new ArrayList<>();

    public String name = "Chimage";
    public int widthBlocks = 1;
    public int heightBlocks = 1;
    /**
     * Resolution only doubles or halves, so from 32 it can take the values 16, 32, 64 and 128.
     */
    public int resolution = 32;
    public int colors = 12;
    public float dither = 0.25F;
    public boolean pixelArt = false;
    public float zoom = 1.0F;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public boolean hidden = false;
    public boolean graffiti = false;
    /**
     * Starts focused so typing edits the name at once; each left click then decides the focus
     * again.
     */
    public boolean nameFocused = true;

    private BufferedImage previewImage;
    private ResourceLocation previewTexture;

    public ImmersiveExportScreen(Screen parent, BufferedImage image) {
        super(TextHelper.literal(TITLE));
        this.parent = parent;
        this.image = image;
        // A null image leaves previewSource null, so refreshPreview does nothing and the screen
        // shows "No image to export".
        this.previewSource = image == null ? null : capped(image);
        for (Setting s : Setting.values()) {
            // The graffiti row exists only when the installed version knows graffiti
            if (s != Setting.GRAFFITI || ImmersivePaintingsCompat.hasGraffiti()) rows.add(s);
        }
        if (image != null) {
            // The shorter side gets one block and the longer side follows the image's aspect
            double ratio = (double) image.getWidth() / image.getHeight();
            if (ratio >= 1) widthBlocks = clamp((int) Math.round(ratio), 1, MAX_BLOCKS);
            else heightBlocks = clamp((int) Math.round(1 / ratio), 1, MAX_BLOCKS);
        }
    }

    @Override
    protected void m_7856_() {
        // init also runs on resize; the preview only needs building once
        if (previewTexture == null) refreshPreview();
    }

    public BufferedImage getPreviewImage() {
        return previewImage;
    }

    public ResourceLocation getPreviewTexture() {
        return previewTexture;
    }

    /** Rebuilds the pixelated preview from the current settings and uploads it as a texture. */
    public void refreshPreview() {
        // With no image, previewTexture stays null and the preview area stays empty.
        if (previewSource == null) return;
        previewImage = ImmersivePaintingsCompat.getPreview(previewSource, widthBlocks, heightBlocks, resolution, colors, dither, pixelArt, zoom, offsetX, offsetY);
        int w = previewImage.getWidth();
        int h = previewImage.getHeight();
        // All pixels are read row by row into one array, with pixel (x, y) at index y * w + x.
        int[] pixels = previewImage.getRGB(0, 0, w, h, null, 0, w);
        NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = pixels[y * w + x];
                // NativeImage keeps pixels as ABGR, BufferedImage as ARGB
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                nativeImage.m_84988_(x, y, abgr);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(PREVIEW_TEXTURE, new DynamicTexture(nativeImage));
        // A non-null previewTexture stops init from rebuilding the preview and tells removal that
        // there is a texture to release.
        previewTexture = PREVIEW_TEXTURE;
    }

    public boolean canExport() {
        // Needs an image and a name with at least one non-space character; otherwise the Export
        // button is drawn inactive and ignores clicks.
        return image != null && !name.trim().isEmpty();
    }

    /** Sends the painting with the current settings, then returns to the parent screen. */
    public void export() {
        // The same check guards direct calls, so nothing is sent when there is no image or the
        // name is blank.
        if (!canExport()) return;
        // exportPainting runs on its own thread and shows a toast when done, so closing now is safe
        ImmersivePaintingsCompat.exportPainting(image, name.trim(), widthBlocks, heightBlocks, resolution, colors, dither, pixelArt, zoom, offsetX, offsetY, hidden, graffiti && rows.contains(Setting.GRAFFITI));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Back, Escape and export all end here and return to the parent screen.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // The preview texture belongs to this screen only
        if (previewTexture != null) Minecraft.m_91087_().m_91097_().m_118513_(previewTexture);
        previewTexture = null;
    }

    /**
     * Top y of a row, e.g. rowY(0) = 22 for the name field and rowY(2) = 56 for the second
     * setting.
     */
    public static int rowY(int row) {
        return TOP + row * ROW_H;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons are not consumed.
        if (button != 0) return false;
        // Each left click decides the focus again, so clicking anywhere outside the name field
        // unfocuses it before the other controls are checked.
        nameFocused = inside(mouseX, mouseY, CONTROL_X, rowY(0), CONTROL_W, CONTROL_H);
        if (nameFocused) return true;
        for (int i = 0; i < rows.size(); i++) {
            Setting s = rows.get(i);
            int y = rowY(i + 1);
            if (s.isToggle()) {
                if (inside(mouseX, mouseY, CONTROL_X, y, CONTROL_W, CONTROL_H)) {
                    playClickSound();
                    toggle(s);
                    return true;
                }
            } else if (inside(mouseX, mouseY, CONTROL_X, y, STEP_W, CONTROL_H)) {
                playClickSound();
                change(s, -1);
                return true;
            } else if (inside(mouseX, mouseY, CONTROL_X + CONTROL_W - STEP_W, y, STEP_W, CONTROL_H)) {
                playClickSound();
                change(s, 1);
                return true;
            }
        }
        // Same positions as in render: on a 427x240 screen the buttons start at y 214, Export
        // spans x 357 to 417 and Back spans x 292 to 352.
        int buttonY = this.f_96544_ - BUTTON_H - 6;
        int exportX = this.f_96543_ - LEFT - BUTTON_W;
        int backX = exportX - 5 - BUTTON_W;
        if (inside(mouseX, mouseY, backX, buttonY, BUTTON_W, BUTTON_H)) {
            playClickSound();
            m_7379_();
            return true;
        }
        // A disabled Export button is not hit-tested, so the click goes to the superclass.
        if (canExport() && inside(mouseX, mouseY, exportX, buttonY, BUTTON_W, BUTTON_H)) {
            playClickSound();
            export();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling over a number row steps it like its -/+ buttons
        for (int i = 0; i < rows.size(); i++) {
            // The scroll area runs from the label to the end of the control (x 10 to 150). Only
            // the sign of delta is used, so each scroll event moves one notch.
            if (!rows.get(i).isToggle() && delta != 0 && inside(mouseX, mouseY, LEFT, rowY(i + 1), CONTROL_X + CONTROL_W - LEFT, CONTROL_H)) {
                change(rows.get(i), delta > 0 ? 1 : -1);
                return true;
            }
        }
        // Scrolling outside the number rows is neither consumed nor passed to the superclass.
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the parent even while the name field has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        // Backspace removes the last character, and the key is consumed even when the name is
        // already empty.
        if (nameFocused && keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!name.isEmpty()) name = name.substring(0, name.length() - 1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Control characters and the formatting sign would end up in the painting's title
        if (nameFocused && codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            // At 48 characters the new character is dropped but still consumed, so it does not
            // reach the superclass.
            if (name.length() < MAX_NAME_LENGTH) name += codePoint;
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /** Steps a number setting by one notch in direction dir; the preview follows only a real change. */
    public void change(Setting s, int dir) {
        // Comparing the shown text before and after means a step stopped at a bound, such as width
        // 16 going up, does not rebuild the preview.
        String before = valueText(s);
        // Shift steps whole-number settings by ten
        int step = m_96638_() ? 10 : 1;
        switch (s) {
            case WIDTH: widthBlocks = clamp(widthBlocks + dir * step, 1, MAX_BLOCKS); break;
            case HEIGHT: heightBlocks = clamp(heightBlocks + dir * step, 1, MAX_BLOCKS); break;
            // Resolution doubles or halves whether or not Shift is held: 32 gives 64, 128 stays
            // 128, and 16 / 2 = 8 is clamped back to 16.
            case RESOLUTION: resolution = clamp(dir > 0 ? resolution * 2 : resolution / 2, 16, 128); break;
            // With Shift held, colours step by ten: 12 goes to 22, and 250 goes to the cap of 256.
            case COLORS: colors = clamp(colors + dir * step, 2, 256); break;
            // Fractional settings ignore Shift: dither and the offsets move by 0.05, zoom by 0.1.
            case DITHER: dither = clamp(dither + dir * 0.05F, 0.0F, 1.0F); break;
            case ZOOM: zoom = clamp(zoom + dir * 0.1F, 1.0F, 4.0F); break;
            case OFFSET_X: offsetX = clamp(offsetX + dir * 0.05F, -0.5F, 0.5F); break;
            case OFFSET_Y: offsetY = clamp(offsetY + dir * 0.05F, -0.5F, 0.5F); break;
            // Toggles have no step; returning here skips the refresh check.
            default: return;
        }
        if (!valueText(s).equals(before)) refreshPreview();
    }

    public void toggle(Setting s) {
        // Only pixel art changes the preview; hidden and graffiti are passed to the export call
        // only, so they skip the rebuild.
        if (s == Setting.PIXEL_ART) {
            pixelArt = !pixelArt;
            refreshPreview();
        } else if (s == Setting.HIDDEN) {
            hidden = !hidden;
        } else if (s == Setting.GRAFFITI) {
            graffiti = !graffiti;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(g);
        g.m_280137_(this.f_96547_, TITLE, this.f_96543_ / 2, 8, 0xFFFFFF);

        // Name field, drawn like the editor's value fields; only the tail shows when it is too long
        int fieldY = rowY(0);
        g.m_280056_(this.f_96547_, "Name", LEFT, fieldY + 4, 0xFFFFFF, false);
        g.m_280509_(CONTROL_X, fieldY, CONTROL_X + CONTROL_W, fieldY + CONTROL_H, nameFocused ? 0xFFFFFFFF : 0xFFAAAAAA);
        g.m_280509_(CONTROL_X + 1, fieldY + 1, CONTROL_X + CONTROL_W - 1, fieldY + CONTROL_H - 1, 0xFF000000);
        // The underscore cursor shows during the first 500 ms of each second while the field is
        // focused.
        String shown = name + (nameFocused && System.currentTimeMillis() % 1000 < 500 ? "_" : "");
        while (shown.length() > 1 && this.f_96547_.m_92895_(shown) > CONTROL_W - 6) shown = shown.substring(1);
        g.m_280056_(this.f_96547_, shown, CONTROL_X + 3, fieldY + 4, 0xFFFFFF, false);

        String tooltip = null;
        for (int i = 0; i < rows.size(); i++) {
            Setting s = rows.get(i);
            int y = rowY(i + 1);
            g.m_280056_(this.f_96547_, s.label, LEFT, y + 4, 0xFFFFFF, false);
            // The tooltip comes from the label area left of the control, not from the control
            // itself.
            if (inside(mouseX, mouseY, LEFT, y, CONTROL_X - LEFT, CONTROL_H)) tooltip = s.description;
            if (s.isToggle()) {
                boolean hovered = inside(mouseX, mouseY, CONTROL_X, y, CONTROL_W, CONTROL_H);
                drawButton(g, CONTROL_X, y, CONTROL_W, CONTROL_H, hovered, true, valueText(s));
            } else {
                int plusX = CONTROL_X + CONTROL_W - STEP_W;
                drawButton(g, CONTROL_X, y, STEP_W, CONTROL_H, inside(mouseX, mouseY, CONTROL_X, y, STEP_W, CONTROL_H), true, "-");
                drawButton(g, plusX, y, STEP_W, CONTROL_H, inside(mouseX, mouseY, plusX, y, STEP_W, CONTROL_H), true, "+");
                g.m_280137_(this.f_96547_, valueText(s), CONTROL_X + CONTROL_W / 2, y + 4, 0xFFFFFF);
            }
        }

        // Preview fills the space right of the settings and above the buttons, keeping its aspect
        int areaX = CONTROL_X + CONTROL_W + 10;
        int areaY = TOP;
        // On a 427x240 screen the area starts at x 160 with a width of 257, and its height is 240
        // - 20 - 12 - 22 = 186.
        int areaW = this.f_96543_ - LEFT - areaX;
        int areaH = this.f_96544_ - BUTTON_H - 12 - areaY;
        if (previewTexture != null && previewImage != null && areaW > 0 && areaH > 0) {
            int texW = previewImage.getWidth();
            int texH = previewImage.getHeight();
            // The smaller ratio is used, so the preview fits the area and may be enlarged: a 64x32
            // preview in 257x186 scales by 4.02 and is drawn 257x128, centred.
            double scale = Math.min((double) areaW / texW, (double) areaH / texH);
            int drawW = Math.max(1, (int) (texW * scale));
            int drawH = Math.max(1, (int) (texH * scale));
            int x = areaX + (areaW - drawW) / 2;
            int y = areaY + (areaH - drawH) / 2;
            // A 1 px black frame around the preview.
            g.m_280509_(x - 1, y - 1, x + drawW + 1, y + drawH + 1, 0xFF000000);
            TextureHelper.blitWithBlend(g, previewTexture, x, y, drawW, drawH, 0.0F, 0.0F, texW, texH, texW, texH);
            g.m_280056_(this.f_96547_, texW + " x " + texH + " px", areaX, this.f_96544_ - BUTTON_H, 0xAAAAAA, false);
        } else if (image == null) {
            // This message shows only when there is no image at all.
            g.m_280137_(this.f_96547_, "No image to export", areaX + areaW / 2, areaY + areaH / 2, 0xFF5555);
        }

        int buttonY = this.f_96544_ - BUTTON_H - 6;
        int exportX = this.f_96543_ - LEFT - BUTTON_W;
        int backX = exportX - 5 - BUTTON_W;
        drawButton(g, backX, buttonY, BUTTON_W, BUTTON_H, inside(mouseX, mouseY, backX, buttonY, BUTTON_W, BUTTON_H), true, "Back");
        drawButton(g, exportX, buttonY, BUTTON_W, BUTTON_H, inside(mouseX, mouseY, exportX, buttonY, BUTTON_W, BUTTON_H), canExport(), "Export");

        // The superclass draws after the custom controls, and the tooltip comes last so nothing
        // covers it.
        super.m_88315_(g, mouseX, mouseY, partialTicks);
        if (tooltip != null) g.m_280557_(this.f_96547_, TextHelper.literal(tooltip), mouseX, mouseY);
    }

    /**
     * Draws the widgets texture's button at any height: the 3 px top and bottom edges are copied
     * and the rows between them stretched, each split in left/right halves as in HotbarWidget.
     */
    private void drawButton(GuiGraphics g, int x, int y, int w, int h, boolean hovered, boolean active, String text) {
        // Texture row start: 46 for disabled, 66 for normal, 86 for hovered; the three slices
        // together read rows v to v + 20.
        int v = !active ? 46 : (hovered ? 86 : 66);
        blitHalves(g, x, y, w, 3, v, 3);
        // The middle slice stretches 14 source rows to h - 6, which is 9 px for the 15 px
        // controls.
        blitHalves(g, x, y + 3, w, h - 6, v + 3, 14);
        blitHalves(g, x, y + h - 3, w, 3, v + 17, 3);
        int color = !active ? 0xA0A0A0 : (hovered ? 0xFFFFA0 : 0xFFFFFF);
        g.m_280137_(this.f_96547_, text, x + w / 2, y + (h - 8) / 2, color);
    }

    private void blitHalves(GuiGraphics g, int x, int y, int w, int h, int v, int srcH) {
        // The left half is read from u 0 and the right half from the end of a 200 px wide strip,
        // so both edges appear; for w 15, 7 px come from u 0 and 8 px from u 192.
        int hw1 = w / 2;
        int hw2 = w - hw1;
        TextureHelper.blitWithBlend(g, EditorRenderUtils.WIDGETS_TEXTURE, x, y, hw1, h, 0.0F, v, hw1, srcH, 256, 256);
        TextureHelper.blitWithBlend(g, EditorRenderUtils.WIDGETS_TEXTURE, x + hw1, y, hw2, h, 200 - hw2, v, hw2, srcH, 256, 256);
    }

    /**
     * This text is also the comparison key in change, so its formatting decides what counts as a
     * change.
     */
    public String valueText(Setting s) {
        switch (s) {
            case WIDTH: return String.valueOf(widthBlocks);
            case HEIGHT: return String.valueOf(heightBlocks);
            case RESOLUTION: return resolution + " px";
            case COLORS: return String.valueOf(colors);
            // Dither 0.25 shows as "25%".
            case DITHER: return Math.round(dither * 100) + "%";
            case ZOOM: return String.format("%.1fx", zoom);
            // Signed percentage: an offset of -0.05 shows as "-5%" and 0 shows as "+0%".
            case OFFSET_X: return String.format("%+d%%", Math.round(offsetX * 100));
            case OFFSET_Y: return String.format("%+d%%", Math.round(offsetY * 100));
            case PIXEL_ART: return pixelArt ? "On" : "Off";
            case HIDDEN: return hidden ? "On" : "Off";
            // Covers GRAFFITI; every other setting returns from its own case first.
            default: return graffiti ? "On" : "Off";
        }
    }

    /**
     * Scales the longest side down to 1024 with bilinear filtering, so 4000x3000 becomes 1024x768;
     * smaller images are returned as they are.
     */
    private static BufferedImage capped(BufferedImage src) {
        int longest = Math.max(src.getWidth(), src.getHeight());
        if (longest <= PREVIEW_SOURCE_MAX) return src;
        double scale = (double) PREVIEW_SOURCE_MAX / longest;
        int w = Math.max(1, (int) (src.getWidth() * scale));
        int h = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private void playClickSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /**
     * Right and bottom edges lie outside, so two touching controls are never both hit.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // Rounded to hundredths so repeated steps don't drift away from the shown value
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, Math.round(v * 100) / 100.0F));
    }
}
