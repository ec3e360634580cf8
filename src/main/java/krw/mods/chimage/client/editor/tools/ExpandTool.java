/*
 * Forwards editor tool events to ExpandManager's static state. Selecting the tool initialises the
 * expand bounds, and switching away applies the expansion. Left-button press, drag and release
 * drive the manager. Other buttons return false so they stay unhandled. Overlay drawing is done by
 * the manager.
 */
package krw.mods.chimage.client.editor.tools;

import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.ExpandManager;
import krw.mods.chimage.client.editor.IEditorContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ExpandTool implements ITool {
    @Override
    public String getName() { return "Expand Tool"; }
    @Override
    public ResourceLocation getIcon() { return EditorIcons.EXPAND_ICON; }
    @Override
    public void onSelected(IEditorContext context) { ExpandManager.initExpandBounds(); }
    @Override
    public void onDeselected(IEditorContext context) { ExpandManager.applyExpand(); }
    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        return button == 0 ? ExpandManager.handleMouseClicked(pixelX, pixelY) : false;
    }
    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        // The drag is passed as pixel coordinates with both deltas set to 0.0.
        return button == 0 ? ExpandManager.handleMouseDragged(pixelX, pixelY, 0.0, 0.0) : false;
    }
    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        // A left release is always reported as handled, whatever the manager did with it.
        if (button == 0) {
            ExpandManager.onMouseReleased();
            return true;
        }
        return false;
    }
    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        ExpandManager.renderExpandOverlay(guiGraphics);
    }
}
