/*
 * Contract shared by the editor tools. It provides a name and icon for display, hooks for when the
 * tool is selected or deselected, and mouse handlers given image pixel coordinates that return
 * whether they consumed the event. It also has a per-frame overlay drawing call.
 */
package krw.mods.chimage.client.editor.tools;

import krw.mods.chimage.client.editor.IEditorContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface ITool {
    String getName();
    ResourceLocation getIcon();
    void onSelected(IEditorContext context);
    void onDeselected(IEditorContext context);
    boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button);
    boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button);
    boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button);
    void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks);
}
