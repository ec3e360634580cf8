/*
 * Paints the image editor's bottom toolbar each frame and turns left clicks on it into editor
 * state changes. renderHotbar draws the visibility and info buttons, the nine-slot tool bar with
 * its page arrows, the off-hand eraser slot, expanding alt-tool submenus, undo/redo, accept/cancel
 * and an optional Immersive Paintings export button. mouseClicked repeats the same coordinate
 * arithmetic to hit-test those areas in a fixed priority order. Selection lives in static fields
 * of ImageEditorScreen (selectedTool, currentHotbarPage, isEraserActive) and in each ToolGroup's
 * isExpanded flag. Rendering sets isExpanded from the pointer position, and submenu clicks only
 * register while that flag is set, so a render pass must precede the click; any layout change must
 * be made in both methods.
 */
package krw.mods.chimage.client.editor;

import com.mojang.blaze3d.systems.RenderSystem;

import krw.mods.chimage.client.ChimageKeybinds;
import krw.mods.chimage.client.ChimageToast;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.ImmersiveExportScreen;
import krw.mods.chimage.client.TextureHelper;
import krw.mods.chimage.client.editor.tools.ITool;
import krw.mods.chimage.client.editor.tools.ToolGroup;
import krw.mods.chimage.client.editor.tools.ToolGroupMode;
import krw.mods.chimage.compat.ImmersivePaintingsCompat;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

// class to render the hotbar, its buttons, and the tooltips
public class HotbarWidget {
    
    /**
     * Set to true when the info button is clicked for a tool that has an explanation; nothing in
     * this class resets it, so the code that reads it is left to clear it.
     */
    public static boolean infoButtonClicked = false;

    /**
     * Draws back to front and, as a side effect, opens or closes each alt-tool group according to
     * hover; when the UI is hidden only the visibility button is drawn. width and height are the
     * screen size that every position is anchored to.
     */
    public static void renderHotbar(ImageEditorScreen editor, GuiGraphics guiGraphics, int mouseX, int mouseY, Font font,
            int width, int height) {
        // visibility toggle button
        int eyeBtnX = 10;
        // The eye button sits 10 px from the left and 30 px up from the bottom; its 20x20 bounds
        // are inclusive at both ends, as in every hit test here.
        int eyeBtnY = height - 30;
        boolean eyeHovered = mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20 && mouseY >= eyeBtnY
                && mouseY <= eyeBtnY + 20;

        EditorRenderUtils.renderButton(guiGraphics, eyeBtnX, eyeBtnY, 20, 20, eyeHovered, true);
        // Stays drawn while the UI is hidden, which is how the user can bring the rest back.
        EditorRenderUtils.renderIcon(guiGraphics, editor.uiHidden ? EditorIcons.CLOSED_EYE_ICON : EditorIcons.EYE_ICON, eyeBtnX + 2, eyeBtnY + 2);

        if (editor.uiHidden) {
            return;
        }

        // info button
        int infoBtnY = eyeBtnY - 25;
        ITool currentToolForInfo = editor.getActiveTool();
        // The info button is greyed and never hover-lit when the active tool has no explanation,
        // matching mouseClicked, which ignores clicks on it then.
        boolean hasExpl = TooltipManager.getToolExplanation(currentToolForInfo) != null;
        boolean infoHovered = hasExpl && mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20 && mouseY >= infoBtnY
                && mouseY <= infoBtnY + 20;

        EditorRenderUtils.renderButton(guiGraphics, eyeBtnX, infoBtnY, 20, 20, infoHovered, hasExpl);
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.INFO_ICON, eyeBtnX + 2, infoBtnY + 2);

        // hotbar
        int hotbarWidth = 182;
        int hotbarHeight = 22;
        // Centres the 182x22 bar and puts it 4 px above the bottom; on a 400x300 screen hotbarX is
        // (400 - 182) / 2 = 109 and hotbarY is 300 - 22 - 4 = 274.
        int hotbarX = (width - hotbarWidth) / 2;
        int hotbarY = height - hotbarHeight - 4;

        // hotbar tooltip
        String toolName = "";
        // The label above the bar names the eraser when it is active, else the selected slot's
        // tool; an out-of-range or empty slot leaves the name empty, and then no label is drawn.
        if (ImageEditorScreen.isEraserActive && editor.eraserTool != null) {
            toolName = editor.eraserTool.getName();
        } else if (ImageEditorScreen.selectedTool >= 0 && ImageEditorScreen.selectedTool < 9 &&
                editor.hotbarSlots[ImageEditorScreen.selectedTool] != null) {
            ToolGroup group = editor.hotbarSlots[ImageEditorScreen.selectedTool];
            // For an indicator group whose main tool is A and active alt is B this yields "A (B)";
            // a swappable group shows just the alt tool's name, since that alt then fills the
            // slot.
            if (group.mode == ToolGroupMode.INDICATOR) {
                // indicator groups show the active alt tool next to the main tool's name
                if (group.activeAltTool != null && group.activeAltTool != group.mainTool) {
                    toolName = group.mainTool.getName() + " (" + group.activeAltTool.getName() + ")";
                } else {
                    toolName = group.mainTool.getName();
                }
            } else {
                if (group.activeAltTool != null) {
                    toolName = group.activeAltTool.getName();
                } else {
                    toolName = group.mainTool.getName();
                }
            }
        }

        if (!toolName.isEmpty()) {
            int nameW = font.m_92895_(toolName);
            // Centres the label over the bar using the measured text width, 15 px above it.
            int nameX = hotbarX + hotbarWidth / 2 - nameW / 2;
            int nameY = hotbarY - 15;

            int bg = 0x4D100010; // alpha 0x4D, about 30% opacity
            int border1 = 0x4D5000FF; // Top (lighter)
            int border2 = 0x4D28007F; // Bottom (darker)

            // just draw the body
            guiGraphics.m_280509_(nameX - 4, nameY - 4, nameX + nameW + 4, nameY + 12, bg);
            // Besides the main body, these four one-pixel strips extend the box by one pixel on
            // each side while leaving its corner pixels out, which gives the label a rounded
            // outline.
            guiGraphics.m_280509_(nameX - 5, nameY - 3, nameX - 4, nameY + 11, bg);
            guiGraphics.m_280509_(nameX + nameW + 4, nameY - 3, nameX + nameW + 5, nameY + 11, bg);
            guiGraphics.m_280509_(nameX - 4, nameY - 5, nameX + nameW + 4, nameY - 4, bg);
            guiGraphics.m_280509_(nameX - 4, nameY + 12, nameX + nameW + 4, nameY + 13, bg);

            // gradient border
            guiGraphics.m_280024_(nameX - 4, nameY - 3, nameX - 3, nameY + 11, border1, border2);
            // The side edges fade from the lighter to the darker colour top to bottom, and the
            // flat top and bottom lines use those same two colours so the ends match.
            guiGraphics.m_280024_(nameX + nameW + 3, nameY - 3, nameX + nameW + 4, nameY + 11, border1, border2);
            guiGraphics.m_280509_(nameX - 4, nameY - 4, nameX + nameW + 4, nameY - 3, border1);
            guiGraphics.m_280509_(nameX - 4, nameY + 11, nameX + nameW + 4, nameY + 12, border2);

            // Alpha 0xB2 makes the white text about 70% opaque; it is drawn without a shadow.
            guiGraphics.m_280056_(font, toolName, nameX, nameY, 0xB2FFFFFF, false);
        }

        // Resets any tint before the bar texture so it draws in its own colours.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, EditorIcons.WIDGETS_TEXTURE);
        TextureHelper.blitWithBlend(guiGraphics, EditorIcons.WIDGETS_TEXTURE, hotbarX, hotbarY, hotbarWidth, hotbarHeight, 0, 0,
                hotbarWidth, hotbarHeight, 256, 256);

        // renderPage, not currentHotbarPage, decides which nine tools are drawn below; holding the
        // quick colour picker key shows page index 1 without changing the stored page.
        int renderPage = ImageEditorScreen.currentHotbarPage;
        if (ChimageKeybinds.isQuickColorPickerDown()) {
            renderPage = 1; // force quick selector to show on page 2
        }

        // selection highlight only if current page matches currently selected tool
        if ((ImageEditorScreen.selectedTool / 9) == renderPage) {
            // The selected index is global, so for selectedTool 12 the page is 12 / 9 = 1 and the
            // slot offset is 12 % 9 = 3, giving selectorX = hotbarX - 1 + 60.
            int slotOffset = ImageEditorScreen.selectedTool % 9;
            int selectorX = hotbarX - 1 + (slotOffset * 20);
            boolean drawHotbarSelector = true;
            if (editor.hotbarSlots[ImageEditorScreen.selectedTool] != null) {
                ToolGroup group = editor.hotbarSlots[ImageEditorScreen.selectedTool];
                // An expanded indicator group gets its highlight inside the submenu instead, and
                // an active eraser hides the slot highlight because the off-hand frame shows the
                // selection then.
                if (group.mode == ToolGroupMode.INDICATOR && group.isExpanded)
                    drawHotbarSelector = false;
            }
            if (drawHotbarSelector && !ImageEditorScreen.isEraserActive) {
                TextureHelper.blitWithBlend(guiGraphics, EditorIcons.WIDGETS_TEXTURE, selectorX, hotbarY - 1, 24, 24, 0, 22, 24,
                        24, 256, 256);
            }
        }

        // draw green selector for quick select
        if (ChimageKeybinds.isQuickColorPickerDown() && ImageEditorScreen.selectedTool != ImageEditorScreen.TOOL_COLORPICKER) {
            // force offset to slot 0
            int qSelectorX = hotbarX - 1 + 0;
            // The green tint marks slot 0 of the forced page as the quick-pick target; it is reset
            // right after so later draws are not tinted.
            RenderSystem.setShaderColor(0.0F, 1.0F, 0.0F, 1.0F);
            guiGraphics.m_280163_(EditorIcons.WIDGETS_TEXTURE, qSelectorX, hotbarY - 1, 0, 22, 24, 24, 256, 256);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // offhand slot
        boolean mainHandRight = Minecraft.m_91087_().f_91066_.m_232107_().m_231551_() == HumanoidArm.RIGHT;
        // The off-hand slot sits on the side away from the main hand: 33 px left of the bar when
        // the main arm is right, otherwise 4 px past the bar's right edge.
        int offhandX = mainHandRight ? (hotbarX - 29 - 4) : (hotbarX + hotbarWidth + 4);
        int offhandY = hotbarY - 1;

        // top-left corner of background/border
        int uOff = mainHandRight ? 24 : 53;

        // uOff 24 and 53 pick the two mirrored 29x24 frames from the widget sheet, one per side.
        guiGraphics.m_280163_(EditorIcons.WIDGETS_TEXTURE, offhandX, offhandY, uOff, 22, 29, 24, 256, 256);

        if (ImageEditorScreen.isEraserActive) {
            // The 24x24 selector frame is shifted so that it sits over the eraser icon in either
            // mirrored frame.
            int hOff = mainHandRight ? -1 : 6;
            guiGraphics.m_280163_(EditorIcons.WIDGETS_TEXTURE, offhandX + hOff, offhandY, 0, 22, 24, 24, 256, 256);
        }

        // page navigation arrows from recipe_book
        // left arrow at u=14, v=208 (12x17)
        // right arrow at u=1, v=208 (12x17)
        int arrowWidth = 12;
        int arrowHeight = 17;
        // The arrows go on the other side of the bar from the off-hand slot, so the two never
        // overlap.
        int arrowsX = mainHandRight ? (hotbarX + hotbarWidth + 4) : (hotbarX - arrowWidth * 2 - 8);
        int arrowsY = hotbarY + 2;

        ResourceLocation RECIPE_BOOK_TEX = ResourceHelper
                .create("minecraft", "textures/gui/recipe_book.png");

        // draw left arrow
        boolean canGoLeft = renderPage > 0;
        // Hover is only reported when the arrow can act, so a disabled arrow keeps its plain
        // sprite; v 226 is the hovered row and 208 the normal one.
        boolean leftHovered = canGoLeft && mouseX >= arrowsX && mouseX <= arrowsX + arrowWidth &&
                mouseY >= arrowsY && mouseY <= arrowsY + arrowHeight;

        int leftU = 14; // Left arrow left edge

        // Halving the tint greys the disabled arrow; the reset after the draw keeps that grey from
        // leaking into later draws.
        if (!canGoLeft)
            RenderSystem.setShaderColor(0.5F, 0.5F, 0.5F, 1F);
        guiGraphics.m_280218_(RECIPE_BOOK_TEX, arrowsX, arrowsY, leftU, leftHovered ? 226 : 208, arrowWidth,
                arrowHeight);
        if (!canGoLeft)
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // draw right arrow
        int rightArrowX = arrowsX + arrowWidth + 2;
        // Only pages 0 and 1 exist, so the right arrow is live only on page 0.
        boolean canGoRight = renderPage < 1;
        boolean rightHovered = canGoRight && mouseX >= rightArrowX && mouseX <= rightArrowX + arrowWidth &&
                mouseY >= arrowsY && mouseY <= arrowsY + arrowHeight;

        int rightU = 1; // Right arrow left edge
        if (!canGoRight)
            RenderSystem.setShaderColor(0.5F, 0.5F, 0.5F, 1F);
        guiGraphics.m_280218_(RECIPE_BOOK_TEX, rightArrowX, arrowsY, rightU, rightHovered ? 226 : 208, arrowWidth,
                arrowHeight);
        if (!canGoRight)
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // tool slots
        for (int i = 0; i < 9; i++) {
            // The slot index on the page plus nine per page; page 1 reads entries 9 to 17 of
            // hotbarSlots.
            int actualSlot = renderPage * 9 + i;
            ToolGroup group = editor.hotbarSlots[actualSlot];

            int hitX = hotbarX + (i * 20);
            // hitX is the slot's 20 px cell used for hit tests, and slotX the icon position inset
            // 3 px inside it.
            int slotX = hotbarX + 3 + (i * 20);
            int slotY = hotbarY + 3;

            // skip empty
            if (group == null)
                continue;

            // expand groups with alts while the slot or its submenu is hovered
            if (!group.altTools.isEmpty()) {
                // Only groups with alt tools expand. The submenu area counts as hover only while
                // the group is already expanded, so the pointer can move up from the slot into the
                // menu without it closing.
                boolean isHovered = false;
                if (mouseX >= hitX && mouseX <= hitX + 20 && mouseY >= hotbarY && mouseY <= hotbarY + 22) {
                    isHovered = true;
                } else if (group.isExpanded) {
                    int expandedHeight = group.altTools.size() * 20;
                    // With two alt tools the submenu covers 40 px, so hover reaches up to hotbarY
                    // - 41.
                    int subYStart = hotbarY - 1 - expandedHeight;
                    if (mouseX >= hitX && mouseX <= hitX + 20 && mouseY >= subYStart && mouseY <= hotbarY) {
                        isHovered = true;
                    }
                }

                if (isHovered) {
                    group.isExpanded = true;
                } else {
                    group.isExpanded = false;
                }
            }

            // draw main icon
            ITool toolToDraw = group.mainTool;

            // A swappable group shows its chosen alt in the slot. An indicator group shows its
            // main tool unless its slot is selected and collapsed, in which case the active alt is
            // shown.
            if (group.mode == ToolGroupMode.SWAPPABLE && group.activeAltTool != null) {
                toolToDraw = group.activeAltTool;
            } else if (group.mode == ToolGroupMode.INDICATOR && group.isExpanded
                    && ImageEditorScreen.selectedTool == actualSlot) {
                toolToDraw = group.mainTool;
            } else if (group.mode == ToolGroupMode.INDICATOR) {
                // show the active alt tool while this slot is selected and collapsed
                if (ImageEditorScreen.selectedTool == actualSlot && !group.isExpanded && group.activeAltTool != null) {
                    toolToDraw = group.activeAltTool;
                } else {
                    toolToDraw = group.mainTool;
                }
            }

            if (toolToDraw != null) {
                EditorRenderUtils.renderIcon(guiGraphics, toolToDraw.getIcon(), slotX, slotY);
            }

            // draw alt items and bg if expanded
            if (group.isExpanded) {
                // Alt items stack upward from 21 px above the bar, 20 px apart: index 0 at hotbarY
                // - 21, index 1 at hotbarY - 41, and so on.
                int subY = hotbarY - 21;
                VerticalHotbarBuilder.render(guiGraphics, slotX, subY, group.altTools.size());

                // draw selection highlight for currently selected alt tool
                int selY = subY;
                for (int j = 0; j < group.altTools.size(); j++) {
                    // The frame marks the active alt only for the selected indicator group; an
                    // activeAltTool that is not in the list gives indexOf -1, so no frame is
                    // drawn.
                    if (ImageEditorScreen.selectedTool == actualSlot && group.mode == ToolGroupMode.INDICATOR
                            && group.altTools.indexOf(group.activeAltTool) == j) {
                        guiGraphics.m_280163_(EditorIcons.WIDGETS_TEXTURE, slotX - 4, selY - 4, 0, 22, 24, 24, 256, 256);
                    }
                    selY -= 20;
                }

                // draw icons
                int iconY = subY;
                for (int j = 0; j < group.altTools.size(); j++) {
                    ITool subTool = group.altTools.get(j);
                    // In a swappable group the main tool is shown in place of the alt that
                    // currently fills the slot, so the submenu always offers the tool not in use.
                    if (group.mode == ToolGroupMode.SWAPPABLE && subTool == group.activeAltTool) {
                        subTool = group.mainTool;
                    }
                    EditorRenderUtils.renderIcon(guiGraphics, subTool.getIcon(), slotX, iconY);
                    iconY -= 20;
                }
            }
        }

        // eraser icon
        int eraserX = offhandX + (mainHandRight ? 3 : 10);
        // The icon offset differs per side to centre the eraser in the mirrored frame.
        int eraserY = offhandY + 4;
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.ERASER_ICON, eraserX, eraserY);

        // undo button
        int undoX = eyeBtnX + 25;
        int undoY = eyeBtnY;
        // When undo or redo is not possible the button reports no hover and its icon is drawn with
        // the final flag set.
        boolean canUndo = EditorStateManager.historyManager.canUndo();
        boolean undoHovered = canUndo && mouseX >= undoX && mouseX <= undoX + 20 && mouseY >= undoY
                && mouseY <= undoY + 20;

        // redo button
        int redoX = undoX + 25;
        int redoY = eyeBtnY;
        // Redo sits 25 px right of undo, which puts it 60 px from the left edge.
        boolean canRedo = EditorStateManager.historyManager.canRedo();
        boolean redoHovered = canRedo && mouseX >= redoX && mouseX <= redoX + 20 && mouseY >= redoY
                && mouseY <= redoY + 20;

        EditorRenderUtils.renderButton(guiGraphics, undoX, undoY, 20, 20, undoHovered, canUndo);
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.UNDO_ICON, undoX + 2, undoY + 2, 16, 16, !canUndo);

        EditorRenderUtils.renderButton(guiGraphics, redoX, redoY, 20, 20, redoHovered, canRedo);
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.REDO_ICON, redoX + 2, redoY + 2, 16, 16, !canRedo);

        // accept button
        int acceptWidth = 20;
        // Accept is 10 px from the right edge and cancel is 5 px to its left; on a 400 px wide
        // screen acceptX is 370 and cancelX is 345.
        int acceptX = width - acceptWidth - 10;
        int acceptY = height - 30;
        boolean acceptHovered = mouseX >= acceptX && mouseX <= acceptX + acceptWidth && mouseY >= acceptY
                && mouseY <= acceptY + 20;

        // cancel button
        int cancelWidth = 20;
        int cancelX = acceptX - cancelWidth - 5;
        int cancelY = height - 30;
        boolean cancelHovered = mouseX >= cancelX && mouseX <= cancelX + cancelWidth && mouseY >= cancelY
                && mouseY <= cancelY + 20;

        EditorRenderUtils.renderButton(guiGraphics, cancelX, cancelY, cancelWidth, 20, cancelHovered, true);
        // The cancel icon is 14x14 inset 3 px, against 16x16 inset 2 px for the other buttons.
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.CANCEL_ICON, cancelX + 3, cancelY + 3, 14, 14, false);

        EditorRenderUtils.renderButton(guiGraphics, acceptX, acceptY, acceptWidth, 20, acceptHovered, true);
        EditorRenderUtils.renderIcon(guiGraphics, EditorIcons.ACCEPT_ICON, acceptX + 2, acceptY + 2, 16, 16, false);

        // [IMMERSIVE PAINTINGS BUTTON ABOVE CANCEL]
        if (ImmersivePaintingsCompat.isLoaded()) {
            // Shown only when the compat layer reports the mod loaded; it is a 45x45 square 5 px
            // above cancel, so ipY is height - 80.
            int ipWidth = 45;
            int ipHeight = 45;
            int ipX = cancelX; // Aligned with cancel
            int ipY = cancelY - ipHeight - 5;
            boolean ipHovered = mouseX >= ipX && mouseX <= ipX + ipWidth && mouseY >= ipY && mouseY <= ipY + ipHeight;

            ResourceLocation WIDGETS = ResourceHelper
                    .create("chimage", "textures/gui/widgets.png");

            // Row 1 of the button strip is the normal look and row 2 the hovered one; rows are 20
            // px apart starting from v = 46.
            int v = ipHovered ? 2 : 1;
            RenderSystem.setShaderTexture(0, WIDGETS);

            ResourceLocation IP_ICON = ResourceHelper
                    .create("chimage", "textures/gui/ip.png");

            int iconSize = 41;
            int offset = (ipWidth - iconSize) / 2; // Centers it
            
            // Draw the 200px wide button texture in left/right halves so its edges stay intact
            int hw1 = ipWidth / 2;
            // 45 splits into 22 and 23 px; the right half samples the last 23 px of the 200 px
            // source (u = 177), so both outer edges of the source show.
            int hw2 = ipWidth - hw1;
            
            // Draw top part
            guiGraphics.m_280411_(WIDGETS, ipX, ipY, hw1, 3, 0, 46 + (v * 20), hw1, 3, 256, 256);
            guiGraphics.m_280411_(WIDGETS, ipX + hw1, ipY, hw2, 3, 200 - hw2, 46 + (v * 20), hw2, 3, 256, 256);
            
            // Draw middle part (center slice) - the 14px source rows are stretched to the full inner height
            guiGraphics.m_280411_(WIDGETS, ipX, ipY + 3, hw1, ipHeight - 6, 0, 49 + (v * 20), hw1, 14, 256, 256);
            // The top and bottom keep their 3 px source rows at full scale, and only the 14 middle
            // rows are stretched to 39 px, which keeps the edge lines one texel thick.
            guiGraphics.m_280411_(WIDGETS, ipX + hw1, ipY + 3, hw2, ipHeight - 6, 200 - hw2, 49 + (v * 20), hw2, 14, 256, 256);

            // Draw bottom part
            guiGraphics.m_280411_(WIDGETS, ipX, ipY + ipHeight - 3, hw1, 3, 0, 46 + 17 + (v * 20), hw1, 3, 256, 256);
            guiGraphics.m_280411_(WIDGETS, ipX + hw1, ipY + ipHeight - 3, hw2, 3, 200 - hw2, 46 + 17 + (v * 20), hw2, 3, 256, 256);
            
            // The offset (45 - 41) / 2 = 2 centres the 41 px icon.
            EditorRenderUtils.renderIcon(guiGraphics, IP_ICON, ipX + offset, ipY + offset, iconSize, iconSize, false);
        }
    }

    /**
     * Hit-tests one click using the same layout as renderHotbar and returns true when the click
     * was consumed. The order matters: info and visibility first, then, only while the UI is
     * shown, undo, redo, accept, cancel, export, page arrows, submenus and slots, filler areas of
     * the bar, and finally the eraser slot.
     */
    public static boolean mouseClicked(ImageEditorScreen screen, double mouseX, double mouseY, int button) {
        // Only the left button is handled; any other button is left to the caller.
        if (button != 0)
            return false;
        int width = screen.f_96543_;
        int height = screen.f_96544_;

        int eyeBtnX = 10;
        int eyeBtnY = height - 30;

        // info button
        int infoBtnY = eyeBtnY - 25;
        // A click on the info button when the tool has no explanation, or while the UI is hidden,
        // falls through unconsumed, in line with how the button is drawn.
        if (!screen.uiHidden && mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20 && mouseY >= infoBtnY && mouseY <= infoBtnY + 20) {
            ITool currentToolForInfo = screen.getActiveTool();
            if (TooltipManager.getToolExplanation(currentToolForInfo) != null) {
                screen.playClickSound();
                infoButtonClicked = true;
                return true;
            }
        }

        // The eye is tested even while the UI is hidden, so the toggle still works then.
        if (mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20 && mouseY >= eyeBtnY && mouseY <= eyeBtnY + 20) {
            screen.playClickSound();
            screen.uiHidden = !screen.uiHidden;
            ChimageToast.add("Image Editor",
                    screen.uiHidden ? "Editor UI Hidden" : "Editor UI Shown");
            return true;
        }

        // With the UI hidden nothing else is clickable, so the click passes through.
        if (screen.uiHidden)
            return false;

        // undo button
        int undoX = eyeBtnX + 25;
        int undoY = eyeBtnY;
        // Clicks on a disabled undo or redo fall through to the later checks.
        if (EditorStateManager.historyManager.canUndo() && mouseX >= undoX && mouseX <= undoX + 20 && mouseY >= undoY
                && mouseY <= undoY + 20) {
            screen.playClickSound();
            EditorStateManager.undo();
            return true;
        }

        // redo button
        int redoX = undoX + 25;
        int redoY = eyeBtnY;
        if (EditorStateManager.historyManager.canRedo() && mouseX >= redoX && mouseX <= redoX + 20 && mouseY >= redoY
                && mouseY <= redoY + 20) {
            screen.playClickSound();
            EditorStateManager.redo();
            return true;
        }

        // accept button
        int acceptWidth = 20;
        int acceptX = width - acceptWidth - 10;
        int acceptY = height - 30;
        if (mouseX >= acceptX && mouseX <= acceptX + acceptWidth && mouseY >= acceptY
                && mouseY <= acceptY + 20) {
            screen.playClickSound();
            screen.m_7379_();
            return true;
        }

        // cancel button
        int cancelWidth = 20;
        int cancelX = acceptX - cancelWidth - 5;
        int cancelY = height - 30;
        if (mouseX >= cancelX && mouseX <= cancelX + cancelWidth && mouseY >= cancelY
                && mouseY <= cancelY + 20) {
            screen.playClickSound();
            // Cancel restores the initial state and raw bytes once closing has put down the tool, so
            // neither the edits nor a text box still being typed are kept.
            byte[] rawData = ImageUploader.pendingRawData;
            screen.m_7379_();
            EditorStateManager.revertToInitialState();
            ImageUploader.pendingRawData = rawData;
            return true;
        }

        // [IMMERSIVE PAINTINGS BUTTON]
        if (ImmersivePaintingsCompat.isLoaded()) {
            int ipWidth = 45;
            int ipHeight = 45;
            int ipX = cancelX;
            int ipY = cancelY - ipHeight - 5;
            if (mouseX >= ipX && mouseX <= ipX + ipWidth && mouseY >= ipY && mouseY <= ipY + ipHeight) {
                // Opens the export screen with this editor as its parent and the current pending
                // image.
                screen.playClickSound();
                // Open Export immediately
                Minecraft.m_91087_().m_91152_(
                        new ImmersiveExportScreen(screen, ImageUploader.pendingImage));
                return true;
            }
        }

        int hotbarWidth = 182;
        int hotbarHeight = 22;
        int hotbarX = (width - hotbarWidth) / 2;
        int hotbarY = height - hotbarHeight - 4;

        // page navigation arrows
        boolean mainHandRight = Minecraft.m_91087_().f_91066_.m_232107_().m_231551_() == HumanoidArm.RIGHT;
        int arrowWidth = 12;
        int arrowHeight = 17;
        int arrowsX = mainHandRight ? (hotbarX + hotbarWidth + 4) : (hotbarX - arrowWidth * 2 - 8);
        int arrowsY = hotbarY + 2;

        // check left arrow click
        boolean canGoLeft = ImageEditorScreen.currentHotbarPage > 0;
        // Page changes are absolute values because only pages 0 and 1 exist.
        if (canGoLeft && mouseX >= arrowsX && mouseX <= arrowsX + arrowWidth &&
                mouseY >= arrowsY && mouseY <= arrowsY + arrowHeight) {
            screen.playClickSound();
            ImageEditorScreen.currentHotbarPage = 0;
            return true;
        }

        // check right arrow click
        int rightArrowX = arrowsX + arrowWidth + 2;
        boolean canGoRight = ImageEditorScreen.currentHotbarPage < 1;
        if (canGoRight && mouseX >= rightArrowX && mouseX <= rightArrowX + arrowWidth &&
                mouseY >= arrowsY && mouseY <= arrowsY + arrowHeight) {
            screen.playClickSound();
            ImageEditorScreen.currentHotbarPage = 1;
            return true;
        }

        // tool slots click (manual hit detection)
        for (int i = 0; i < 9; i++) {
            // Uses the same page-relative slot arithmetic as rendering; an expanded group's
            // submenu is checked before its slot, so an alt item can be picked.
            int actualSlot = ImageEditorScreen.currentHotbarPage * 9 + i;
            ToolGroup group = screen.hotbarSlots[actualSlot];
            int hitX = hotbarX + (i * 20);

            // handle clicks in expanded area
            if (group != null && group.isExpanded) {
                int subY = hotbarY - 21;
                for (int j = 0; j < group.altTools.size(); j++) {
                    // Each alt item's hit box reaches 2 px above its 20 px cell, and items step up
                    // 20 px at a time, as in the drawing.
                    if (mouseX >= hitX && mouseX <= hitX + 20 && mouseY >= subY - 2 && mouseY <= subY + 20) {
                        ITool subTool = group.altTools.get(j);
                        // Picking the entry that shows the main tool in a swappable group makes
                        // the main tool active again; otherwise the picked alt becomes active.
                        if (group.mode == ToolGroupMode.SWAPPABLE && subTool == group.activeAltTool) {
                            subTool = group.mainTool;
                        }
                        group.activeAltTool = subTool;
                        ImageEditorScreen.selectedTool = actualSlot;
                        ImageEditorScreen.isEraserActive = false;
                        screen.playClickSound();
                        // Choosing an alt selects the slot, drops the eraser and collapses every
                        // group.
                        for (ToolGroup g : screen.hotbarSlots) {
                            if (g != null) {
                                g.isExpanded = false;
                            }
                        }
                        return true;
                    }
                    subY -= 20;
                }
            }

            if (mouseX >= hitX && mouseX <= hitX + 20 && mouseY >= hotbarY && mouseY <= hotbarY + 22) {
                // An indicator slot consumes the click without changing the selection; its tools
                // are chosen only through the submenu.
                if (group != null && group.mode == ToolGroupMode.INDICATOR) {
                    return true;
                } else {
                    if (ImageEditorScreen.selectedTool == actualSlot) {
                        // Clicking the already-selected slot first turns the eraser off; if the
                        // eraser was off, a swappable group with alts toggles its submenu. Either
                        // way the click is consumed.
                        if (ImageEditorScreen.isEraserActive) {
                            ImageEditorScreen.isEraserActive = false;
                            screen.playClickSound();
                            return true;
                        } else if (group != null && group.mode == ToolGroupMode.SWAPPABLE && !group.altTools.isEmpty()) {
                            group.isExpanded = !group.isExpanded;
                            screen.playClickSound();
                        }
                        return true;
                    } else {
                        // Switching tools commits and clears a floating selection before the new
                        // tool becomes active. An empty slot can also be selected here, since a
                        // null group takes this path.
                        if (SelectionManager.hasFloatingLayer()) {
                            SelectionManager.commit(screen);
                            SelectionManager.clearSelection();
                        }
                        screen.playClickSound();
                        ImageEditorScreen.selectedTool = actualSlot;
                        ImageEditorScreen.isEraserActive = false;

                        // collapse the other groups and close the text background color picker
                        for (int gIdx = 0; gIdx < screen.hotbarSlots.length; gIdx++) {
                            if (gIdx != i && screen.hotbarSlots[gIdx] != null) {
                                screen.hotbarSlots[gIdx].isExpanded = false;
                            }
                        }
                        if (ImageEditorScreen.selectedTool != ImageEditorScreen.TOOL_TEXT) {
                            // The text background colour picker only stays open while the text
                            // tool is selected.
                            ImageEditorScreen.textBackgroundColorPicker.isExpanded = false;
                        }

                        // if clicking on resize/crop dont wait for mouse press/init state
                        if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE && ImageUploader.pendingImage != null) {
                            // Resize opens at the image's current size and 100% scale, with a
                            // preview built at once.
                            ResizeManager.resizeWStr = String.valueOf(ImageUploader.pendingImage.getWidth());
                            ResizeManager.resizeHStr = String.valueOf(ImageUploader.pendingImage.getHeight());
                            ResizeManager.resizeScale = 100;
                            ResizeManager.generateResizePreview();
                        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP && ImageUploader.pendingImage != null && CropManager.cropStartX == -1) {
                            // Crop starts as the whole image, but only when cropStartX is -1, so
                            // an existing crop rectangle survives reselecting the tool.
                            CropManager.cropStartX = 0;
                            CropManager.cropStartY = 0;
                            CropManager.cropEndX = ImageUploader.pendingImage.getWidth();
                            CropManager.cropEndY = ImageUploader.pendingImage.getHeight();
                        }

                        return true;
                    }
                }
            }
        }

        // check if clicking empty space within hotbar
        if (mouseX >= hotbarX && mouseX <= hotbarX + hotbarWidth && mouseY >= hotbarY - 30
                && mouseY <= hotbarY + hotbarHeight) {
            // Clicks anywhere over the bar or the 30 px above it are consumed, so they do not
            // reach whatever handles unconsumed clicks.
            return true;
        }

        // check if clicking empty space within expanded submenus
        for (int i = 0; i < 9; i++) {
            // Reads entries 0 to 8; topY is the top item's y, so with three alts it is hotbarY -
            // 61, and a 5 px margin is allowed above it.
            ToolGroup group = screen.hotbarSlots[i];
            if (group != null && group.isExpanded) {
                int hitX = hotbarX + (i * 20);
                int topY = (hotbarY - 21) - (group.altTools.size() - 1) * 20;
                if (mouseX >= hitX && mouseX <= hitX + 20 && mouseY >= topY - 5 && mouseY <= hotbarY) {
                    return true;
                }
            }
        }

        // offhand slot click
        int offhandX = mainHandRight ? (hotbarX - 29 - 4) : (hotbarX + hotbarWidth + 4);
        // The eraser slot's 29x24 area; the sound plays only when the eraser was not already
        // active, and the click is consumed either way.
        if (mouseX >= offhandX && mouseX <= offhandX + 29 && mouseY >= hotbarY
                && mouseY <= hotbarY + 24) {
            if (!ImageEditorScreen.isEraserActive)
                screen.playClickSound();
            ImageEditorScreen.isEraserActive = true;
            return true;
        }

        // The click is not on any toolbar element, so the caller handles it.
        return false;
    }

}
