/*
 * Samples the pending-image pixel under the left mouse button, on click and on each drag, and
 * pushes it into the shared color picker as a hex string. While the tool is active, renderOverlay
 * draws a small swatch of the pixel under the cursor beside the pointer.
 */
package krw.mods.chimage.client.editor.tools;

import java.awt.image.BufferedImage;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.IEditorContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ColorPickerTool implements ITool {

    @Override
    public String getName() { return "Color Picker"; }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.PICKER_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {}

    @Override
    public void onDeselected(IEditorContext context) {}

    public static void pickColor(IEditorContext context, int x, int y) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;
        int imgW = pendingImage.getWidth();
        int imgH = pendingImage.getHeight();

        // Points outside the image are ignored and the current color stays as it is.
        if (x >= 0 && x < imgW && y >= 0 && y < imgH) {
            int rgb = pendingImage.getRGB(x, y);
            int a = (rgb >> 24) & 0xFF;
            String hex;
            // Partly transparent pixels give eight hex digits with alpha first, and opaque pixels
            // give six: 0x80FF0000 becomes 80FF0000 and 0xFF00FF00 becomes 00FF00.
            if (a < 255) {
                hex = String.format("%02X%02X%02X%02X", a, (rgb>>16)&0xFF, (rgb>>8)&0xFF, rgb&0xFF);
            } else {
                hex = String.format("%06X", (0xFFFFFF & rgb));
            }
            // The hex string is set before syncColorFromHex is called, so the picker updates from
            // the new value.
            ImageEditorScreen.colorPicker.hexColor = hex;
            ImageEditorScreen.colorPicker.syncColorFromHex();
        }
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int x, int y, int button) {
        if (button == 0) {
            pickColor(context, x, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int x, int y, int button) {
        if (button == 0) {
            pickColor(context, x, y);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int x, int y, int button) {
        // Release of the left button is claimed but does nothing, since picking already happened
        // on click and drag.
        if (button == 0) return true;
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int drawX, int drawY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        BufferedImage pendingImage = context.getPendingImage();
        if (pendingImage == null) return;
        int imgW = pendingImage.getWidth();
        int imgH = pendingImage.getHeight();

        int px = CanvasManager.screenToImageX(mouseX, imgW);
        int py = CanvasManager.screenToImageY(mouseY, imgH);

        if (px >= 0 && px < imgW && py >= 0 && py < imgH) {
            int rgb = pendingImage.getRGB(px, py);
            // Alpha is forced to full so a transparent pixel still shows its color in the swatch.
            int cursorColor = 0xFF000000 | rgb;
            // The second rectangle is inset by one on every side of the first, leaving a one-pixel
            // black margin around the sampled color.
            guiGraphics.m_280509_(mouseX + 10, mouseY + 10, mouseX + 22, mouseY + 22, 0xFF000000);
            guiGraphics.m_280509_(mouseX + 11, mouseY + 11, mouseX + 21, mouseY + 21, cursorColor);
        }
    }
}
