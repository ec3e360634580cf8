/*
 * A tool with a name and icon that keeps no state, draws no overlay and whose mouse handlers never
 * claim an event.
 */
package krw.mods.chimage.client.editor.tools;

import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.IEditorContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class CropTool implements ITool {
    @Override
    public String getName() { return "Crop Tool"; }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.CROP_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {}

    @Override
    public void onDeselected(IEditorContext context) {}

    @Override
    public boolean onMouseClicked(IEditorContext context, int x, int y, int button) {
        // Returning false from each mouse handler leaves clicks, drags and releases to be handled
        // elsewhere.
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int x, int y, int button) {
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int x, int y, int button) {
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int drawX, int drawY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        // No overlay for crop tool
    }
}
