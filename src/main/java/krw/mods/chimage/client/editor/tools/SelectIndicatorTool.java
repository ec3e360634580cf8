/*
 * Supplies a name and an icon for the toolbar and has no behaviour of its own. The selection hooks
 * and renderOverlay are empty, and there are no fields to reset.
 */
package krw.mods.chimage.client.editor.tools;

import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.IEditorContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Toolbar entry for selection; it handles no canvas input itself.
 */
public class SelectIndicatorTool implements ITool {

    @Override
    public String getName() {
        return "Select";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.SELECT_INDICATOR_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
    }

    @Override
    public void onDeselected(IEditorContext context) {
    }

    /**
     * All three mouse handlers return false for every button, so each event is reported as not
     * handled. Nothing is drawn and no history entry is saved.
     */
    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        return false;
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
    }
}
