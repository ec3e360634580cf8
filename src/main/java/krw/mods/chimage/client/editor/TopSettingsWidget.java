/*
 * Draws the image editor's top settings bar and handles left clicks on it. renderTopSettings uses
 * the selected tool constant and the active tool's class to choose one group of controls. It takes
 * each control's position from TopBarControls.forEditor and reads option values from static fields
 * on ImageEditorScreen, ResizeManager, CropManager, ExpandManager and SelectionManager.
 * mouseClicked serves the text overflow menu first when it is open, ignores clicks below the bar,
 * and passes the rest to handleDefinedControlClick, which flips or sets the matching static field.
 * The only state held here is textOverflowOpen: a click on the overflow button sets it, and
 * renderTopSettings or a later click clears it.
 */
package krw.mods.chimage.client.editor;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.editor.tools.ArrowTool;
import krw.mods.chimage.client.editor.tools.BoxSelectTool;
import krw.mods.chimage.client.editor.tools.CircleSelectTool;
import krw.mods.chimage.client.editor.tools.CircleTool;
import krw.mods.chimage.client.editor.tools.ExpandTool;
import krw.mods.chimage.client.editor.tools.ITool;
import krw.mods.chimage.client.editor.tools.LassoSelectTool;
import krw.mods.chimage.client.editor.tools.LineTool;
import krw.mods.chimage.client.editor.tools.SelectIndicatorTool;
import krw.mods.chimage.client.editor.tools.SprayTool;
import krw.mods.chimage.client.editor.tools.SquareTool;
import krw.mods.chimage.client.editor.tools.TriangleTool;
import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Has only static members, so every editor that calls it shares the single overflow-menu flag
 * below.
 */
public class TopSettingsWidget {

    /**
     * Set to true only by a click on TEXT_OVERFLOW. renderTopSettings clears it whenever the text
     * tool is not selected or the text options fit. mouseClicked clears it on any left click while
     * open that misses the three option rows, including a click on the menu's title row.
     */
    private static boolean textOverflowOpen = false;

    public static boolean isTextOverflowOpen() {
        return textOverflowOpen;
    }

    /**
     * Uses the bounds' full size for the button frame, highlighted while the mouse is inside. The
     * 16x16 icon is inset 2 pixels, so in the 20x20 bounds used here it sits centred: 2 + 16 + 2 =
     * 20.
     */
    private static void renderIconButton(GuiGraphics g, TopBarLayout.Bounds bounds, ResourceLocation icon, int mouseX, int mouseY) {
        EditorRenderUtils.renderButton(g, bounds.x, bounds.y, bounds.width, bounds.height, bounds.contains(mouseX, mouseY), true);
        EditorRenderUtils.renderIcon(g, icon, bounds.x + 2, bounds.y + 2, 16, 16, false);
    }

    /**
     * Same frame as renderIconButton, but the icon is 14x14 and inset 3 pixels (3 + 14 + 3 = 20),
     * so it is still centred but smaller. The cancel and discard buttons use this one and the
     * accept buttons use the 16-pixel variant.
     */
    private static void renderActionButton(GuiGraphics g, TopBarLayout.Bounds bounds, ResourceLocation icon, int mouseX, int mouseY) {
        EditorRenderUtils.renderButton(g, bounds.x, bounds.y, bounds.width, bounds.height, bounds.contains(mouseX, mouseY), true);
        EditorRenderUtils.renderIcon(g, icon, bounds.x + 3, bounds.y + 3, 14, 14, false);
    }

    /**
     * The whole bounds get the border colour (white when focused, grey otherwise). Then the bounds
     * inset by one pixel get black, and the value text goes 4 pixels in from the top-left corner.
     */
    private static void renderValueField(GuiGraphics g, Font font, TopBarLayout.Bounds bounds, String value, boolean focused) {
        int borderColor = focused ? 0xFFFFFFFF : 0xFFAAAAAA;
        // The caret blinks with wall-clock time: an underscore is appended during the first 500 ms
        // of each second, and only while the field is focused.
        String text = value + (focused && System.currentTimeMillis() % 1000 < 500 ? "_" : "");
        g.m_280509_(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, borderColor);
        g.m_280509_(bounds.x + 1, bounds.y + 1, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1, 0xFF000000);
        g.m_280056_(font, text, bounds.x + 4, bounds.y + 4, 0xFFFFFF, false);
    }

    /**
     * The handle offset is value / maximum scaled to the width and clamped to 0..width. For
     * example, value 50, maximum 100 and width 100 give 0.5 * 100 = 50, while value 150 with
     * maximum 100 gives 150, which is clamped to 100. Every caller passes a maximum of 100 or 200.
     */
    private static void renderSlider(GuiGraphics g, TopBarLayout.Bounds bounds, int value, int maximum) {
        int handleX = Math.max(0, Math.min(bounds.width, (int) Math.round((double) value / maximum * bounds.width)));
        // The track is a 4-pixel band (y+8 to y+12) across the full width. The handle is 4 wide
        // and 12 tall (y+4 to y+16) and centred on handleX, so at either end it overhangs the
        // bounds by 2 pixels.
        g.m_280509_(bounds.x, bounds.y + 8, bounds.x + bounds.width, bounds.y + 12, 0xFF555555);
        g.m_280509_(bounds.x + handleX - 2, bounds.y + 4, bounds.x + handleX + 2, bounds.y + 16, 0xFFFFFFFF);
    }

    /**
     * Works in three stages: the bar backdrop, then exactly one tool-specific group from a
     * first-match if/else chain, then the overflow menu, the colour preview and the background
     * toggle, which are shown whatever the tool. The order of the chain decides which group wins
     * when several conditions hold at once.
     */
    public static void renderTopSettings(ImageEditorScreen editor, GuiGraphics g, int mouseX, int mouseY,
                                          Font font, int screenW, int screenH) {
        // The bar is 24 pixels tall. A translucent dark overlay covers the tiled texture, and a
        // 1-pixel opaque line follows at y 24.
        EditorRenderUtils.renderTiledBackground(g, 0, 0, screenW, 24);
        g.m_280509_(0, 0, screenW, 24, 0xC8000000);
        g.m_280509_(0, 24, screenW, 25, 0xFF000000);

        ITool activeTool = editor.getActiveTool();
        TopBarControls controls = TopBarControls.forEditor(editor);
        // The shape tools are the square, circle and triangle tools. The line and arrow tools form
        // a separate group, and both flags test the active tool's class, not the selected tool
        // constant.
        boolean isShapeTool = activeTool instanceof SquareTool || activeTool instanceof CircleTool || activeTool instanceof TriangleTool;
        boolean isLineOrArrow = activeTool instanceof LineTool || activeTool instanceof ArrowTool;
        boolean isSprayTool = activeTool instanceof SprayTool;

        // The eraser flag sends control into this group whatever tool is selected. That is why the
        // later colour picker and crop branches also require the eraser to be off.
        if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_PEN || isSprayTool || ImageEditorScreen.isEraserActive || isShapeTool || isLineOrArrow) {
            // One 20x20 preset button per penSizes entry, all at y 2. A button is highlighted when
            // hovered or when its size equals the current penSize, and that size's dot turns
            // green.
            for (int index = 0; index < editor.penSizes.length; index++) {
                int s = editor.penSizes[index];
                TopBarLayout.Bounds sizeButton = controls.getPreset(index);
                int sizeX = sizeButton.x;
                boolean sHovered = sizeButton.contains(mouseX, mouseY);
                EditorRenderUtils.renderButton(g, sizeX, 2, 20, 20, sHovered || ImageEditorScreen.penSize == s, true);

                int cX = sizeX + 10, cY = 12;
                // The preview dot's radius uses integer division: size 5 gives radius 2, and size
                // 1 gives radius 0.
                int r = s / 2;
                int color = ImageEditorScreen.penSize == s ? 0xFF55FF55 : 0xFFFFFFFF;

                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(-0.5f, -0.5f, 0.0f);
                EditorRenderUtils.fillCircle(g, cX, cY, r, color);
                g.m_280168_().m_85849_();
            }

            // The pen size field and slider are drawn for every tool in this group, including the
            // eraser, shape, line and arrow tools. The slider maximum of 100 matches the 1..100
            // clamp applied when the slider is clicked.
            renderValueField(g, font, controls.get(TopBarControls.Id.PEN_SIZE_FIELD), String.valueOf(ImageEditorScreen.penSize), editor.isSizeInputFocused);

            renderSlider(g, controls.get(TopBarControls.Id.PEN_SIZE_SLIDER), ImageEditorScreen.penSize, 100);

            // The eraser is checked before spray, so when the eraser flag is set the Hard Erase
            // option replaces the spray options even while a spray tool is active.
            if (ImageEditorScreen.isEraserActive) {
                // The box shows as checked when the stored flag is set or Screen.m_96638_()
                // returns true. A click toggles only the stored flag, so the m_96638_ part affects
                // display here, not the saved option. Several toggles below follow the same
                // pattern.
                boolean fullErase = Screen.m_96638_() || ImageEditorScreen.fullEraseCheckboxChecked;
                int cbX = controls.get(TopBarControls.Id.ERASER_HARD).x;
                int cbY = 2;
                boolean cbHovered = controls.get(TopBarControls.Id.ERASER_HARD).contains(mouseX, mouseY);
                EditorRenderUtils.renderButton(g, cbX, cbY, 20, 20, cbHovered, true);
                if (fullErase) EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), cbX + 2, cbY + 2, 16, 16, false);
                // Checkbox labels sit 24 pixels right of the box (a 20-pixel button plus a 4-pixel
                // gap), at text row y 8.
                g.m_280056_(font, "Hard Erase", cbX + 24, 8, 0xFFFFFF, false);
            } else if (isSprayTool) {
                int sprayCbX = controls.get(TopBarControls.Id.SPRAY_CENTER_BIAS).x;
                int sprayCbY = 2;
                // Unlike the checkboxes that show a close-mark icon, this one swaps between two
                // icons, on and off.
                boolean isCenterBias = ImageEditorScreen.sprayCenterBias || Screen.m_96638_();
                boolean sprayCbHovered = controls.get(TopBarControls.Id.SPRAY_CENTER_BIAS).contains(mouseX, mouseY);
                EditorRenderUtils.renderButton(g, sprayCbX, sprayCbY, 20, 20, sprayCbHovered, true);
                EditorRenderUtils.renderIcon(g, isCenterBias ? EditorIcons.CENTER_BIAS_ON_ICON : EditorIcons.CENTER_BIAS_OFF_ICON, sprayCbX + 2, sprayCbY + 2, 16, 16, false);

                int speedLabelX = sprayCbX + 24;
                g.m_280056_(font, "Speed:", speedLabelX, 8, 0xFFFFFF, false);
                // The speed field and slider read spraySpeed. The slider uses the same maximum of
                // 100 as the click clamp for spray speed.
                renderValueField(g, font, controls.get(TopBarControls.Id.SPRAY_SPEED_FIELD), String.valueOf(ImageEditorScreen.spraySpeed), editor.isSpraySpeedInputFocused);
                renderSlider(g, controls.get(TopBarControls.Id.SPRAY_SPEED_SLIDER), ImageEditorScreen.spraySpeed, 100);
            } else if (isShapeTool || activeTool instanceof LineTool || activeTool instanceof ArrowTool) {
                // The first box comes from SHAPE_FILL for shapes and from LINE_SNAP for lines and
                // arrows.
                int cbX = isShapeTool ? controls.get(TopBarControls.Id.SHAPE_FILL).x : controls.get(TopBarControls.Id.LINE_SNAP).x, cbY = 2;
                if (isShapeTool) {
                    boolean isFilled = Screen.m_96638_() || ImageEditorScreen.fillShapeCheckboxChecked;
                    boolean cbHovered = controls.get(TopBarControls.Id.SHAPE_FILL).contains(mouseX, mouseY);
                    EditorRenderUtils.renderButton(g, cbX, cbY, 20, 20, cbHovered, true);
                    EditorRenderUtils.renderIcon(g, isFilled ? EditorIcons.FILL_ON_ICON : EditorIcons.FILL_OFF_ICON, cbX + 2, cbY + 2, 16, 16, false);

                    int nextX = controls.get(TopBarControls.Id.SHAPE_RATIO).x;
                    // Preserve-ratio reads as on through Screen.m_96637_(), not m_96638_(), so the
                    // fill and ratio overrides come from different calls.
                    boolean preserveRatio = Screen.m_96637_() || ImageEditorScreen.preserveRatioCheckboxChecked;
                    boolean ratioHovered = controls.get(TopBarControls.Id.SHAPE_RATIO).contains(mouseX, mouseY);
                    EditorRenderUtils.renderButton(g, nextX, cbY, 20, 20, ratioHovered, true);
                    EditorRenderUtils.renderIcon(g, preserveRatio ? EditorIcons.PRESERVE_RATIO_ON_ICON : EditorIcons.PRESERVE_RATIO_OFF_ICON, nextX + 2, cbY + 2, 16, 16, false);
                    // The triangle button is drawn 24 pixels right of SHAPE_RATIO, while hover and
                    // clicks use TRIANGLE_RIGHT's own bounds. The two positions coincide only if
                    // TopBarControls places TRIANGLE_RIGHT at that offset.
                    nextX += 24;

                    if (activeTool instanceof TriangleTool) {
                        boolean triHovered = controls.get(TopBarControls.Id.TRIANGLE_RIGHT).contains(mouseX, mouseY);
                        EditorRenderUtils.renderButton(g, nextX, cbY, 20, 20, triHovered, true);
                        EditorRenderUtils.renderIcon(g, ImageEditorScreen.rightTriangleCheckboxChecked ? EditorIcons.TRIANGLE_ON_ICON : EditorIcons.TRIANGLE_OFF_ICON, nextX + 2, cbY + 2, 16, 16, false);
                    }
                } else if (isLineOrArrow) {
                    boolean isSnapAngle = Screen.m_96638_() || ImageEditorScreen.snapAngleCheckboxChecked;
                    boolean cbHovered = controls.get(TopBarControls.Id.LINE_SNAP).contains(mouseX, mouseY);
                    EditorRenderUtils.renderButton(g, cbX, cbY, 20, 20, cbHovered, true);
                    if (isSnapAngle) EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), cbX + 2, cbY + 2, 16, 16, false);
                    g.m_280056_(font, "Snap Angle", cbX + 24, 8, 0xFFFFFF, false);
                    // Only the arrow tool reads nextX further: it moves to ARROW_SOLID's x for the
                    // solid-tip box.
                    int nextX = activeTool instanceof ArrowTool ? controls.get(TopBarControls.Id.ARROW_SOLID).x : cbX;

                    if (activeTool instanceof ArrowTool) {
                        // Solid tip also shows as on while Screen.m_96637_() returns true. A click
                        // still toggles only solidTipCheckboxChecked.
                        boolean isSolidTip = Screen.m_96637_() || ImageEditorScreen.solidTipCheckboxChecked;
                        boolean solidHovered = controls.get(TopBarControls.Id.ARROW_SOLID).contains(mouseX, mouseY);
                        EditorRenderUtils.renderButton(g, nextX, cbY, 20, 20, solidHovered, true);
                        if (isSolidTip) EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), nextX + 2, cbY + 2, 16, 16, false);
                        g.m_280056_(font, "Solid Tip", nextX + 24, 8, 0xFFFFFF, false);
                    }
                }
            }
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_BUCKET) {
            // The label is placed at a fixed x of 10, while the field and slider positions come
            // from TopBarControls.
            int xOffset = 10;
            g.m_280056_(font, "Tolerance:", xOffset, 8, 0xFFFFFF, false);
            xOffset = controls.get(TopBarControls.Id.BUCKET_TOLERANCE_FIELD).x;
            renderValueField(g, font, controls.get(TopBarControls.Id.BUCKET_TOLERANCE_FIELD), String.valueOf(ImageEditorScreen.bucketTolerance), editor.isBucketToleranceInputFocused);
            // The tolerance slider spans 0..100. Its click handler clamps to 0..100, so tolerance,
            // unlike pen size and spray speed, can be 0.
            renderSlider(g, controls.get(TopBarControls.Id.BUCKET_TOLERANCE_SLIDER), ImageEditorScreen.bucketTolerance, 100);

            int cbX = controls.get(TopBarControls.Id.BUCKET_DIAGONALS).x, cbY = 2;
            boolean fillDiag = Screen.m_96638_() || ImageEditorScreen.fillDiagonalsCheckboxChecked;
            boolean cbHovered = controls.get(TopBarControls.Id.BUCKET_DIAGONALS).contains(mouseX, mouseY);
            EditorRenderUtils.renderButton(g, cbX, cbY, 20, 20, cbHovered, true);
            if (fillDiag) EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), cbX + 2, cbY + 2, 16, 16, false);
            g.m_280056_(font, "Fill Diagonals", cbX + 24, 8, 0xFFFFFF, false);

        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT) {
            int xOffset = 10;
            // The dropdowns are skipped while null. Otherwise their x and y are rewritten from
            // TopBarLayout constants on each call before rendering, which replaces any position
            // set on them elsewhere.
            if (editor.fontDropdown != null) {
                editor.fontDropdown.x = TopBarLayout.TEXT_FONT_X;
                editor.fontDropdown.y = 4;
                editor.fontDropdown.render(g, mouseX, mouseY, font);
            }
            xOffset = TopBarLayout.TEXT_SIZE_X;
            if (editor.fontSizeDropdown != null) {
                editor.fontSizeDropdown.x = xOffset;
                editor.fontSizeDropdown.y = 4;
                editor.fontSizeDropdown.render(g, mouseX, mouseY, font);
            }

            // Each text style button shows the on or off icon for its flag. The matching click
            // handlers below flip these same flags.
            ResourceLocation boldIcon = ImageEditorScreen.textBold ? EditorIcons.BOLD_ON_ICON : EditorIcons.BOLD_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_BOLD), boldIcon, mouseX, mouseY);

            ResourceLocation italicIcon = ImageEditorScreen.textItalic ? EditorIcons.ITALIC_ON_ICON : EditorIcons.ITALIC_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_ITALIC), italicIcon, mouseX, mouseY);

            ResourceLocation strikeIcon = ImageEditorScreen.textStrikethrough ? EditorIcons.STRIKETHRU_ON_ICON : EditorIcons.STRIKETHRU_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_STRIKE), strikeIcon, mouseX, mouseY);

            ResourceLocation underlineIcon = ImageEditorScreen.textUnderline ? EditorIcons.UNDERLINE_ON_ICON : EditorIcons.UNDERLINE_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_UNDERLINE), underlineIcon, mouseX, mouseY);

            // Alignment is stored as 0 for left, 1 for centre and 2 for right. The click handlers
            // write these exact values, and exactly one of the three buttons shows its on icon for
            // those values.
            ResourceLocation alignLeftIcon = ImageEditorScreen.textAlign == 0 ? EditorIcons.ALIGNLEFT_ON_ICON : EditorIcons.ALIGNLEFT_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_ALIGN_LEFT), alignLeftIcon, mouseX, mouseY);

            ResourceLocation alignCenterIcon = ImageEditorScreen.textAlign == 1 ? EditorIcons.ALIGNCENTER_ON_ICON : EditorIcons.ALIGNCENTER_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_ALIGN_CENTER), alignCenterIcon, mouseX, mouseY);

            ResourceLocation alignRightIcon = ImageEditorScreen.textAlign == 2 ? EditorIcons.ALIGNRIGHT_ON_ICON : EditorIcons.ALIGNRIGHT_OFF_ICON;
            renderIconButton(g, controls.get(TopBarControls.Id.TEXT_ALIGN_RIGHT), alignRightIcon, mouseX, mouseY);

            // When TopBarLayout reports that the text options overflow screenW, the wrap,
            // smoothing and background buttons are replaced by a single "..." button. Their values
            // are then shown and toggled through renderTextOverflowMenu and mouseClicked.
            boolean overflow = TopBarLayout.textOptionsOverflow(screenW);
            if (!overflow) {
                int advancedX = controls.get(TopBarControls.Id.TEXT_WRAP).x;
                int cbY = 2;
                // These three hover tests build a 20x20 box from the control's x and the fixed y
                // 2, not from the control's own bounds.
                boolean wrapHovered = TopBarLayout.contains(advancedX, cbY, 20, 20, mouseX, mouseY);
                ResourceLocation wrapIcon = ImageEditorScreen.textWrapping ? ResourceHelper.create("chimage", "textures/gui/textwrap_on.png") : ResourceHelper.create("chimage", "textures/gui/textwrap_off.png");
                EditorRenderUtils.renderButton(g, advancedX, cbY, 20, 20, wrapHovered, true);
                EditorRenderUtils.renderIcon(g, wrapIcon, advancedX + 2, cbY + 2, 16, 16, false);

                int aaX = controls.get(TopBarControls.Id.TEXT_ANTIALIASING).x;
                boolean aaHovered = TopBarLayout.contains(aaX, cbY, 20, 20, mouseX, mouseY);
                ResourceLocation aaIcon = ImageEditorScreen.textAntialiasing ? ResourceHelper.create("chimage", "textures/gui/smoothfont_on.png") : ResourceHelper.create("chimage", "textures/gui/smoothfont_off.png");
                EditorRenderUtils.renderButton(g, aaX, cbY, 20, 20, aaHovered, true);
                EditorRenderUtils.renderIcon(g, aaIcon, aaX + 2, cbY + 2, 16, 16, false);

                int bgX = controls.get(TopBarControls.Id.TEXT_BACKGROUND).x;
                boolean bgHovered = TopBarLayout.contains(bgX, cbY, 20, 20, mouseX, mouseY);
                ResourceLocation bgIcon = ImageEditorScreen.textBackgroundEnabled ? EditorIcons.TEXT_BACKGROUND_ON_ICON : EditorIcons.TEXT_BACKGROUND_OFF_ICON;
                EditorRenderUtils.renderButton(g, bgX, cbY, 20, 20, bgHovered, true);
                EditorRenderUtils.renderIcon(g, bgIcon, bgX + 2, cbY + 2, 16, 16, false);

                // The swatch is shown only while the text background is enabled, matching the
                // click handler, which ignores the swatch when the background is off.
                if (ImageEditorScreen.textBackgroundEnabled) {
                    int swatchX = controls.get(TopBarControls.Id.TEXT_BACKGROUND_COLOR).x;
                    boolean swatchHovered = TopBarLayout.contains(swatchX, cbY, 20, 20, mouseX, mouseY);
                    int bgArgb = ImageEditorScreen.textBackgroundColorPicker.getCurrentColorArgb();
                    // The border goes white while hovered. Inside it is an 18x18 checkerboard of
                    // 4-pixel squares; a square is dark when (cx/4 + cy/4) is even, so (0,0) is
                    // dark and (4,0) is light. With cx running over 0, 4, 8, 12 and 16, the last
                    // column runs from +17 to +21 and is clipped at +19, so it is only 2 pixels
                    // wide.
                    g.m_280509_(swatchX, cbY, swatchX + 20, cbY + 20, swatchHovered ? 0xFFFFFFFF : 0xFFAAAAAA);
                    for (int cy = 0; cy < 18; cy += 4) {
                        for (int cx = 0; cx < 18; cx += 4) {
                            boolean dark = ((cx / 4) + (cy / 4)) % 2 == 0;
                            g.m_280509_(swatchX + 1 + cx, cbY + 1 + cy, Math.min(swatchX + 1 + cx + 4, swatchX + 19), Math.min(cbY + 1 + cy + 4, cbY + 19), dark ? 0xFF999999 : 0xFFFFFFFF);
                        }
                    }

                    // "Aa" is centred over the 20-pixel swatch: a text width of 12 would give x =
                    // swatchX + 4 + 1. It is drawn in black before the colour so that it shows
                    // through a translucent background colour.
                    int aaTextW = font.m_92895_("Aa");
                    int aaTextX = swatchX + (20 - aaTextW) / 2 + 1;
                    int aaTextY = cbY + 6;
                    g.m_280056_(font, "Aa", aaTextX, aaTextY, 0xFF000000, false);
                    // Blending is enabled just before the colour fill, so the alpha of bgArgb
                    // mixes with the checkerboard and "Aa" beneath it. It is not turned off again
                    // here.
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    g.m_280509_(swatchX + 1, cbY + 1, swatchX + 19, cbY + 19, bgArgb);
                }
            } else {
                int overflowX = controls.get(TopBarControls.Id.TEXT_OVERFLOW).x;
                boolean overflowHovered = TopBarLayout.contains(overflowX, 2, 20, 20, mouseX, mouseY);
                // The overflow button stays highlighted while its menu is open, not only while it
                // is hovered.
                EditorRenderUtils.renderButton(g, overflowX, 2, 20, 20, overflowHovered || textOverflowOpen, true);
                g.m_280056_(font, "...", overflowX + 5, 7, 0xFFFFFF, false);
            }

        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE) {
            int xOffset = 10;
            // The W and H labels use hand-set positions: W at x 10 and H 45 pixels right of the
            // width field's left edge. The fields themselves use their control bounds.
            g.m_280056_(font, "W:", xOffset, 8, 0xFFFFFF, false);
            xOffset = controls.get(TopBarControls.Id.RESIZE_WIDTH).x;
            // Both resize fields show ResizeManager's strings as they are, with focus taken from
            // ResizeManager's own flags rather than the editor's.
            renderValueField(g, font, controls.get(TopBarControls.Id.RESIZE_WIDTH), ResizeManager.resizeWStr, ResizeManager.isResizeWFocused);

            xOffset += 45;
            g.m_280056_(font, "H:", xOffset, 8, 0xFFFFFF, false);
            xOffset = controls.get(TopBarControls.Id.RESIZE_HEIGHT).x;
            renderValueField(g, font, controls.get(TopBarControls.Id.RESIZE_HEIGHT), ResizeManager.resizeHStr, ResizeManager.isResizeHFocused);

            xOffset = controls.get(TopBarControls.Id.RESIZE_LINK).x;
            // This hover test is inclusive on both edges, so the hot area is 21x21 pixels starting
            // at y 2.
            boolean linkHovered = mouseX >= xOffset && mouseX <= xOffset + 20 && mouseY >= 2 && mouseY <= 22;
            ResourceLocation CURRENT_LINK_ICON = ResourceHelper.create("chimage", ResizeManager.aspectLocked ? "textures/gui/link_on.png" : "textures/gui/link_off.png");
            EditorRenderUtils.renderButton(g, xOffset, 2, 20, 20, linkHovered, true);
            EditorRenderUtils.renderIcon(g, CURRENT_LINK_ICON, xOffset + 2, 4, 16, 16, false);

            xOffset = controls.get(TopBarControls.Id.RESIZE_UPSCALE).x;
            boolean upscaleHovered = mouseX >= xOffset && mouseX <= xOffset + 20 && mouseY >= 2 && mouseY <= 22;
            ResourceLocation UPSCALE_ICON = ResourceHelper.create("chimage", ResizeManager.allowUpscale ? "textures/gui/increase_on.png" : "textures/gui/increase_off.png");
            EditorRenderUtils.renderButton(g, xOffset, 2, 20, 20, upscaleHovered, true);
            EditorRenderUtils.renderIcon(g, UPSCALE_ICON, xOffset + 2, 4, 16, 16, false);

            // The Scale label is placed 25 pixels right of the upscale button's x.
            xOffset = controls.get(TopBarControls.Id.RESIZE_UPSCALE).x + 25;
            g.m_280056_(font, "Scale:", xOffset, 8, 0xFFFFFF, false);
            xOffset = controls.get(TopBarControls.Id.RESIZE_SCALE).x;
            // Each call writes the fixed value 215 here, while a click on the scale slider writes
            // that slider's actual x. The shared field therefore holds whichever of the two ran
            // last.
            ResizeManager.resizeSliderStartX = 215;
            // The scale ranges up to 200 when upscaling is allowed and up to 100 otherwise. With
            // upscaling on, a scale of 100 puts the handle halfway along the track.
            int maxScale = ResizeManager.allowUpscale ? 200 : 100;
            renderSlider(g, controls.get(TopBarControls.Id.RESIZE_SCALE), ResizeManager.resizeScale, maxScale);

            xOffset = controls.get(TopBarControls.Id.RESIZE_RESET).x;
            renderActionButton(g, controls.get(TopBarControls.Id.RESIZE_RESET), EditorIcons.CANCEL_ICON, mouseX, mouseY);
            xOffset = controls.get(TopBarControls.Id.RESIZE_APPLY).x;
            renderIconButton(g, controls.get(TopBarControls.Id.RESIZE_APPLY), EditorIcons.ACCEPT_ICON, mouseX, mouseY);

        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_COLORPICKER && !ImageEditorScreen.isEraserActive) {
            int xOffset = 10;
            String hexStr = "HEX: #" + ImageEditorScreen.colorPicker.hexColor.toUpperCase();
            // The RGB text comes from the picker's HSV floats through Color.HSBtoRGB, which treats
            // hue, saturation and brightness as fractions from 0 to 1.
            Color c = new Color(Color.HSBtoRGB(ImageEditorScreen.colorPicker.currentColorH, ImageEditorScreen.colorPicker.currentColorS, ImageEditorScreen.colorPicker.currentColorV));
            int r = c.getRed(), g_ = c.getGreen(), b = c.getBlue();
            String rgbStr = "RGB: " + r + ", " + g_ + ", " + b;
            float[] hsl = ColorUtils.HSVtoHSL(ImageEditorScreen.colorPicker.currentColorH, ImageEditorScreen.colorPicker.currentColorS, ImageEditorScreen.colorPicker.currentColorV);
            // The HSV and HSL values scale those fractions to degrees and percent, then truncate:
            // a saturation of 0.999 shows as 99%.
            String hsvStr = "HSV: " + (int)(ImageEditorScreen.colorPicker.currentColorH * 360) + "°, " + (int) (ImageEditorScreen.colorPicker.currentColorS * 100) + "%, " + (int) (ImageEditorScreen.colorPicker.currentColorV * 100) + "%";
            String hslStr = "HSL: " + (int)(hsl[0] * 360) + "°, " + (int)(hsl[1] * 100) + "%, " + (int)(hsl[2] * 100) + "%";
            // Alpha is shown as a truncated percentage of currentAlpha.
            int a = (int)(ImageEditorScreen.colorPicker.currentAlpha * 100);
            String alphaStr = "A: " + a + "%";

            // The five readouts run left to right from x 10. Each next x adds font.m_92895_ of the
            // previous string plus a 20-pixel gap, so the layout has no fixed columns.
            g.m_280056_(font, hexStr, xOffset, 8, 0xFFFFFF, false);
            xOffset += font.m_92895_(hexStr) + 20;
            g.m_280056_(font, rgbStr, xOffset, 8, 0xFFFFFF, false);
            xOffset += font.m_92895_(rgbStr) + 20;
            g.m_280056_(font, hsvStr, xOffset, 8, 0xFFFFFF, false);
            xOffset += font.m_92895_(hsvStr) + 20;
            g.m_280056_(font, hslStr, xOffset, 8, 0xFFFFFF, false);
            xOffset += font.m_92895_(hslStr) + 20;
            g.m_280056_(font, alphaStr, xOffset, 8, 0xFFFFFF, false);

        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP && !ImageEditorScreen.isEraserActive) {
            // This branch also serves ExpandTool, whose dimensions come from ExpandManager instead
            // of CropManager.
            boolean isExpand = activeTool instanceof ExpandTool;
            int xOffset = 10;
            String dimText;
            if (isExpand) {
                // The sizes are absolute differences, so dragging in either direction gives a
                // positive size: start 10 and end 4 show W: 6.
                dimText = "W: " + Math.abs(ExpandManager.expandEndX - ExpandManager.expandStartX) + " H: " + Math.abs(ExpandManager.expandEndY - ExpandManager.expandStartY);
            } else {
                dimText = "W: " + Math.abs(CropManager.cropEndX - CropManager.cropStartX) + " H: " + Math.abs(CropManager.cropEndY - CropManager.cropStartY);
            }
            g.m_280056_(font, dimText, xOffset, 8, 0xFFFFFF, false);
            xOffset = controls.get(TopBarControls.Id.CROP_CANCEL).x;
            renderActionButton(g, controls.get(TopBarControls.Id.CROP_CANCEL), EditorIcons.CANCEL_ICON, mouseX, mouseY);
            xOffset = controls.get(TopBarControls.Id.CROP_APPLY).x;
            renderIconButton(g, controls.get(TopBarControls.Id.CROP_APPLY), EditorIcons.ACCEPT_ICON, mouseX, mouseY);

            if (isExpand) {
                xOffset = controls.get(TopBarControls.Id.EXPAND_FILL).x;
                boolean fillExpansion = Screen.m_96638_() || ImageEditorScreen.fillExpansionCheckboxChecked;
                // The checkbox hover here comes from TopBarLayout.buttonAt on the box's x alone.
                boolean cbHovered = TopBarLayout.buttonAt(xOffset).contains(mouseX, mouseY);
                EditorRenderUtils.renderButton(g, xOffset, 2, 20, 20, cbHovered, true);
                if (fillExpansion) {
                    EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), xOffset + 2, 4, 16, 16, false);
                }
                g.m_280056_(font, "Fill Expansion With Color", xOffset + 24, 8, 0xFFFFFF, false);

                int nextX = controls.get(TopBarControls.Id.EXPAND_SELECTED_COLOR).x;
                // The second box is shown whenever fill expansion reads as on, including through
                // Screen.m_96638_(). Its click handler, however, reacts only when the stored
                // fillExpansionCheckboxChecked is set.
                if (fillExpansion) {
                    boolean useSelectedColor = Screen.m_96637_() || ImageEditorScreen.useSelectedColorCheckboxChecked;
                    boolean cbHovered2 = TopBarLayout.buttonAt(nextX).contains(mouseX, mouseY);
                    EditorRenderUtils.renderButton(g, nextX, 2, 20, 20, cbHovered2, true);
                    if (useSelectedColor) {
                        EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), nextX + 2, 4, 16, 16, false);
                    }
                    g.m_280056_(font, "Use Currently Selected Color", nextX + 24, 8, 0xFFFFFF, false);
                }
            } else {
                xOffset = controls.get(TopBarControls.Id.CROP_DONT_PRESERVE).x;
                // Don't Preserve Size lives on CropManager, not ImageEditorScreen, and reads as on
                // through Screen.m_96638_() as well.
                boolean dontPreserveSize = Screen.m_96638_() || CropManager.dontPreserveSizeCheckboxChecked;
                boolean cbHovered = TopBarLayout.buttonAt(xOffset).contains(mouseX, mouseY);
                EditorRenderUtils.renderButton(g, xOffset, 2, 20, 20, cbHovered, true);
                if (dontPreserveSize) {
                    EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), xOffset + 2, 4, 16, 16, false);
                }
                g.m_280056_(font, "Don't Preserve Size", xOffset + 24, 8, 0xFFFFFF, false);
            }

        } else if (activeTool instanceof SelectIndicatorTool || activeTool instanceof BoxSelectTool || activeTool instanceof CircleSelectTool || activeTool instanceof LassoSelectTool) {
            int xOffset = controls.get(TopBarControls.Id.SELECT_INCLUDE_BACKGROUND).x;
            // The Include Background box shows hardSelectionCheckboxChecked, and a click on it
            // flips that flag.
            boolean isHard = ImageEditorScreen.hardSelectionCheckboxChecked || Screen.m_96638_();
            boolean cbHovered = TopBarLayout.buttonAt(xOffset).contains(mouseX, mouseY);
            EditorRenderUtils.renderButton(g, xOffset, 2, 20, 20, cbHovered, true);

            if (isHard) {
                EditorRenderUtils.renderIcon(g, ResourceHelper.create("chimage", "textures/gui/close.png"), xOffset + 2, 4, 16, 16, false);
            }

            g.m_280056_(font, "Include Background", xOffset + 24, 8, 0xFFFFFF, false);

            // Discard and apply are offered only while SelectionManager reports a floating layer.
            if (SelectionManager.hasFloatingLayer()) {
                xOffset = controls.get(TopBarControls.Id.SELECT_DISCARD).x;
                renderActionButton(g, controls.get(TopBarControls.Id.SELECT_DISCARD), EditorIcons.CANCEL_ICON, mouseX, mouseY);
                xOffset = controls.get(TopBarControls.Id.SELECT_APPLY).x;
                renderIconButton(g, controls.get(TopBarControls.Id.SELECT_APPLY), EditorIcons.ACCEPT_ICON, mouseX, mouseY);
            }
        }

        // The menu is drawn only while the flag is set, the text tool is selected and the options
        // still overflow. If the tool changes or the bar widens, the flag is reset, so the menu
        // does not reopen on its own later. When the flag is already false in overflow text mode,
        // neither branch runs.
        if (textOverflowOpen && ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT && TopBarLayout.textOptionsOverflow(screenW)) {
            renderTextOverflowMenu(g, font, mouseX, mouseY, screenW);
        } else if (ImageEditorScreen.selectedTool != ImageEditorScreen.TOOL_TEXT || !TopBarLayout.textOptionsOverflow(screenW)) {
            textOverflowOpen = false;
        }

        // Leaving the text tool collapses the text background colour picker on each call.
        if (ImageEditorScreen.selectedTool != ImageEditorScreen.TOOL_TEXT) {
            ImageEditorScreen.textBackgroundColorPicker.isExpanded = false;
        }

        // The colour preview is 30x20 with an inclusive hover test, so its hot area is 31x21
        // pixels.
        int previewBtnX = controls.get(TopBarControls.Id.COLOR_PREVIEW).x, previewBtnY = 2;
        boolean hovered = mouseX >= previewBtnX && mouseX <= previewBtnX + 30 && mouseY >= previewBtnY && mouseY <= previewBtnY + 20;
        // The picker's own colour is the fallback when the hex string has another length or does
        // not parse. Any parse exception is swallowed.
        int parsedColor = ImageEditorScreen.colorPicker.getCurrentColorArgb();
        try {
            // Six digits get an opaque alpha OR-ed in. Eight digits are parsed as a long and then
            // cast, which keeps the top byte as alpha: "FF112233" is above the int range for
            // Integer.parseInt but becomes 0xFF112233 this way.
            if (ImageEditorScreen.colorPicker.hexColor.length() == 6) parsedColor = 0xFF000000 | Integer.parseInt(ImageEditorScreen.colorPicker.hexColor, 16);
            else if (ImageEditorScreen.colorPicker.hexColor.length() == 8) parsedColor = (int) Long.parseLong(ImageEditorScreen.colorPicker.hexColor, 16);
        } catch (Exception ignored) {}

        // The label is centred in the 30-pixel button: a text width of 26 gives x = previewBtnX +
        // 2 + 1.
        int textW = font.m_92895_("Color");
        int textX = previewBtnX + (30 - textW) / 2 + 1;
        int textY = previewBtnY + 6;
        g.m_280509_(previewBtnX, previewBtnY, previewBtnX + 30, previewBtnY + 20, hovered ? 0xFFFFFFFF : 0xFFAAAAAA);
        // The checkerboard is 28x18 made of 4-pixel squares. Columns start at 0 through 24, giving
        // 7 full columns. Rows start at 0 through 16, and the last row is clipped at +19 to 2
        // pixels.
        for (int cy = 0; cy < 18; cy += 4) {
            for (int cx = 0; cx < 28; cx += 4) {
                boolean dark = ((cx / 4) + (cy / 4)) % 2 == 0;
                g.m_280509_(previewBtnX + 1 + cx, previewBtnY + 1 + cy, Math.min(previewBtnX + 1 + cx + 4, previewBtnX + 29), Math.min(previewBtnY + 1 + cy + 4, previewBtnY + 19), dark ? 0xFF999999 : 0xFFFFFFFF);
            }
        }
        g.m_280056_(font, "Color", textX, textY, 0xFF000000, false);
        // The colour is drawn last, over the checkerboard and the label, so the label is visible
        // only through a colour that is not fully opaque.
        g.m_280509_(previewBtnX + 1, previewBtnY + 1, previewBtnX + 29, previewBtnY + 19, parsedColor);

        // The draw-background toggle appears whatever the tool, with an inclusive 21x21 hover test
        // like the preview button.
        int bgBtnX = controls.get(TopBarControls.Id.DRAW_BACKGROUND).x, bgBtnY = 2;
        boolean bgBtnHovered = mouseX >= bgBtnX && mouseX <= bgBtnX + 20 && mouseY >= bgBtnY && mouseY <= bgBtnY + 20;
        ResourceLocation BG_ICON = ResourceHelper.create("chimage", ImageEditorScreen.drawBackground ? "textures/gui/bg_on.png" : "textures/gui/bg_off.png");
        EditorRenderUtils.renderButton(g, bgBtnX, bgBtnY, 20, 20, bgBtnHovered, true);
        EditorRenderUtils.renderIcon(g, BG_ICON, bgBtnX + 2, bgBtnY + 2, 16, 16, false);
    }

    /**
     * Draws the menu as a fixed 155x62 panel at screenW - 165, y 26, just under the bar's bottom
     * line. The rows sit at y 48, 62 and 76, and mouseClicked hit-tests the bands 42–62, 62–76 and
     * 76–90. These hard-coded numbers must change together.
     */
    private static void renderTextOverflowMenu(GuiGraphics g, Font font, int mouseX, int mouseY, int screenW) {
        int menuX = screenW - 165;
        int menuY = 26;
        int menuWidth = 155;
        int menuHeight = 62;
        g.m_280509_(menuX, menuY, menuX + menuWidth, menuY + menuHeight, 0xF0222222);
        g.m_280509_(menuX, menuY, menuX + menuWidth, menuY + 1, 0xFFFFFFFF);
        g.m_280056_(font, "Text options", menuX + 6, menuY + 5, 0xFFFFAA, false);
        g.m_280056_(font, "Text wrap", menuX + 6, menuY + 22, 0xFFFFFF, false);
        // Each value is shown as green ON or grey OFF from the same flags that the bar's buttons
        // and the menu's clicks flip.
        g.m_280056_(font, ImageEditorScreen.textWrapping ? "ON" : "OFF", menuX + 125, menuY + 22, ImageEditorScreen.textWrapping ? 0x55FF55 : 0xAAAAAA, false);
        g.m_280056_(font, "Smooth font", menuX + 6, menuY + 36, 0xFFFFFF, false);
        g.m_280056_(font, ImageEditorScreen.textAntialiasing ? "ON" : "OFF", menuX + 125, menuY + 36, ImageEditorScreen.textAntialiasing ? 0x55FF55 : 0xAAAAAA, false);
        g.m_280056_(font, "Text background", menuX + 6, menuY + 50, 0xFFFFFF, false);
        g.m_280056_(font, ImageEditorScreen.textBackgroundEnabled ? "ON" : "OFF", menuX + 125, menuY + 50, ImageEditorScreen.textBackgroundEnabled ? 0x55FF55 : 0xAAAAAA, false);
    }

    /**
     * Drops focus from every top-bar input, including the colour picker's hex field and the two
     * resize fields. A later handler can then focus exactly one field.
     */
    private static void clearTopBarInputFocus(ImageEditorScreen editor) {
        editor.isSizeInputFocused = false;
        editor.isSpraySpeedInputFocused = false;
        editor.isBucketToleranceInputFocused = false;
        ImageEditorScreen.colorPicker.isHexInputFocused = false;
        ResizeManager.isResizeWFocused = false;
        ResizeManager.isResizeHFocused = false;
    }

    /**
     * Called only for left clicks inside the bar. Focus is cleared first, so any such click
     * unfocuses the inputs even when it hits nothing. Controls are then tested in a fixed order
     * and the first hit wins, so if two controls' bounds overlap, the one tested earlier takes the
     * click. Returns false when nothing matched.
     */
    private static boolean handleDefinedControlClick(ImageEditorScreen editor, double mouseX, double mouseY) {
        TopBarControls controls = TopBarControls.forEditor(editor);
        ITool activeTool = editor.getActiveTool();
        clearTopBarInputFocus(editor);

        // A preset click plays the click sound only when it actually changes penSize. It sets the
        // size even when the size is unchanged.
        for (int index = 0; index < editor.penSizes.length; index++) {
            if (controls.containsPreset(index, mouseX, mouseY)) {
                int size = editor.penSizes[index];
                if (ImageEditorScreen.penSize != size) editor.playClickSound();
                ImageEditorScreen.penSize = size;
                return true;
            }
        }

        if (controls.contains(TopBarControls.Id.PEN_SIZE_FIELD, mouseX, mouseY)) {
            clearTopBarInputFocus(editor);
            editor.isSizeInputFocused = true;
            return true;
        }

        // Sets the dragging flag and sliderStartX so later mouse movement can keep adjusting the
        // value. The value maps one unit per pixel: with slider.x 120 and mouseX 173.4 it is
        // round(53.4) = 53, clamped to 1..100. This matches the rendered handle only when the
        // slider is 100 pixels wide.
        if (controls.contains(TopBarControls.Id.PEN_SIZE_SLIDER, mouseX, mouseY)) {
            TopBarLayout.Bounds slider = controls.get(TopBarControls.Id.PEN_SIZE_SLIDER);
            clearTopBarInputFocus(editor);
            editor.isSliderDragging = true;
            editor.sliderStartX = slider.x;
            ImageEditorScreen.penSize = Math.max(1, Math.min(100, (int) Math.round(mouseX - slider.x)));
            return true;
        }

        if (controls.contains(TopBarControls.Id.ERASER_HARD, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.fullEraseCheckboxChecked = !ImageEditorScreen.fullEraseCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.SPRAY_CENTER_BIAS, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.sprayCenterBias = !ImageEditorScreen.sprayCenterBias;
            return true;
        }

        if (controls.contains(TopBarControls.Id.SPRAY_SPEED_FIELD, mouseX, mouseY)) {
            clearTopBarInputFocus(editor);
            editor.isSpraySpeedInputFocused = true;
            return true;
        }

        // Unlike the pen slider, a click on the spray slider also focuses the speed field.
        if (controls.contains(TopBarControls.Id.SPRAY_SPEED_SLIDER, mouseX, mouseY)) {
            TopBarLayout.Bounds slider = controls.get(TopBarControls.Id.SPRAY_SPEED_SLIDER);
            clearTopBarInputFocus(editor);
            editor.isSliderDragging = true;
            editor.isSpraySpeedInputFocused = true;
            editor.sliderStartX = slider.x;
            ImageEditorScreen.spraySpeed = Math.max(1, Math.min(100, (int) Math.round(mouseX - slider.x)));
            return true;
        }

        if (controls.contains(TopBarControls.Id.SHAPE_FILL, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.fillShapeCheckboxChecked = !ImageEditorScreen.fillShapeCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.SHAPE_RATIO, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.preserveRatioCheckboxChecked = !ImageEditorScreen.preserveRatioCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.TRIANGLE_RIGHT, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.rightTriangleCheckboxChecked = !ImageEditorScreen.rightTriangleCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.LINE_SNAP, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.snapAngleCheckboxChecked = !ImageEditorScreen.snapAngleCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.ARROW_SOLID, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.solidTipCheckboxChecked = !ImageEditorScreen.solidTipCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.BUCKET_TOLERANCE_FIELD, mouseX, mouseY)) {
            clearTopBarInputFocus(editor);
            editor.isBucketToleranceInputFocused = true;
            return true;
        }

        // The same one-unit-per-pixel mapping as the pen slider, but clamped from 0, so a click at
        // the slider's left edge gives tolerance 0.
        if (controls.contains(TopBarControls.Id.BUCKET_TOLERANCE_SLIDER, mouseX, mouseY)) {
            TopBarLayout.Bounds slider = controls.get(TopBarControls.Id.BUCKET_TOLERANCE_SLIDER);
            clearTopBarInputFocus(editor);
            editor.isSliderDragging = true;
            editor.sliderStartX = slider.x;
            ImageEditorScreen.bucketTolerance = Math.max(0, Math.min(100, (int) Math.round(mouseX - slider.x)));
            return true;
        }

        if (controls.contains(TopBarControls.Id.BUCKET_DIAGONALS, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.fillDiagonalsCheckboxChecked = !ImageEditorScreen.fillDiagonalsCheckboxChecked;
            return true;
        }

        if (controls.contains(TopBarControls.Id.TEXT_BOLD, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textBold = !ImageEditorScreen.textBold;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_ITALIC, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textItalic = !ImageEditorScreen.textItalic;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_STRIKE, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textStrikethrough = !ImageEditorScreen.textStrikethrough;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_UNDERLINE, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textUnderline = !ImageEditorScreen.textUnderline;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_ALIGN_LEFT, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textAlign = 0;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_ALIGN_CENTER, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textAlign = 1;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_ALIGN_RIGHT, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textAlign = 2;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_WRAP, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textWrapping = !ImageEditorScreen.textWrapping;
            return true;
        }
        if (controls.contains(TopBarControls.Id.TEXT_ANTIALIASING, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textAntialiasing = !ImageEditorScreen.textAntialiasing;
            return true;
        }
        // Turning the text background off also collapses its colour picker, so the picker cannot
        // stay open for a hidden option.
        if (controls.contains(TopBarControls.Id.TEXT_BACKGROUND, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.textBackgroundEnabled = !ImageEditorScreen.textBackgroundEnabled;
            if (!ImageEditorScreen.textBackgroundEnabled) ImageEditorScreen.textBackgroundColorPicker.isExpanded = false;
            return true;
        }
        // Ignored while the text background is off. Opening it puts the panel at the swatch's x,
        // just below the bar at y 26, and collapses the main colour picker, so at most one of the
        // two pickers is open after this.
        if (controls.contains(TopBarControls.Id.TEXT_BACKGROUND_COLOR, mouseX, mouseY) && ImageEditorScreen.textBackgroundEnabled) {
            editor.playClickSound();
            ImageEditorScreen.textBackgroundColorPicker.isExpanded = !ImageEditorScreen.textBackgroundColorPicker.isExpanded;
            if (ImageEditorScreen.textBackgroundColorPicker.isExpanded) {
                TopBarLayout.Bounds swatchBounds = controls.get(TopBarControls.Id.TEXT_BACKGROUND_COLOR);
                ImageEditorScreen.textBackgroundColorPicker.setPanelPosition(swatchBounds.x, 26);
                ImageEditorScreen.colorPicker.isExpanded = false;
            }
            return true;
        }
        // Only opens the menu. Closing it is left to mouseClicked, which handles the next click
        // while the menu is open.
        if (controls.contains(TopBarControls.Id.TEXT_OVERFLOW, mouseX, mouseY)) {
            textOverflowOpen = true;
            editor.playClickSound();
            return true;
        }

        if (controls.contains(TopBarControls.Id.RESIZE_WIDTH, mouseX, mouseY)) {
            clearTopBarInputFocus(editor);
            ResizeManager.isResizeWFocused = true;
            return true;
        }
        if (controls.contains(TopBarControls.Id.RESIZE_HEIGHT, mouseX, mouseY)) {
            clearTopBarInputFocus(editor);
            ResizeManager.isResizeHFocused = true;
            return true;
        }
        if (controls.contains(TopBarControls.Id.RESIZE_LINK, mouseX, mouseY)) {
            editor.playClickSound();
            ResizeManager.aspectLocked = !ResizeManager.aspectLocked;
            return true;
        }
        // Turning upscaling off pulls any scale above 100 back to 100 and recomputes the sizes, so
        // the scale stays inside the slider's new maximum.
        if (controls.contains(TopBarControls.Id.RESIZE_UPSCALE, mouseX, mouseY)) {
            editor.playClickSound();
            ResizeManager.allowUpscale = !ResizeManager.allowUpscale;
            if (!ResizeManager.allowUpscale && ResizeManager.resizeScale > 100) {
                ResizeManager.resizeScale = 100;
                ResizeManager.updateResizeDimensionsFromScale();
            }
            return true;
        }
        // Maps pixels to scale as (mouseX - x) / 100 * maxScale, assuming a 100-pixel track. An
        // offset of 60 gives 120 with upscaling on and 60 with it off, clamped to 1..maxScale. No
        // sound is played here.
        if (controls.contains(TopBarControls.Id.RESIZE_SCALE, mouseX, mouseY)) {
            TopBarLayout.Bounds slider = controls.get(TopBarControls.Id.RESIZE_SCALE);
            ResizeManager.isResizeScaleDragging = true;
            ResizeManager.resizeSliderStartX = slider.x;
            int maxScale = ResizeManager.allowUpscale ? 200 : 100;
            ResizeManager.resizeScale = Math.max(1, Math.min(maxScale, (int) Math.round(((mouseX - slider.x) / 100.0) * maxScale)));
            ResizeManager.updateResizeDimensionsFromScale();
            return true;
        }
        // Restores the width and height text and a scale of 100 from ImageUploader.pendingImage
        // and rebuilds the preview. With no pending image only the sound plays.
        if (controls.contains(TopBarControls.Id.RESIZE_RESET, mouseX, mouseY)) {
            editor.playClickSound();
            if (ImageUploader.pendingImage != null) {
                ResizeManager.resizeWStr = String.valueOf(ImageUploader.pendingImage.getWidth());
                ResizeManager.resizeHStr = String.valueOf(ImageUploader.pendingImage.getHeight());
                ResizeManager.resizeScale = 100;
                ResizeManager.generateResizePreview();
            }
            return true;
        }
        if (controls.contains(TopBarControls.Id.RESIZE_APPLY, mouseX, mouseY)) {
            editor.playClickSound();
            ResizeManager.applyResize();
            return true;
        }

        // Cancel and apply go to ExpandManager or CropManager depending on the active tool's
        // class, then switch the selected tool back to the pen.
        if (controls.contains(TopBarControls.Id.CROP_CANCEL, mouseX, mouseY)) {
            editor.playClickSound();
            if (activeTool instanceof ExpandTool) ExpandManager.resetExpand();
            else CropManager.resetCrop();
            ImageEditorScreen.selectedTool = ImageEditorScreen.TOOL_PEN;
            return true;
        }
        if (controls.contains(TopBarControls.Id.CROP_APPLY, mouseX, mouseY)) {
            editor.playClickSound();
            if (activeTool instanceof ExpandTool) ExpandManager.applyExpand();
            else CropManager.applyCrop();
            ImageEditorScreen.selectedTool = ImageEditorScreen.TOOL_PEN;
            return true;
        }
        if (controls.contains(TopBarControls.Id.EXPAND_FILL, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.fillExpansionCheckboxChecked = !ImageEditorScreen.fillExpansionCheckboxChecked;
            return true;
        }
        // The click is taken only while the stored fill-expansion flag is set, matching when that
        // box is meant to be shown.
        if (controls.contains(TopBarControls.Id.EXPAND_SELECTED_COLOR, mouseX, mouseY) && ImageEditorScreen.fillExpansionCheckboxChecked) {
            editor.playClickSound();
            ImageEditorScreen.useSelectedColorCheckboxChecked = !ImageEditorScreen.useSelectedColorCheckboxChecked;
            return true;
        }
        if (controls.contains(TopBarControls.Id.CROP_DONT_PRESERVE, mouseX, mouseY)) {
            editor.playClickSound();
            CropManager.dontPreserveSizeCheckboxChecked = !CropManager.dontPreserveSizeCheckboxChecked;
            return true;
        }
        if (controls.contains(TopBarControls.Id.SELECT_INCLUDE_BACKGROUND, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.hardSelectionCheckboxChecked = !ImageEditorScreen.hardSelectionCheckboxChecked;
            return true;
        }
        if (controls.contains(TopBarControls.Id.SELECT_DISCARD, mouseX, mouseY)) {
            editor.playClickSound();
            SelectionManager.discard();
            return true;
        }
        // Commits the floating selection to the editor first and only then clears it, so the
        // commit still sees the selection.
        if (controls.contains(TopBarControls.Id.SELECT_APPLY, mouseX, mouseY)) {
            editor.playClickSound();
            SelectionManager.commit(editor);
            SelectionManager.clearSelection();
            return true;
        }

        // Toggles the main colour picker. Opening it collapses the text background picker, so the
        // two panels are never opened together by these clicks.
        if (controls.contains(TopBarControls.Id.COLOR_PREVIEW, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.colorPicker.isExpanded = !ImageEditorScreen.colorPicker.isExpanded;
            if (ImageEditorScreen.colorPicker.isExpanded) ImageEditorScreen.textBackgroundColorPicker.isExpanded = false;
            return true;
        }
        if (controls.contains(TopBarControls.Id.DRAW_BACKGROUND, mouseX, mouseY)) {
            editor.playClickSound();
            ImageEditorScreen.drawBackground = !ImageEditorScreen.drawBackground;
            return true;
        }

        return false;
    }

    /**
     * Only the primary button (0) is handled; any other button returns false.
     */
    public static boolean mouseClicked(ImageEditorScreen editor, double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        // While the menu is open in text mode, every left click is consumed. A click on an option
        // row flips that option and keeps the menu open; any other click, inside or outside the
        // menu, closes it without reaching the canvas or the bar's controls.
        if (textOverflowOpen && ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT) {
            int menuX = editor.getScreenWidth() - 165;
            // The bands are absolute screen y values matching the rows drawn at y 48, 62 and 76.
            // For example, a click at y 65 falls in 62–76 and toggles smooth font.
            if (TopBarLayout.contains(menuX, 26, 155, 62, mouseX, mouseY)) {
                if (mouseY >= 42 && mouseY < 62) {
                    ImageEditorScreen.textWrapping = !ImageEditorScreen.textWrapping;
                    editor.playClickSound();
                    return true;
                }
                if (mouseY >= 62 && mouseY < 76) {
                    ImageEditorScreen.textAntialiasing = !ImageEditorScreen.textAntialiasing;
                    editor.playClickSound();
                    return true;
                }
                if (mouseY >= 76 && mouseY < 90) {
                    ImageEditorScreen.textBackgroundEnabled = !ImageEditorScreen.textBackgroundEnabled;
                    if (!ImageEditorScreen.textBackgroundEnabled) ImageEditorScreen.textBackgroundColorPicker.isExpanded = false;
                    editor.playClickSound();
                    return true;
                }
            }
            textOverflowOpen = false;
            return true;
        }

        // Clicks below BAR_HEIGHT are left to other handlers. A click exactly at BAR_HEIGHT is
        // still passed on to the controls.
        if (mouseY > TopBarLayout.BAR_HEIGHT) return false;
        return handleDefinedControlClick(editor, mouseX, mouseY);
    }
}
