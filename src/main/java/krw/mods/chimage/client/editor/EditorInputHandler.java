/*
 * Routes key presses and releases on the image editor screen to editor actions. Checks run in a
 * fixed order and the first match returns true. That order is the quick color-picker hold, digit
 * hotbar switching, the drop key for the eraser, Ctrl+Z/Ctrl+Y, then deleting a selection. Most
 * actions read and write static state on ImageEditorScreen, ResizeManager, CropManager,
 * SelectionManager and ImageUploader. The digit, drop and delete actions are skipped while any
 * text field has focus. Undo, redo and the picker are not.
 */
package krw.mods.chimage.client.editor;

import krw.mods.chimage.client.ChimageKeybinds;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.editor.tools.ColorPickerTool;
import krw.mods.chimage.client.editor.tools.ToolGroup;
import krw.mods.chimage.client.editor.tools.ToolGroupMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Handles global keyboard input for the editor screen.
 */
public class EditorInputHandler {

    /**
     * Handles global keybinds (hotbar numbers, tool shortcuts, etc.).
     * Returns true if the key was consumed.
     */
    public static boolean handleGlobalKeybinds(ImageEditorScreen screen, int keyCode, int scanCode,
            int modifiers) {

        // Quick color picker hold hotkey
        if (ChimageKeybinds.QUICK_COLOR_PICKER.m_90832_(keyCode, scanCode)) {
            // The flag stays set until handleKeyReleased clears it on the matching key release.
            ChimageKeybinds.quickColorPickerPressed = true;
            // The raw cursor reading is multiplied by one window dimension and divided by another,
            // per axis, before being turned into image pixels.
            double mouseX = Minecraft.m_91087_().f_91067_.m_91589_()
                    * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85443_();
            double mouseY = Minecraft.m_91087_().f_91067_.m_91594_()
                    * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85444_();
            // With no image loaded, the key is still consumed and the flag still set, but no color
            // is sampled.
            if (ImageUploader.pendingImage != null) {
                int imgX = CanvasManager.screenToImageX((int) mouseX,
                        ImageUploader.pendingImage.getWidth());
                int imgY = CanvasManager.screenToImageY((int) mouseY,
                        ImageUploader.pendingImage.getHeight());
                ColorPickerTool.pickColor(screen, imgX, imgY);
            }
            return true;
        }

        // Check if any text input is focused
        boolean isAnyInputFocused = screen.isSizeInputFocused
                || screen.isBucketToleranceInputFocused
                || ResizeManager.isResizeWFocused
                || ResizeManager.isResizeHFocused
                || ImageEditorScreen.colorPicker.isHexInputFocused;

        // Quick hotbar switching: 1-9 or Alt+1-9
        if (!isAnyInputFocused && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            // GLFW numbers the keys 1 to 9 consecutively, so key 1 gives slot 0 and key 9 gives
            // slot 8.
            int slotIndex = keyCode - GLFW.GLFW_KEY_1;

            // With the modifier held, page 1 is shown and the slot moves by 9. For example, key 3
            // gives 2 + 9 = 11.
            if (Screen.m_96639_()) {
                ImageEditorScreen.currentHotbarPage = 1;
                slotIndex += 9;
            } else {
                ImageEditorScreen.currentHotbarPage = 0;
            }

            // Pressing the key of the tool that is already selected cycles that group's
            // alternative tools instead of reselecting it. INDICATOR groups are expanded first, so
            // the cycle is visible.
            if (ImageEditorScreen.selectedTool == slotIndex) {
                ToolGroup group = screen.hotbarSlots[slotIndex];
                if (group != null && !group.altTools.isEmpty()) {
                    if (group.mode == ToolGroupMode.INDICATOR) {
                        group.isExpanded = true;
                    }
                    group.cycleTool();
                    screen.playClickSound();
                }
            } else {
                // A floating pasted layer is committed and the selection cleared before the tool
                // changes, so the new tool never acts on an uncommitted layer.
                if (SelectionManager.hasFloatingLayer()) {
                    SelectionManager.commit(screen);
                    SelectionManager.clearSelection();
                }
                ImageEditorScreen.selectedTool = slotIndex;
                screen.playClickSound();
            }

            // Collapse inactive groups
            for (int i = 0; i < screen.hotbarSlots.length; i++) {
                // The loop compares against the selected tool after the switch, so only the newly
                // active group can stay expanded.
                if (i != ImageEditorScreen.selectedTool && screen.hotbarSlots[i] != null) {
                    screen.hotbarSlots[i].isExpanded = false;
                }
            }

            // Reset tool-specific state
            ImageEditorScreen.isEraserActive = false;
            if (ImageEditorScreen.selectedTool != ImageEditorScreen.TOOL_RESIZE) {
                ResizeManager.resizePreviewImage = null;
            }
            if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE || ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP) {
                ImageEditorScreen.colorPicker.isExpanded = false;
            }
            // Opening resize seeds the width and height fields from the current image and resets
            // the scale to 100. Crop bounds are initialised only while cropStartX is still -1, so
            // existing bounds survive a switch away and back.
            if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE && ImageUploader.pendingImage != null) {
                ResizeManager.resizeWStr = String.valueOf(ImageUploader.pendingImage.getWidth());
                ResizeManager.resizeHStr = String.valueOf(ImageUploader.pendingImage.getHeight());
                ResizeManager.resizeScale = 100;
            } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP && ImageUploader.pendingImage != null
                    && CropManager.cropStartX == -1) {
                CropManager.initCropBounds();
            }
            return true;
        }

        // The drop key toggles the eraser
        if (!isAnyInputFocused
                && Minecraft.m_91087_().f_91066_.f_92093_.m_90832_(keyCode, scanCode)) {
            // The click sound plays only when the eraser turns on, not when it turns off.
            if (!ImageEditorScreen.isEraserActive) {
                screen.playClickSound();
            }
            ImageEditorScreen.isEraserActive = !ImageEditorScreen.isEraserActive;
            if (ImageEditorScreen.isEraserActive) {
                ResizeManager.resizePreviewImage = null;
            }
            return true;
        }

        // Undo: Ctrl+Z
        if (keyCode == GLFW.GLFW_KEY_Z && Screen.m_96637_()) {
            // Unlike the keys above, undo and redo are not gated by input focus, so Ctrl+Z works
            // even while typing in a field.
            screen.playClickSound();
            EditorStateManager.undo();
            return true;
        }

        // Redo: Ctrl+Y
        if (keyCode == GLFW.GLFW_KEY_Y && Screen.m_96637_()) {
            screen.playClickSound();
            EditorStateManager.redo();
            return true;
        }

        // Delete selection
        if (!isAnyInputFocused
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                        || keyCode == GLFW.GLFW_KEY_DELETE
                        || keyCode == GLFW.GLFW_KEY_BACKSPACE)
                && SelectionManager.isSelectionActive) {
            screen.playClickSound();
            // Hard deletion is used when the checkbox is set or when Screen.m_96638_() reports
            // true.
            SelectionManager.deleteSelection(screen,
                    ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_());
            return true;
        }

        // Returning false lets the caller handle the key in its own way.
        return false;
    }

    /**
     * Handles key released events for cleanup.
     */
    public static boolean handleKeyReleased(ImageEditorScreen screen, int keyCode, int scanCode,
            int modifiers) {
        // Releasing the hold key clears the flag set in handleGlobalKeybinds. Any other release is
        // left unconsumed.
        if (ChimageKeybinds.QUICK_COLOR_PICKER.m_90832_(keyCode, scanCode)) {
            ChimageKeybinds.quickColorPickerPressed = false;
            return true;
        }
        return false;
    }
}
