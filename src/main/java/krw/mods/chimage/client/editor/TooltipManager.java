/*
 * Works out which editor control lies under the mouse and returns its tooltip text, then draws
 * that text after a hover delay. getCurrentHover redoes the screen's layout arithmetic for the
 * hotbar, the side buttons, the per-tool option bar and any open color panels. It tests each
 * rectangle in turn, so a later match overwrites an earlier one. getToolExplanation supplies the
 * info-button text. renderTooltip calls getCurrentHover each frame, keeps the hover id and start
 * time on the editor, and reads and clears the info-button flag on HotbarWidget. Every offset here
 * has to match the code that draws these controls, or tooltips will appear over the wrong spots.
 */
package krw.mods.chimage.client.editor;

import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.client.ChimageKeybinds;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.tools.ArrowTool;
import krw.mods.chimage.client.editor.tools.BoxSelectTool;
import krw.mods.chimage.client.editor.tools.BucketTool;
import krw.mods.chimage.client.editor.tools.CircleSelectTool;
import krw.mods.chimage.client.editor.tools.CircleTool;
import krw.mods.chimage.client.editor.tools.CropTool;
import krw.mods.chimage.client.editor.tools.EraserTool;
import krw.mods.chimage.client.editor.tools.ExpandTool;
import krw.mods.chimage.client.editor.tools.ITool;
import krw.mods.chimage.client.editor.tools.LassoSelectTool;
import krw.mods.chimage.client.editor.tools.LineTool;
import krw.mods.chimage.client.editor.tools.PenTool;
import krw.mods.chimage.client.editor.tools.SelectIndicatorTool;
import krw.mods.chimage.client.editor.tools.SprayTool;
import krw.mods.chimage.client.editor.tools.SquareTool;
import krw.mods.chimage.client.editor.tools.TextTool;
import krw.mods.chimage.client.editor.tools.ToolGroup;
import krw.mods.chimage.client.editor.tools.ToolGroupMode;
import krw.mods.chimage.client.editor.tools.TriangleTool;
import krw.mods.chimage.compat.ImmersivePaintingsCompat;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;

import org.lwjgl.glfw.GLFW;

/**
 * Holds only static helpers and keeps no state of its own; all hover timing lives on the passed
 * editor and on HotbarWidget.
 */
public class TooltipManager {
    /**
     * Returns the tooltip text for the point (mouseX, mouseY), or null when no control is hit.
     * Checks run from the hotbar through the option bars to the color panels, and each hit
     * replaces currentHover, so where rectangles overlap the check furthest down wins. Multi-line
     * texts use \n, which renderTooltip splits later.
     */
    public static String getCurrentHover(ImageEditorScreen editor, int mouseX, int mouseY, int width, int height, Font font) {
        String currentHover = null;
        int hotbarWidth = 182;
        int hotbarHeight = 22;
        // Centers the 182-pixel hotbar: on a 400 by 300 screen hotbarX is (400-182)/2 = 109 and
        // hotbarY is 300-22-4 = 274.
        int hotbarX = (width - hotbarWidth) / 2;
        int hotbarY = height - hotbarHeight - 4;

        int eyeBtnX = 10;
        int eyeBtnY = height - 30;
        // When the value read from the client equals HumanoidArm.RIGHT, the off-hand slot sits 33
        // pixels left of the hotbar; otherwise it sits 4 pixels past the hotbar's right end. With
        // hotbarX 109 that gives x 76 or x 295.
        boolean mainHandRight = Minecraft.m_91087_().f_91066_.m_232107_().m_231551_() == HumanoidArm.RIGHT;
        int offhandX = mainHandRight ? hotbarX - 29 - 4 : hotbarX + hotbarWidth + 4;

        int acceptWidth = 20;
        int acceptX = width - acceptWidth - 10;
        int acceptY = height - 30;
        int cancelWidth = 20;
        // Cancel sits 5 pixels left of accept; with width 400, accept spans x 370..390 and cancel
        // spans x 345..365.
        int cancelX = acceptX - cancelWidth - 5;
        int cancelY = height - 30;

        int pBtnX = width - 40;
        int pBtnY = 2;
        // The color options button is 30 wide at width-40, and the background toggle sits 25
        // pixels further left.
        int bBtnX = pBtnX - 25;

        // The slot hit band is 20 rows tall and starts 3 below the hotbar top. Each slot is 20
        // wide with both edges inclusive, so a shared edge pixel belongs to the lower slot because
        // the loop breaks at the first match.
        if (mouseY >= hotbarY + 3 && mouseY <= hotbarY + 23) {
            for (int i = 0; i < 9; i++) {
                if (mouseX >= hotbarX + (i * 20) && mouseX <= hotbarX + 20 + (i * 20)) {
                    // Holding the quick color picker key shows page 1, so the tooltip follows the
                    // page actually drawn.
                    int renderPage = ImageEditorScreen.currentHotbarPage;
                    if (ChimageKeybinds.isQuickColorPickerDown()) {
                        renderPage = 1;
                    }
                    // Page and slot give a flat index: page 1, slot 0 gives 9, which is the Color
                    // Picker branch. Indices above 9 have no branch here and leave currentHover
                    // unchanged.
                    int toolIndex = (renderPage * 9) + i;
                    // The bracketed key is the label of the i-th entry in the client options' key
                    // array, upper-cased.
                    String key = Minecraft.m_91087_().f_91066_.f_92056_[i].m_90863_().getString().toUpperCase();
                    if (toolIndex == 0) {
                        currentHover = "Pen [" + key + "]";
                    } else if (toolIndex >= 1 && toolIndex <= 5) {
                        ToolGroup group = editor.hotbarSlots[toolIndex];
                        if (group != null && group.mainTool != null) {
                            currentHover = group.getEffectiveTool().getName() + " [" + key + "]";
                        }
                    } else if (toolIndex == 6) {
                        ToolGroup group = editor.hotbarSlots[toolIndex];
                        if (group != null && group.mainTool != null) {
                            currentHover = group.getEffectiveTool().getName() + " [" + key + "]";
                        } else {
                            currentHover = "Selection [" + key + "]";
                        }
                    } else if (toolIndex == 9) {
                        // The quick-key hint is added only when m_90862_ on the quick picker
                        // binding returns false.
                        if (!ChimageKeybinds.QUICK_COLOR_PICKER.m_90862_()) {
                            String quickKey = ChimageKeybinds.QUICK_COLOR_PICKER.m_90863_().getString().toUpperCase();
                            currentHover = "Color Picker [" + key + "]\nQuick: [" + quickKey + "]";
                        } else {
                            currentHover = "Color Picker [" + key + "]";
                        }
                    } else if (toolIndex == 7) {
                        currentHover = "Resize Image [" + key + "]";
                    } else if (toolIndex == 8) {
                        ToolGroup group = editor.hotbarSlots[toolIndex];
                        if (group != null && group.mainTool != null) {
                            currentHover = group.getEffectiveTool().getName() + " [" + key + "]";
                        } else {
                            currentHover = "Crop Image [" + key + "]";
                        }
                    }
                    break;
                }
            }
        }

        // Expanded tool groups pop a column of alternate tools above the hotbar. This pass runs
        // separately from the slot pass, so a hover over the column resolves even when the mouse
        // is above the hotbar band.
        int renderPageGroup = ImageEditorScreen.currentHotbarPage;
        if (ChimageKeybinds.isQuickColorPickerDown()) {
            renderPageGroup = 1;
        }
        for (int i = 0; i < 9; i++) {
            int toolIndex = (renderPageGroup * 9) + i;
            // Stops at the end of hotbarSlots, so a page whose index range runs past the array
            // cannot index out of bounds.
            if (toolIndex >= editor.hotbarSlots.length)
                break;
            ToolGroup group = editor.hotbarSlots[toolIndex];
            if (group != null && group.isExpanded) {
                int hitX = hotbarX + (i * 20);
                // The first alternate icon sits 21 pixels above the hotbar, and each next one 20
                // higher. Each hit band runs from 4 above to 20 below its icon top, so adjacent
                // bands overlap by 4 rows and the higher icon, tested later, wins there. With
                // hotbarY 274, icon 0 covers y 249..273 and icon 1 covers y 229..253.
                int subY = hotbarY - 21;
                int iconY = subY;
                for (int j = 0; j < group.altTools.size(); j++) {
                    if (mouseX >= hitX && mouseX <= hitX + 20) {
                        if (mouseY >= iconY - 4 && mouseY <= iconY + 20) {
                            ITool subTool = group.altTools.get(j);
                            // In a swappable group the active alternate has traded places with the
                            // main tool, so that position in the column is named after the main
                            // tool.
                            if (group.mode == ToolGroupMode.SWAPPABLE
                                    && subTool == group.activeAltTool) {
                                subTool = group.mainTool;
                            }
                            currentHover = subTool.getName();
                        }
                    }
                    iconY -= 20;
                }
            }
        }

        // The off-hand hit box is 22 wide and reaches one row above and below the slot band.
        if (mouseX >= offhandX && mouseX <= offhandX + 22 && mouseY >= hotbarY - 1 && mouseY <= hotbarY + 23) {
            String ohKey = Minecraft.m_91087_().f_91066_.f_92093_.m_90863_().getString();
            currentHover = "Eraser [" + ohKey.toUpperCase() + "]\nShift: Hard Erase";
        }

        // Toggle UI, undo and redo form one row at 25-pixel pitch starting at x 10, 30 pixels
        // above the bottom.
        if (mouseY >= eyeBtnY && mouseY <= eyeBtnY + 20) {
            if (mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20) {
                currentHover = "Toggle UI";
            } else if (mouseX >= eyeBtnX + 25 && mouseX <= eyeBtnX + 45) {
                currentHover = "Undo [Ctrl+Z]";
            } else if (mouseX >= eyeBtnX + 50 && mouseX <= eyeBtnX + 70) {
                currentHover = "Redo [Ctrl+Y]";
            }
        }

        // The info button sits 25 pixels above the UI toggle, and its text depends on the active
        // tool via getToolExplanation.
        int infoBtnY = eyeBtnY - 25;
        if (mouseY >= infoBtnY && mouseY <= infoBtnY + 20 && mouseX >= eyeBtnX && mouseX <= eyeBtnX + 20) {
            ITool currentTool = editor.getActiveTool();
            String expl = getToolExplanation(currentTool);
            if (expl != null) {
                currentHover = expl;
            } else {
                currentHover = "No extra info for this tool";
            }
        }

        if (mouseY >= acceptY && mouseY <= acceptY + 20) {
            if (mouseX >= acceptX && mouseX <= acceptX + acceptWidth) {
                currentHover = "Save and Close";
            } else if (mouseX >= cancelX && mouseX <= cancelX + cancelWidth) {
                currentHover = "Cancel Changes";
            }
        }

        if (mouseY >= pBtnY && mouseY <= pBtnY + 20) {
            if (mouseX >= pBtnX && mouseX <= pBtnX + 30) {
                currentHover = "Color Options";
            } else if (mouseX >= bBtnX && mouseX <= bBtnX + 20) {
                currentHover = "Toggle Background";
            }
        }

        // The export area exists only when the compat check reports the mod loaded. It is 45 wide
        // from cancelX and covers the rows from 50 to 5 above the cancel row.
        if (ImmersivePaintingsCompat.isLoaded()) {
            if (mouseY >= cancelY - 50 && mouseY <= cancelY - 5) {
                int ipX = cancelX;
                if (mouseX >= ipX && mouseX <= ipX + 45) {
                    currentHover = "Export to Immersive Paintings";
                }
            }
        }

        // Option-bar checks depend on the active tool's class as well as selectedTool, because
        // shape, line, arrow and spray tools are told apart only by instanceof.
        ITool activeTool = editor.getActiveTool();
        boolean isShapeTool = activeTool instanceof SquareTool ||
                activeTool instanceof CircleTool ||
                activeTool instanceof TriangleTool;
        boolean isLineOrArrow = activeTool instanceof LineTool ||
                activeTool instanceof ArrowTool;
        boolean isSprayTool = activeTool instanceof SprayTool;

        // The brush-size bar at y 2..22 serves the pen, spray, shape, line and arrow tools and the
        // eraser. Because this is an else-if chain, only one option-bar layout among brush, text
        // and bucket is tested.
        if ((ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_PEN || isSprayTool || isShapeTool || isLineOrArrow
                || ImageEditorScreen.isEraserActive) && mouseY >= 2 && mouseY <= 22) {
            // Size buttons start at x 10 at 25-pixel pitch, and every later control shifts with
            // the array length. With four sizes, the custom box covers x 110..140, the slider
            // covers x 145..245, and the first checkbox starts at x 255.
            int sizeX = 10;
            for (int i = 0; i < editor.penSizes.length; i++) {
                int s = editor.penSizes[i];
                if (mouseX >= sizeX && mouseX <= sizeX + 20) {
                    currentHover = "Set Size: " + s;
                }
                sizeX += 25;
            }
            int sizeBoxX = sizeX;
            if (mouseX >= sizeBoxX && mouseX <= sizeBoxX + 30) {
                currentHover = "Custom Brush Size";
            }
            int sliderX = sizeBoxX + 35;
            if (mouseX >= sliderX && mouseX <= sliderX + 100) {
                currentHover = "Brush Size Slider [Ctrl+Scroll]";
            }
            int cbXOffset = sliderX + 110;
            // The eraser takes precedence for the checkbox label because isEraserActive is tested
            // before the tool-class flags.
            if (ImageEditorScreen.isEraserActive) {
                if (mouseX >= cbXOffset && mouseX <= cbXOffset + 20) {
                    currentHover = "Full Image Erase Mode [Shift]";
                }
            } else if (isSprayTool) {
                if (mouseX >= cbXOffset && mouseX <= cbXOffset + 20) {
                    currentHover = "Center Bias [Shift]\n(Spread from center)";
                }
            } else if (isShapeTool) {
                int cbX = cbXOffset;
                if (mouseX >= cbX && mouseX <= cbX + 20) {
                    currentHover = "Fill Shape [Shift]";
                }
                // Further checkboxes sit 24 pixels apart, and the third one answers only for
                // TriangleTool.
                int nextX = cbX + 24;
                if (mouseX >= nextX && mouseX <= nextX + 20) {
                    currentHover = "Preserve Ratio [Ctrl]";
                }
                nextX += 24;
                if (activeTool instanceof TriangleTool
                        && mouseX >= nextX && mouseX <= nextX + 20) {
                    currentHover = "Square Triangle\n(Right-angled triangle)";
                }
            } else if (isLineOrArrow) {
                int cbX = cbXOffset;
                if (mouseX >= cbX && mouseX <= cbX + 20) {
                    currentHover = "Snap Angle [Shift]\n(Snaps to 15 degree increments)";
                }
                // The arrow's second checkbox is pushed past the "Snap Angle" label. Its x is the
                // label's measured font value plus 24 for the first box and 10 of gap.
                int nextX = cbX + 24 + Minecraft.m_91087_().f_91062_.m_92895_("Snap Angle") + 10;
                if (activeTool instanceof ArrowTool
                        && mouseX >= nextX && mouseX <= nextX + 20) {
                    currentHover = "Solid Tip [Ctrl]\n(Draws a filled triangle tip)";
                }
            }
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT && mouseY >= 2 && mouseY <= 22) {
            int xOffset = 10;
            if (mouseX >= xOffset && mouseX <= xOffset + 150) {
                currentHover = "Select Font";
            }
            xOffset += 160;
            if (mouseX >= xOffset && mouseX <= xOffset + 50) {
                currentHover = "Font Size";
            }
            xOffset += 60;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Bold Font";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Italic Font";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Strikethrough Font";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Underline Font";
            }
            xOffset += 30;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Align Left";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Align Center";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Align Right";
            }
            xOffset += 30;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Toggle Text Wrap\n(Wrap text inside box)";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Toggle Smooth Font\n(Antialiased text rendering)";
            }
            xOffset += 24;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Toggle Text Background\n(Fill text box with a color behind text)";
            }
            xOffset += 24;
            // The background color swatch answers only while textBackgroundEnabled is set.
            if (ImageEditorScreen.textBackgroundEnabled && mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Text Background Color\n(Click to open color picker)";
            }
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_BUCKET && mouseY >= 2 && mouseY <= 22) {
            // Bucket controls start after the measured "Tolerance:" label plus 15 pixels of
            // margin.
            int xOffset = 10 + Minecraft.m_91087_().f_91062_.m_92895_("Tolerance:") + 5;
            if (mouseX >= xOffset && mouseX <= xOffset + 30) {
                currentHover = "Custom Tolerance";
            }
            int sliderX = xOffset + 35;
            if (mouseX >= sliderX && mouseX <= sliderX + 100) {
                currentHover = "Tolerance Slider [Ctrl+Scroll]";
            }
            int cbX = sliderX + 110;
            if (mouseX >= cbX && mouseX <= cbX + 20) {
                currentHover = "Fill Diagonals [Shift]";
            }
        }

        // Resize and crop checks are separate ifs, outside the chain above, and they test down to
        // y 24. Resize positions are fixed at x 130, 155, 325 and 350.
        if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE && mouseY >= 2 && mouseY <= 24) {
            int xOffset = 130;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Lock Aspect Ratio";
            }
            xOffset += 25;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Allow Upscaling";
            }
            xOffset += 170;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Cancel Resize";
            }
            xOffset += 25;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = "Apply Resize";
            }
        }

        if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP && mouseY >= 2 && mouseY <= 24) {
            // Crop and expand share TOOL_CROP; the ExpandTool class decides which labels and extra
            // checkboxes apply.
            boolean isExpand = activeTool instanceof ExpandTool;
            int xOffset = 10;
            String dimText;
            // Buttons follow the live W/H label, so their position moves as the region changes.
            // Math.abs keeps the numbers the same whichever way the region was dragged. The cancel
            // button sits at the label's measured width plus 30.
            if (isExpand) {
                dimText = "W: " + Math.abs(ExpandManager.expandEndX - ExpandManager.expandStartX) + " H: "
                        + Math.abs(ExpandManager.expandEndY - ExpandManager.expandStartY);
            } else {
                dimText = "W: " + Math.abs(CropManager.cropEndX - CropManager.cropStartX) + " H: "
                        + Math.abs(CropManager.cropEndY - CropManager.cropStartY);
            }
            xOffset += font.m_92895_(dimText) + 20;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = isExpand ? "Cancel Expand" : "Cancel Crop";
            }
            xOffset += 25;
            if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                currentHover = isExpand ? "Apply Expand" : "Apply Crop";
            }
            xOffset += 30;
            if (isExpand) {
                if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                    currentHover = "Fill Expansion With Color [Shift]\nDisabled: Transparent | Enabled: Black";
                }
                // The Ctrl checkbox follows the fill label and answers only while fill is on,
                // through Screen.m_96638_() or the saved checkbox flag.
                int nextX = xOffset + 24 + font.m_92895_("Fill Expansion With Color") + 10;
                boolean fillExpansion = Screen.m_96638_()
                        || ImageEditorScreen.fillExpansionCheckboxChecked;
                if (fillExpansion && mouseX >= nextX && mouseX <= nextX + 20) {
                    currentHover = "Use Selected Color [Ctrl]";
                }
            } else {
                if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                    currentHover = "Don't Preserve Size [Shift]";
                }
            }
        }

        // Selection tools share a bar whose first checkbox is at x 10. Discard and stamp answer
        // only while SelectionManager reports a floating layer, placed after the measured "Include
        // Background" label plus 35.
        if (activeTool instanceof SelectIndicatorTool
                || activeTool instanceof BoxSelectTool
                || activeTool instanceof CircleSelectTool
                || activeTool instanceof LassoSelectTool) {
            if (mouseY >= 2 && mouseY <= 22) {
                int xOffset = 10;
                if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                    currentHover = "Include Background [Shift]\nEnabled: Cuts/Deletes both base and draw layers\nDisabled: Only affects the draw layer";
                }
                xOffset += font.m_92895_("Include Background") + 35;
                if (SelectionManager.hasFloatingLayer()) {
                    if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                        currentHover = "Discard [Esc]\nDrop the floating piece without stamping it";
                    }
                    xOffset += 25;
                    if (mouseX >= xOffset && mouseX <= xOffset + 20) {
                        currentHover = "Stamp onto canvas\nPlace the floating piece onto the canvas";
                    }
                }
            }
        }

        // Color panel checks run last, so they override any option-bar or button hit beneath an
        // open panel. The main panel is right-aligned 10 pixels from the edge at y 26.
        if (ImageEditorScreen.colorPicker.isExpanded) {
            int panelW = ColorPickerWidget.PANEL_WIDTH;
            int panelX = width - panelW - 10;
            int panelY = 26;

            int modeBtnX = panelX + 10;
            int modeBtnY = panelY + 10;
            if (mouseX >= modeBtnX && mouseX <= modeBtnX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15) {
                currentHover = "Toggle Color Mode";
            }
            int hexX = modeBtnX + 85;
            if (mouseX >= hexX && mouseX <= hexX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15) {
                currentHover = "Hex Color Input";
            }

            int boxX = panelX + 10;
            int boxY = panelY + 35;
            if (mouseX >= boxX && mouseX <= boxX + 160 && mouseY >= boxY && mouseY <= boxY + 100) {
                currentHover = "Saturation & Value Map";
            }

            int hueSliderX = boxX + 165;
            if (mouseX >= hueSliderX && mouseX <= hueSliderX + 15 && mouseY >= boxY && mouseY <= boxY + 100) {
                currentHover = "Hue Slider";
            }

            // Four 12-row component sliders sit at 16-pixel pitch below the map. Their names
            // follow colorMode: 0 gives RGB, 1 gives HSV, and any other value names the third
            // slider Lightness.
            int sliderY = boxY + 110;
            if (mouseX >= panelX + 10 && mouseX <= panelX + 160) {
                if (mouseY >= sliderY && mouseY <= sliderY + 12) {
                    currentHover = ImageEditorScreen.colorPicker.colorMode == 0 ? "Red" : "Hue";
                }
                if (mouseY >= sliderY + 16 && mouseY <= sliderY + 28) {
                    currentHover = ImageEditorScreen.colorPicker.colorMode == 0 ? "Green" : "Saturation";
                }
                if (mouseY >= sliderY + 32 && mouseY <= sliderY + 44) {
                    currentHover = ImageEditorScreen.colorPicker.colorMode == 0 ? "Blue"
                            : (ImageEditorScreen.colorPicker.colorMode == 1 ? "Value" : "Lightness");
                }
                if (mouseY >= sliderY + 48 && mouseY <= sliderY + 60) {
                    currentHover = "Alpha (Opacity)";
                }
            }
        }

        // Uses the same layout as the main panel, but the position comes from the text-background
        // widget itself, and the checks run only while the text tool is selected.
        if (ImageEditorScreen.textBackgroundColorPicker.isExpanded && ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT) {
            int panelX = ImageEditorScreen.textBackgroundColorPicker.getPanelX(width);
            int panelY = ImageEditorScreen.textBackgroundColorPicker.getPanelY();
            int panelW = ColorPickerWidget.PANEL_WIDTH;

            int modeBtnX = panelX + 10;
            int modeBtnY = panelY + 10;
            if (mouseX >= modeBtnX && mouseX <= modeBtnX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15) {
                currentHover = "Toggle Color Mode";
            }
            int hexX = modeBtnX + 85;
            if (mouseX >= hexX && mouseX <= hexX + 80 && mouseY >= modeBtnY && mouseY <= modeBtnY + 15) {
                currentHover = "Hex Color Input";
            }

            int boxX = panelX + 10;
            int boxY = panelY + 35;
            if (mouseX >= boxX && mouseX <= boxX + 160 && mouseY >= boxY && mouseY <= boxY + 100) {
                currentHover = "Saturation & Value Map";
            }

            int hueSliderX = boxX + 165;
            if (mouseX >= hueSliderX && mouseX <= hueSliderX + 15 && mouseY >= boxY && mouseY <= boxY + 100) {
                currentHover = "Hue Slider";
            }

            int sliderY = boxY + 110;
            if (mouseX >= panelX + 10 && mouseX <= panelX + 160) {
                if (mouseY >= sliderY && mouseY <= sliderY + 12) {
                    currentHover = ImageEditorScreen.textBackgroundColorPicker.colorMode == 0 ? "Red" : "Hue";
                }
                if (mouseY >= sliderY + 16 && mouseY <= sliderY + 28) {
                    currentHover = ImageEditorScreen.textBackgroundColorPicker.colorMode == 0 ? "Green" : "Saturation";
                }
                if (mouseY >= sliderY + 32 && mouseY <= sliderY + 44) {
                    currentHover = ImageEditorScreen.textBackgroundColorPicker.colorMode == 0 ? "Blue"
                            : (ImageEditorScreen.textBackgroundColorPicker.colorMode == 1 ? "Value" : "Lightness");
                }
                if (mouseY >= sliderY + 48 && mouseY <= sliderY + 60) {
                    currentHover = "Alpha (Opacity)";
                }
            }
        }

        return currentHover;
    }

    /**
     * Maps the active tool's class to its multi-line help text, and the first matching instanceof
     * wins. Anything unmatched, including null, gets the canvas navigation text, so the result is
     * never null.
     */
    public static String getToolExplanation(ITool activeTool) {
        if (activeTool instanceof SquareTool ||
                activeTool instanceof CircleTool ||
                activeTool instanceof TriangleTool) {
            return "Shape Tool Info:\nFill Shape [Shift]\nPreserve Ratio [Ctrl]\nSquare Triangle (Right-angled) [Available for Triangle]";
        } else if (activeTool instanceof SelectIndicatorTool
                || activeTool instanceof BoxSelectTool
                || activeTool instanceof CircleSelectTool
                || activeTool instanceof LassoSelectTool) {
            return "Selection Tool Info:\nDraw inside selection with any tool\nDel: Delete selection content\nShift + Drag: Cut and move selection\nCtrl+A: Select All | Ctrl+C: Copy | Ctrl+X: Cut | Ctrl+V: Paste";
        } else if (activeTool instanceof PenTool) {
            return "Pen Tool Info:\nChange Brush Size [Ctrl + Scroll]";
        } else if (activeTool instanceof SprayTool) {
            return "Spray Tool Info:\nChange Brush Size [Ctrl + Scroll]\nSpread from center [Shift]";
        } else if (activeTool instanceof EraserTool) {
            return "Eraser Info:\nChange Brush Size [Ctrl + Scroll]\nFull Image Erase Mode [Shift]";
        } else if (activeTool instanceof TextTool) {
            return "Text Editor Info:\nQuick Copy [Ctrl+C] | Quick Paste [Ctrl+V]\nSelect All [Ctrl+A] | Undo [Ctrl+Z]\nMove cursor [Arrow Keys]";
        } else if (activeTool instanceof BucketTool) {
            return "Fill Bucket Info:\nChange Tolerance [Ctrl + Scroll]\nFill Diagonals [Shift]";
        } else if (activeTool instanceof CropTool) {
            return "Crop Tool Info:\nDeform against borders [Shift]";
        } else if (activeTool instanceof ExpandTool) {
            return "Expand Tool Info:\nFill Expansion With Color [Shift]\nUse Selected Color [Ctrl]";
        } else {
            return "Canvas Navigation:\nZoom In/Out [Scroll]\nPan View [Middle Click & Drag]\nChange Tool Quickly [Keys 1-9]";
        }
    }

    /**
     * Runs once per frame: finds the hovered text, restarts the hover timer when that text
     * changes, and draws it once the delay has passed.
     */
    public static void renderTooltip(ImageEditorScreen editor, GuiGraphics guiGraphics, int mouseX, int mouseY, Font font, int width, int height) {
        String currentHover = getCurrentHover(editor, mouseX, mouseY, width, height, font);

        // Reads the left button straight from GLFW for the window handle, so any press suppresses
        // tooltips even before the editor reports a drag.
        boolean isMouseDown = GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // Any drag in progress also counts as interacting: a slider, the resize scale, the color
        // picker parts, or a crop or expand handle, where -1 means no handle.
        boolean isInteracting = isMouseDown || editor.isSliderDragging || ResizeManager.isResizeScaleDragging
                || ImageEditorScreen.colorPicker.dragging2DBox ||
                ImageEditorScreen.colorPicker.draggingHueSlider || ImageEditorScreen.colorPicker.draggingComponentSlider != -1
                ||
                CropManager.draggingCropHandle != -1 || ExpandManager.draggingExpandHandle != -1;

        // A click on the info button overrides the interaction check; otherwise the press that
        // triggered it would hide the tooltip at once.
        if (HotbarWidget.infoButtonClicked) {
            isInteracting = false;
        }

        if (currentHover != null && !isInteracting) {
            // Comparing text rather than position means moving within one control keeps the timer,
            // while moving to a control with different text restarts it. Two neighbouring controls
            // with identical text share one timer.
            if (!currentHover.equals(editor.hoveredElementId)) {
                editor.hoveredElementId = currentHover;
                editor.hoverStartTime = System.currentTimeMillis();
            }

            // Normal hovers wait 1000 ms; after an info click the text shows immediately.
            long delay = HotbarWidget.infoButtonClicked ? 0 : 1000;
            if (System.currentTimeMillis() - editor.hoverStartTime >= delay) {
                String[] lines = currentHover.split("\n");
                int tW = 0;
                for (String line : lines) {
                    // Width is the widest line plus 16 pixels of padding, used only to keep the
                    // box inside the right edge. For example, a 200-wide line at mouseX 300 on a
                    // 400-wide screen moves the box to x 184.
                    tW = Math.max(tW, font.m_92895_(line) + 16);
                }
                int rX = mouseX;
                int rY = mouseY;
                if (rX + tW > width)
                    rX = width - tW;
                // Clamps the top so the box never starts above y 16.
                if (rY < 16)
                    rY = 16;

                List<Component> comps = new ArrayList<>();
                for (String line : lines) {
                    comps.add(TextHelper.literal(line));
                }
                guiGraphics.m_280666_(font, comps, rX, rY);
            }
        } else {
            // Leaving all controls, or starting an interaction, clears the hover id and the info
            // flag, so the next hover waits the full delay again.
            editor.hoveredElementId = null;
            HotbarWidget.infoButtonClicked = false;
        }
    }
}
