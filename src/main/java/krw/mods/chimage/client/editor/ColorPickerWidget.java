/*
 * A colour-picker panel for the image editor that holds one colour as hue, saturation and value
 * floats in 0..1, an alpha float and a hex string. The colour is edited through a saturation/value
 * box, a vertical hue strip, four component sliders with editable number boxes, and a hex text
 * field. The screen forwards mouse, scroll, char and key events to the matching methods. Those
 * methods hit-test against the same fixed offsets that render draws with, so any layout number
 * must be changed in both places. Float edits end in syncHexFromColor, and hex edits go back
 * through syncColorFromHex, which keeps the two forms in step. Drag flags set on press drive
 * mouseDragged until a button-0 release clears them.
 */
package krw.mods.chimage.client.editor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.awt.Color;

import krw.mods.chimage.client.ImageEditorScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * All picker state is in public fields; slider, box and typed values are clamped to 0..1 before
 * being stored.
 */
public class ColorPickerWidget {

    // --- Color Picker Dimensions ---
    public static final int PANEL_WIDTH = 200;
    public static final int PANEL_HEIGHT = 215;

    // --- Color Picker State ---
    public boolean isExpanded = false;
    /**
     * Each click on the mode button cycles this 0 → 1 → 2 → 0; it only changes how component rows
     * 0..2 are read and written, never alpha.
     */
    public int colorMode = 0; // 0=RGB, 1=HSV, 2=HSL
    /**
     * Hue is a 0..1 fraction of the colour wheel, as java.awt.Color's HSB methods use, not
     * degrees; it is left unchanged when a colour turns grey so the hue strip does not jump to 0.
     */
    public float currentColorH = 0.0f;
    public float currentColorS = 1.0f;
    public float currentColorV = 1.0f;
    public float currentAlpha = 1.0f;
    /**
     * Holds RRGGBB or AARRGGBB digits; the default matches the initial H 0, S 1, V 1, which is
     * opaque red.
     */
    public String hexColor = "FF0000";

    // --- Color Picker Dragging Flags ---
    public boolean dragging2DBox = false;
    public boolean draggingHueSlider = false;
    /**
     * -1 while no component slider is dragged, otherwise the row index 0..3 captured on press.
     */
    public int draggingComponentSlider = -1;

    // --- Color Picker Input Flags ---
    public boolean isHexInputFocused = false;
    /**
     * The click handlers leave at most one of these and isHexInputFocused set at a time.
     */
    public boolean isC1Focused = false;
    public boolean isC2Focused = false;
    public boolean isC3Focused = false;
    public boolean isAlphaFocused = false;

    // --- Panel Position ---
    private int panelX = -1; // -1 means default (right aligned)
    private int panelY = 26; // Default Y below toolbar

    /**
     * Stores the values as given; only x is clamped, and only later when read through getPanelX.
     */
    public void setPanelPosition(int x, int y) {
        this.panelX = x;
        this.panelY = y;
    }

    /**
     * A negative stored x right-aligns the panel with a 10 px margin (800 wide → 590); any other x
     * is clamped so the whole panel stays on screen (700 on 800 → 600).
     */
    public int getPanelX(int screenWidth) {
        int defaultX = screenWidth - PANEL_WIDTH - 10;
        return panelX < 0 ? defaultX : Math.max(0, Math.min(panelX, screenWidth - PANEL_WIDTH));
    }

    public int getPanelY() {
        return panelY;
    }

    /**
     * The bounds are inclusive on both ends, so the hit area is one pixel wider and taller than
     * PANEL_WIDTH by PANEL_HEIGHT.
     */
    public boolean containsPanel(int screenWidth, double mouseX, double mouseY) {
        int x = getPanelX(screenWidth);
        return mouseX >= x && mouseX <= x + PANEL_WIDTH && mouseY >= panelY && mouseY <= panelY + PANEL_HEIGHT;
    }

    public boolean hasInputFocus() {
        return isHexInputFocused || isC1Focused || isC2Focused || isC3Focused || isAlphaFocused;
    }

    public void clearInputFocus() {
        isHexInputFocused = false;
        isC1Focused = false;
        isC2Focused = false;
        isC3Focused = false;
        isAlphaFocused = false;
    }

    /* Logic Methods */

    public void syncColorFromHex() {
        // Only lengths 6 and 8 change anything; a partial entry returns early and keeps the
        // current colour. Parsing runs before any field is assigned, so a failed parse leaves all
        // state as it was.
        try {
            int rgb = 0;
            if (hexColor.length() == 6) {
                rgb = Integer.parseInt(hexColor, 16);
                currentAlpha = 1.0f;
            } else if (hexColor.length() == 8) {
                // Parsed as a long so an alpha byte of 80 or above does not overflow int;
                // "80FF0000" gives alpha 128/255 ≈ 0.502 and rgb 0xFF0000.
                long argb = Long.parseLong(hexColor, 16);
                currentAlpha = ((argb >> 24) & 0xFF) / 255f;
                rgb = (int) (argb & 0xFFFFFF);
            } else return;

            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            // RGBtoHSB returns hue, saturation and brightness, each in 0..1, which map straight
            // onto the H, S and V fields.
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            if (hsb[1] > 0.001f) currentColorH = hsb[0]; // Preserve Hue if Grey
            currentColorS = hsb[1];
            currentColorV = hsb[2];
        } catch (Exception e) {
        }
    }

    /**
     * Tests hits in order: mode button, hex box, saturation/value box, hue strip, then the four
     * slider rows. The first hit wins and returns true. A click elsewhere inside the panel clears
     * field focus but is still consumed. Focusing a field here also clears the screen's size and
     * resize focus flags, so typed characters reach only one text field in the editor.
     */
    public boolean mouseClicked(ImageEditorScreen screen, double mouseX, double mouseY, int button) {
        if (!isExpanded) return false;
        
        // screen.f_96543_ is passed wherever getPanelX and containsPanel expect the screen width,
        // so the hit boxes line up with what render draws.
        int panelX = getPanelX(screen.f_96543_);
        int panelY = getPanelY();

        if (containsPanel(screen.f_96543_, mouseX, mouseY)) {
            // Mode Selector
            if (!ImageEditorScreen.isEraserActive) {
                int modeBtnX = panelX + 10;
                int modeBtnY = panelY + 10;
                // An 80 by 15 area at panel offset (10, 10), the same rectangle render draws for
                // the mode button.
                if (mouseX >= modeBtnX && mouseX <= modeBtnX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15) {
                    screen.playClickSound();
                    colorMode = (colorMode + 1) % 3;
                    return true;
                }

                // Hex Input Click
                int hexX = modeBtnX + 85;
                // The hit area runs 80 px wide from two pixels above the drawn hex box to one
                // pixel short of its bottom.
                if (mouseX >= hexX && mouseX <= hexX + 80 && mouseY >= modeBtnY - 2 && mouseY <= modeBtnY + 14) {
                    isHexInputFocused = true;
                    isC1Focused = false;
                    isC2Focused = false;
                    isC3Focused = false;
                    isAlphaFocused = false;
                    screen.isSizeInputFocused = false;
                    screen.isResizeWFocused = false;
                    screen.isResizeHFocused = false;
                    return true;
                }
            }

            // 2D Box
            int boxX = panelX + 10;
            int boxY = panelY + 30;
            int boxW = 160;

            // Only allow Color Interaction if NOT in Eraser mode
            if (!ImageEditorScreen.isEraserActive) {
                int boxH = 100;
                if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
                    dragging2DBox = true;
                    // X maps to saturation and inverted Y maps to value, so the top edge is V = 1.
                    // With boxX 600, a click at x 680 gives S = 80/160 = 0.5, and a click 25 px
                    // below boxY gives V = 0.75.
                    currentColorS = Math.max(0, Math.min(1, (float) (mouseX - boxX) / boxW));
                    currentColorV = Math.max(0, Math.min(1, 1.0f - (float) (mouseY - boxY) / boxH));
                    syncHexFromColor(); // Update HEX
                    return true;
                }

                // Hue Slider
                int hueX = boxX + boxW + 10;
                int hueY = boxY;
                int hueW = 10;
                int hueH = 100;
                if (mouseX >= hueX && mouseX <= hueX + hueW && mouseY >= hueY && mouseY <= hueY + hueH) {
                    draggingHueSlider = true;
                    // The top of the strip is hue 0 and the bottom is hue 1; a click 50 px down
                    // sets H = 0.5.
                    currentColorH = Math.max(0, Math.min(1, (float) (mouseY - hueY) / hueH));
                    syncHexFromColor(); // Update HEX
                    return true;
                }
            }

            // Component Sliders
            int slidersY = boxY + 100 + 15;
            for (int i = 0; i < 4; i++) {
                // If eraser, only Alpha (i=3) slider is active
                if (!ImageEditorScreen.isEraserActive || i == 3) {
                    int sy = slidersY + i * 18;
                    // Check Value Box Click
                    if (mouseX >= boxX + 140 && mouseX <= boxX + 180 && mouseY >= sy - 2 && mouseY <= sy + 10) {
                        isC1Focused = (i == 0);
                        isC2Focused = (i == 1);
                        isC3Focused = (i == 2);
                        isAlphaFocused = (i == 3);
                        isHexInputFocused = false;
                        screen.isSizeInputFocused = false;
                        screen.isResizeWFocused = false;
                        screen.isResizeHFocused = false;
                        return true;
                    }
                    // Check Slider Track Click
                    if (mouseX >= boxX + 15 && mouseX <= boxX + 135 && mouseY >= sy && mouseY <= sy + 10) {
                        draggingComponentSlider = i;
                        float val = (float) (mouseX - (boxX + 15)) / 120f;
                        val = Math.max(0, Math.min(1, val));
                        updateColorFromComponentSlider(i, val);
                        return true;
                    }
                }
            }

            // Clicked inside panel but not on element -> Clear Focus
            clearInputFocus();
            return true; // Consume click
        } else {
            // Clicked outside panel -> Clear Focus
            if (mouseY > 24) {
                clearInputFocus();
            }
            return false; // Let main screen handle outside click
        }
    }

    /**
     * Acts on whichever drag flag mouseClicked set, without checking that the pointer is still
     * over the control. Values are clamped, so dragging past an edge pins the value at 0 or 1.
     * Geometry is recomputed from the current panel position so it matches render.
     */
    public boolean mouseDragged(ImageEditorScreen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!isExpanded) return false;
        
        int panelX = getPanelX(screen.f_96543_);
        int panelY = getPanelY();
        int boxX = panelX + 10;
        int boxY = panelY + 30;
        int boxW = 160;
        int boxH = 100;

        if (dragging2DBox) {
            currentColorS = Math.max(0, Math.min(1, (float) (mouseX - boxX) / boxW));
            currentColorV = Math.max(0, Math.min(1, 1.0f - (float) (mouseY - boxY) / boxH));
            syncHexFromColor();
            return true;
        } else if (draggingHueSlider) {
            int hueY = boxY;
            int hueH = 100;
            currentColorH = Math.max(0, Math.min(1, (float) (mouseY - hueY) / hueH));
            syncHexFromColor();
            return true;
        } else if (draggingComponentSlider != -1) {
            float val = (float) (mouseX - (boxX + 15)) / 120f;
            val = Math.max(0, Math.min(1, val));
            updateColorFromComponentSlider(draggingComponentSlider, val);
            return true;
        }

        return false;
    }

    /**
     * Only button 0 ends a drag, and false is returned so the screen can still handle the release
     * itself.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingHueSlider = false;
            dragging2DBox = false;
            draggingComponentSlider = -1;
        }
        return false; // Don't consume release typically
    }

    /**
     * Scrolling acts only while the pointer is over a row's value box, not over the sliders or the
     * box. Only the sign of delta matters: each notch moves the normalized value by 0.01, and the
     * result is clamped.
     */
    public boolean mouseScrolled(ImageEditorScreen screen, double mouseX, double mouseY, double delta) {
        if (!isExpanded) return false;
        
        int panelX = getPanelX(screen.f_96543_);
        int panelY = getPanelY();
        int boxX = panelX + 10;
        int boxY = panelY + 30;
        int boxH = 100;
        int slidersY = boxY + boxH + 15;

        // If hovering over a value box, scroll adjusts it
        for (int i = 0; i < 4; i++) {
            int sy = slidersY + i * 18;
            // Check if hovering over the Value Box for this component; in eraser mode only Alpha's
            if ((!ImageEditorScreen.isEraserActive || i == 3) && mouseX >= boxX + 140 && mouseX <= boxX + 180 && mouseY >= sy - 2 && mouseY <= sy + 10) {

                // Determine Step
                float step = 0.01f; // 1%

                // Get Current Value normalized 0-1
                float val = 0;
                if (i == 3) val = currentAlpha;
                else {
                    if (colorMode == 1) { // HSV
                        if (i == 0) val = currentColorH;
                        else if (i == 1) val = currentColorS;
                        else val = currentColorV;
                    } else if (colorMode == 2) { // HSL
                        float[] hsl = ColorUtils.HSVtoHSL(currentColorH, currentColorS, currentColorV);
                        // The array is indexed as H, S, L, the same order
                        // updateColorFromComponentSlider writes back.
                        val = hsl[i];
                    } else { // RGB
                        int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
                        if (i == 0) val = ((rgb >> 16) & 0xFF) / 255f;
                        else if (i == 1) val = ((rgb >> 8) & 0xFF) / 255f;
                        else val = (rgb & 0xFF) / 255f;
                    }
                }

                // Apply Scroll
                val += (delta > 0 ? step : -step);
                val = Math.max(0, Math.min(1, val));

                updateColorFromComponentSlider(i, val);
                return true;
            }
        }
        return false;
    }

    /**
     * Component boxes accept digits only, yet any other character is still consumed while one of
     * them is focused. A digit is appended to the integer the box shows, and the result is clamped
     * to that box's maximum before being applied.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (isC1Focused || isC2Focused || isC3Focused || isAlphaFocused) {
            if (Character.isDigit(codePoint)) {
                // Determine which component is being edited
                int index = isC1Focused ? 0 : (isC2Focused ? 1 : (isC3Focused ? 2 : 3));

                // Get current values
                float currentVal = 0; // 0-1
                int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                if (index == 3) currentVal = currentAlpha;
                else {
                    if (colorMode == 1) { // HSV
                        if (index == 0) currentVal = currentColorH;
                        if (index == 1) currentVal = currentColorS;
                        if (index == 2) currentVal = currentColorV;
                    } else if (colorMode == 2) { // HSL
                        float[] hsl = ColorUtils.HSVtoHSL(currentColorH, currentColorS, currentColorV);
                        currentVal = hsl[index];
                    } else { // RGB
                        if (index == 0) currentVal = r / 255f;
                        if (index == 1) currentVal = g / 255f;
                        if (index == 2) currentVal = b / 255f;
                    }
                }

                // Determine Max String Val for display (255 or 100)
                int maxStrVal = (index == 3 || (colorMode != 0 && index > 0)) ? 100 : 255; // Alpha, HSV/HSL Sat/Val use percent, RGB/Hue use 255

                // Simulate typing
                String str = String.valueOf((int) (currentVal * maxStrVal));
                if (str.equals("0")) str = ""; // Overwrite 0
                str += codePoint;

                // Parse and apply
                int parsed = Integer.parseInt(str);
                parsed = Math.max(0, Math.min(maxStrVal, parsed));

                float newVal = (float) parsed / (float) maxStrVal;
                updateColorFromComponentSlider(index, newVal);
            }
            return true;
        } else if (isHexInputFocused) {
            // Hex digits of either case are stored as typed until syncHexFromColor rewrites the
            // string in upper case. A ninth digit is consumed but dropped, and any non-hex
            // character falls through and returns false.
            if ((codePoint >= '0' && codePoint <= '9') || (codePoint >= 'a' && codePoint <= 'f') || (codePoint >= 'A' && codePoint <= 'F')) {
                if (hexColor.length() < 8) {
                    hexColor += codePoint;
                    // The resync takes effect only when this digit brings the length to 6 or 8; at
                    // 7 the colour stays as before.
                    syncColorFromHex();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * While the hex box is focused every key is consumed. Backspace resyncs only when the
     * shortened text is 6 or 8 digits long. Enter leaves the box and resyncs. Escape leaves the
     * box without a resync, and the typed text stays in hexColor.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers, ImageEditorScreen screen) {
        if (isHexInputFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (hexColor.length() > 0) {
                    hexColor = hexColor.substring(0, hexColor.length() - 1);
                    if (hexColor.length() == 6 || hexColor.length() == 8) syncColorFromHex();
                }
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                isHexInputFocused = false;
                syncColorFromHex();
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                isHexInputFocused = false;
                return true;
            }
            return true; // Consume all keys while focused
        } else if (isC1Focused || isC2Focused || isC3Focused || isAlphaFocused) {
            // Drops the last digit of the integer the box shows: red 123 becomes 12, so 12/255,
            // and a single digit becomes 0. The result can only shrink, so no clamp is applied.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                // Determine which component is being edited
                int index = isC1Focused ? 0 : (isC2Focused ? 1 : (isC3Focused ? 2 : 3));

                // Get current values
                float currentVal = 0; // 0-1
                int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                if (index == 3) currentVal = currentAlpha;
                else {
                    if (colorMode == 1) { // HSV
                        if (index == 0) currentVal = currentColorH;
                        if (index == 1) currentVal = currentColorS;
                        if (index == 2) currentVal = currentColorV;
                    } else if (colorMode == 2) { // HSL
                        float[] hsl = ColorUtils.HSVtoHSL(currentColorH, currentColorS, currentColorV);
                        currentVal = hsl[index];
                    } else { // RGB
                        if (index == 0) currentVal = r / 255f;
                        if (index == 1) currentVal = g / 255f;
                        if (index == 2) currentVal = b / 255f;
                    }
                }

                // Determine Max String Val for display (255 or 100)
                int maxStrVal = (index == 3 || (colorMode != 0 && index > 0)) ? 100 : 255; // Alpha, HSV/HSL Sat/Val use percent, RGB/Hue use 255

                // Simulate backspace
                String str = String.valueOf((int) (currentVal * maxStrVal));
                if (str.length() > 1) str = str.substring(0, str.length() - 1);
                else str = "0";

                // Parse and apply
                int parsed = Integer.parseInt(str);
                float newVal = (float) parsed / (float) maxStrVal;

                updateColorFromComponentSlider(index, newVal);

                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                isC1Focused = false;
                isC2Focused = false;
                isC3Focused = false;
                isAlphaFocused = false;
                return true;
            }
            return true; // Consume all keys while focused
        }
        return false;
    }

    /**
     * Converts HSV to RGB and truncates alpha into 0..255. The eight-digit AARRGGBB form is
     * written only when alpha is below 255: red at alpha 0.5 gives 127, so "7FFF0000". Reading
     * that back through syncColorFromHex yields 127/255 ≈ 0.498.
     */
    public void syncHexFromColor() {
        int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int a = Math.max(0, Math.min(255, (int) (currentAlpha * 255)));
        if (a < 255) {
            hexColor = String.format("%02X%02X%02X%02X", a, r, g, b);
        } else {
            hexColor = String.format("%02X%02X%02X", r, g, b);
        }
    }

    /**
     * Shared by click, drag, scroll, typing and backspace. Index 3 always sets alpha; indices 0..2
     * mean R, G, B, or H, S, V, or H, S, L depending on colorMode. Every path ends by refreshing
     * hexColor.
     */
    public void updateColorFromComponentSlider(int index, float val) {
        if (index == 3) {
            currentAlpha = val;
        } else {
            // These RGB bytes are used only in the RGB branch, where one of them is replaced and
            // the rest are kept.
            int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;

            if (colorMode == 1) { // HSV Direct Control
                if (index == 0) currentColorH = val;
                if (index == 1) currentColorS = val;
                if (index == 2) currentColorV = val;
            } else if (colorMode == 2) { // HSL Control
                float[] hsl = ColorUtils.HSVtoHSL(currentColorH, currentColorS, currentColorV);
                if (index == 0) hsl[0] = val;
                if (index == 1) hsl[1] = val;
                if (index == 2) hsl[2] = val;

                currentColorH = hsl[0];
                // Converts HSL back to HSV with V = L + S·min(L, 1 − L) and S = 2(1 − L/V). For S
                // 1 and L 0.5, V = 1 and S = 2(1 − 0.5) = 1, which is a pure hue. At V = 0 the HSL
                // saturation is kept instead, which avoids dividing by zero.
                currentColorV = hsl[2] + hsl[1] * Math.min(hsl[2], 1 - hsl[2]);
                if (currentColorV == 0) currentColorS = hsl[1];
                else currentColorS = 2 * (1 - (hsl[2] / currentColorV));
            } else { // RGB Mode
                // The slider value is truncated to a byte, so 0.5 becomes 127.
                if (index == 0) r = (int) (val * 255);
                if (index == 1) g = (int) (val * 255);
                if (index == 2) b = (int) (val * 255);
                float[] hsb = Color.RGBtoHSB(r, g, b, null);
                // Uses the same grey rule as syncColorFromHex: hue is updated only when saturation
                // is above 0.001.
                if (hsb[1] > 0.001f) currentColorH = hsb[0];
                currentColorS = hsb[1];
                currentColorV = hsb[2];
            }
        }
        syncHexFromColor();
    }

    /* Rendering */

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font, int screenWidth) {
        int panelW = PANEL_WIDTH;
        int panelH = PANEL_HEIGHT;
        int panelX = getPanelX(screenWidth);
        int panelY = getPanelY();

        // Background
        guiGraphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xEE111111);

        // Mode Button
        String modeStr = (colorMode == 0 ? "Mode: RGB" : (colorMode == 1 ? "Mode: HSV" : "Mode: HSL"));
        int modeBtnX = panelX + 10;
        int modeBtnY = panelY + 10;

        // Mode Button Background
        boolean modeHovered = mouseX >= modeBtnX && mouseX <= modeBtnX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15;
        guiGraphics.m_280509_(modeBtnX, modeBtnY, modeBtnX + 80, modeBtnY + 15, modeHovered ? 0xFF555555 : 0xFF333333);
        guiGraphics.m_280056_(font, modeStr, modeBtnX + 5, modeBtnY + 4, 0xFFFFFF, false);
        // Hex Input Box (Next to Mode Button)
        int hexX = modeBtnX + 85;
        guiGraphics.m_280509_(hexX, modeBtnY, hexX + 80, modeBtnY + 15, isHexInputFocused ? 0xFFFFFFFF : 0xFFAAAAAA);
        guiGraphics.m_280509_(hexX + 1, modeBtnY + 1, hexX + 79, modeBtnY + 14, 0xFF000000);
        // While a field is focused, an underscore caret shows during the first half of each
        // second.
        guiGraphics.m_280056_(font, "#" + hexColor + (isHexInputFocused && System.currentTimeMillis() % 1000 < 500 ? "_" : ""), hexX + 4, modeBtnY + 4, 0xFFFFFF, false);

        // 2D Color Box
        int boxX = panelX + 10;
        int boxY = panelY + 30;
        int boxW = 160;
        int boxH = 100;

        // Blending and the shader are set before the quads are built and drawn through
        // EditorRenderUtils.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = EditorRenderUtils.beginQuads(DefaultVertexFormat.f_85815_);
        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        // Draws one 1-px-wide quad per column. The left edge uses that column's saturation and the
        // right edge the next column's. Top vertices are at V = 1 and bottom vertices at V = 0, so
        // the vertical blend comes from interpolation between vertex colours.
        for (int x = 0; x < boxW; x++) {
            float s = (float) x / (boxW - 1);
            float sNext = (float) (x + 1) / (boxW - 1);

            int cTop = Color.HSBtoRGB(currentColorH, s, 1.0f);
            int cTopNext = Color.HSBtoRGB(currentColorH, sNext, 1.0f);
            int cBot = Color.HSBtoRGB(currentColorH, s, 0.0f);
            int cBotNext = Color.HSBtoRGB(currentColorH, sNext, 0.0f);

            // Vertices are added bottom-left, bottom-right, top-right, top-left for each column.
            EditorRenderUtils.addVertex(buffer, matrix, boxX + x, boxY + boxH, 0, (cBot >> 16) & 0xFF, (cBot >> 8) & 0xFF, cBot & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, boxX + x + 1, boxY + boxH, 0, (cBotNext >> 16) & 0xFF, (cBotNext >> 8) & 0xFF, cBotNext & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, boxX + x + 1, boxY, 0, (cTopNext >> 16) & 0xFF, (cTopNext >> 8) & 0xFF, cTopNext & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, boxX + x, boxY, 0, (cTop >> 16) & 0xFF, (cTop >> 8) & 0xFF, cTop & 0xFF, 255);
        }
        EditorRenderUtils.draw(buffer);

        // The reticle uses the inverse of the click mapping: S 0.5 puts it 80 px in, and V 1 puts
        // it on the top edge.
        int retX = boxX + (int) (currentColorS * boxW);
        int retY = boxY + (int) ((1.0f - currentColorV) * boxH);
        guiGraphics.m_280509_(retX - 2, retY - 2, retX + 2, retY + 2, 0xFF000000);
        guiGraphics.m_280509_(retX - 1, retY - 1, retX + 1, retY + 1, 0xFFFFFFFF);

        // Hue Slider
        int hueX = boxX + boxW + 10;
        int hueY = boxY;
        int hueW = 10;
        int hueH = 100;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        buffer = EditorRenderUtils.beginQuads(DefaultVertexFormat.f_85815_);
        matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        // Six bands join the hue stops at multiples of 1/6, each coloured by its two end hues.
        // Band edges are truncated, so with a 100 px strip they fall at 0, 16, 33, 50, 66, 83 and
        // 100.
        for (int i = 0; i < 6; i++) {
            float h1 = i / 6.0f;
            float h2 = (i + 1) / 6.0f;
            int c1 = Color.HSBtoRGB(h1, 1.0f, 1.0f);
            int c2 = Color.HSBtoRGB(h2, 1.0f, 1.0f);
            int sy1 = hueY + (int) (h1 * hueH);
            int sy2 = hueY + (int) (h2 * hueH);

            EditorRenderUtils.addVertex(buffer, matrix, hueX, sy2, 0, (c2 >> 16) & 0xFF, (c2 >> 8) & 0xFF, c2 & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, hueX + hueW, sy2, 0, (c2 >> 16) & 0xFF, (c2 >> 8) & 0xFF, c2 & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, hueX + hueW, sy1, 0, (c1 >> 16) & 0xFF, (c1 >> 8) & 0xFF, c1 & 0xFF, 255);
            EditorRenderUtils.addVertex(buffer, matrix, hueX, sy1, 0, (c1 >> 16) & 0xFF, (c1 >> 8) & 0xFF, c1 & 0xFF, 255);
        }
        EditorRenderUtils.draw(buffer);

        int hueThumbY = hueY + (int) (currentColorH * hueH);
        guiGraphics.m_280509_(hueX - 2, hueThumbY - 2, hueX + hueW + 2, hueThumbY + 2, 0xFFFFFFFF);
        guiGraphics.m_280509_(hueX - 1, hueThumbY - 1, hueX + hueW + 1, hueThumbY + 1, 0xFF000000);

        // Component Sliders
        int slidersY = boxY + boxH + 15;
        String[] labels;
        float[] vals;

        // Slider values follow colorMode the same way updateColorFromComponentSlider reads them,
        // so a thumb sits where a click would set it.
        if (colorMode == 0) { // RGB
            labels = new String[]{"R", "G", "B"};
            vals = new float[3];
            int rgb = Color.HSBtoRGB(currentColorH, currentColorS, currentColorV);
            vals[0] = ((rgb >> 16) & 0xFF) / 255f;
            vals[1] = ((rgb >> 8) & 0xFF) / 255f;
            vals[2] = (rgb & 0xFF) / 255f;
        } else if (colorMode == 1) { // HSV Direct Control
            labels = new String[]{"H", "S", "V"};
            vals = new float[]{currentColorH, currentColorS, currentColorV};
        } else { // HSL Control
            labels = new String[]{"H", "S", "L"};
            vals = new float[3];
            float[] hsl = ColorUtils.HSVtoHSL(currentColorH, currentColorS, currentColorV);
            vals[0] = hsl[0];
            vals[1] = hsl[1];
            vals[2] = hsl[2];
        }

        for (int i = 0; i < 4; i++) {
            int sy = slidersY + i * 18;
            String label = (i == 3 ? "A" : labels[i]);
            float val = (i == 3 ? currentAlpha : vals[i]);

            guiGraphics.m_280056_(font, label, boxX, sy, 0xFFFFFF, false);

            // Slider Track
            guiGraphics.m_280509_(boxX + 15, sy + 2, boxX + 135, sy + 6, 0xFF555555);
            // The thumb uses the same 120 px scale as the click mapping: a value of 0.5 sits at
            // boxX + 75.
            int thumbX = boxX + 15 + (int) (val * 120);
            guiGraphics.m_280509_(thumbX - 2, sy, thumbX + 2, sy + 8, 0xFFFFFFFF);

            // Editable Value Box
            boolean focused = (i == 0 ? isC1Focused : (i == 1 ? isC2Focused : (i == 2 ? isC3Focused : isAlphaFocused)));
            // Alpha and the second and third HSV/HSL rows show 0..100; RGB rows and hue show
            // 0..255. This is the same rule charTyped and keyPressed use.
            String textVal = (i == 3 || (colorMode != 0 && i > 0)) ? String.valueOf((int) (val * 100)) : String.valueOf((int) (val * 255));
            guiGraphics.m_280509_(boxX + 140, sy - 2, boxX + 180, sy + 10, focused ? 0xFFFFFFFF : 0xFFAAAAAA);
            guiGraphics.m_280509_(boxX + 141, sy - 1, boxX + 179, sy + 9, 0xFF000000);
            guiGraphics.m_280056_(font, textVal + (focused && System.currentTimeMillis() % 1000 < 500 ? "_" : ""), boxX + 144, sy, 0xFFFFFF, false);
        }
        
        if (ImageEditorScreen.isEraserActive) {
             // Cover everything above the Alpha slider
             int overlayBottom = slidersY + (3 * 18) - 4;
             guiGraphics.m_280509_(panelX, panelY, panelX + panelW, overlayBottom, 0xBB111111);
        }
    }

    /**
     * Uses hexColor when it is a full 6- or 8-digit string. Six digits are forced opaque. Eight
     * digits are read as AARRGGBB through a long and cast, so "80FF0000" yields 0x80FF0000.
     */
    public int getCurrentColorArgb() {
        try {
            if (hexColor.length() == 6) return 0xFF000000 | Integer.parseInt(hexColor, 16);
            if (hexColor.length() == 8) return (int) Long.parseLong(hexColor, 16);
        } catch (Exception e) {
        }
        // The picker's own colour is used when the hex text is partial or unparsable.
        return ((int) (currentAlpha * 255) << 24) | (Color.HSBtoRGB(currentColorH, currentColorS, currentColorV) & 0xFFFFFF);
    }

}
