package krw.mods.chimage.client.editor;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a vertical strip of slot backgrounds from the bottom slot upward.
 */
public class VerticalHotbarBuilder {
    /**
     * Renders the vertical hotbar background starting at the bottom.
     * @param guiGraphics the graphics context
     * @param slotX the x position of the slots
     * @param baseIconY the y position for the bottom slot
     * @param size the number of slots (if 0, it won't render anything)
     */
    public static void render(GuiGraphics guiGraphics, int slotX, int baseIconY, int size) {
        if (size == 0) return;

        // The background is 3 pixels left of the slots so the 22-wide piece frames an icon.
        int subBgX = slotX - 3;
        int iconY = baseIconY;

        if (size == 1) {
            EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.SOLO_SLOT_ICON, subBgX, iconY - 3, 22, 22, false);
            return;
        }

        // Index 0 is the bottom piece and size - 1 the top; every piece between is a corridor, so
        // size must be at least 2 here.
        for (int j = 0; j < size; j++) {
            if (j == 0) {
                // Bottom Piece
                EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.VERTICAL_SLOT_BOTTOM, subBgX, iconY - 2, 22, 21, false);
            } else if (j == size - 1) {
                // Top Piece
                EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.VERTICAL_SLOT_TOP, subBgX, iconY - 3, 22, 21, false);
            } else {
                // Corridor Pieces
                EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.VERTICAL_SLOT_CORRIDOR, subBgX, iconY - 2, 22, 20, false);
            }
           // Slots are stacked 20 pixels apart, moving up each step.
           iconY -= 20;
        }
    }
}
