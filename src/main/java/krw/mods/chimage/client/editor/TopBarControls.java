/*
 * Builds a fresh set of hit rectangles for the editor's top bar from the active tool, the static
 * tool flags on ImageEditorScreen and the screen width, taking positions from TopBarLayout.
 * forEditor always places the two right-hand controls, then picks at most one left-hand group
 * through a single if/else chain, so only that group's IDs get bounds. Callers query the result
 * through get, contains and the preset methods. IDs outside the chosen group, and presets when no
 * brush group was chosen, resolve to null or false.
 */
package krw.mods.chimage.client.editor;

import java.util.EnumMap;
import java.util.Map;

import krw.mods.chimage.client.ImageEditorScreen;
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

import net.minecraft.client.Minecraft;

/**
 * Bounds of the top-bar controls that are active for the current editor
 * state, keyed by control ID.
 */
public final class TopBarControls {
    /**
     * Every control the top bar can place; forEditor decides which of them receive bounds, and an
     * ID that is not added reports null from get and false from contains.
     */
    public enum Id {
        PEN_SIZE_FIELD,
        PEN_SIZE_SLIDER,
        ERASER_HARD,
        SPRAY_CENTER_BIAS,
        SPRAY_SPEED_FIELD,
        SPRAY_SPEED_SLIDER,
        SHAPE_FILL,
        SHAPE_RATIO,
        TRIANGLE_RIGHT,
        LINE_SNAP,
        ARROW_SOLID,
        BUCKET_TOLERANCE_FIELD,
        BUCKET_TOLERANCE_SLIDER,
        BUCKET_DIAGONALS,
        TEXT_BOLD,
        TEXT_ITALIC,
        TEXT_STRIKE,
        TEXT_UNDERLINE,
        TEXT_ALIGN_LEFT,
        TEXT_ALIGN_CENTER,
        TEXT_ALIGN_RIGHT,
        TEXT_WRAP,
        TEXT_ANTIALIASING,
        TEXT_BACKGROUND,
        TEXT_BACKGROUND_COLOR,
        TEXT_OVERFLOW,
        RESIZE_WIDTH,
        RESIZE_HEIGHT,
        RESIZE_LINK,
        RESIZE_UPSCALE,
        RESIZE_SCALE,
        RESIZE_RESET,
        RESIZE_APPLY,
        CROP_CANCEL,
        CROP_APPLY,
        EXPAND_FILL,
        EXPAND_SELECTED_COLOR,
        CROP_DONT_PRESERVE,
        SELECT_INCLUDE_BACKGROUND,
        SELECT_DISCARD,
        SELECT_APPLY,
        COLOR_PREVIEW,
        DRAW_BACKGROUND
    }

    /**
     * EnumMap keyed by Id; add overwrites, so each ID holds at most one rectangle.
     */
    private final Map<Id, TopBarLayout.Bounds> bounds = new EnumMap<>(Id.class);
    /**
     * Four brush preset buttons, kept outside the map because they are addressed by index; entries
     * stay null unless the brush branch fills them.
     */
    private final TopBarLayout.Bounds[] penPresets = new TopBarLayout.Bounds[4];

    private TopBarControls() {}

    /**
     * Returns a new instance on each call, so the bounds reflect the editor state at that moment;
     * an instance kept from earlier does not follow later tool or width changes.
     */
    public static TopBarControls forEditor(ImageEditorScreen editor) {
        TopBarControls controls = new TopBarControls();
        ITool activeTool = editor.getActiveTool();
        int width = editor.getScreenWidth();
        // Computed once up front from the label text; only the bucket branch below uses it, to
        // offset its field.
        int fontWidthTolerance = Minecraft.m_91087_().f_91062_.m_92895_("Tolerance:");

        // Both right-hand controls start at width minus 65; with width 800 the background button
        // sits at 735 and the preview box at 760, ending at 790.
        controls.add(Id.COLOR_PREVIEW,
                TopBarLayout.bounds(TopBarLayout.rightControlsStart(width) + 25, TopBarLayout.CONTROL_Y, 30, 20));
        controls.add(Id.DRAW_BACKGROUND, TopBarLayout.buttonAt(TopBarLayout.rightControlsStart(width)));

        boolean isShapeTool = activeTool instanceof SquareTool
                || activeTool instanceof CircleTool
                || activeTool instanceof TriangleTool;
        boolean isLineOrArrow = activeTool instanceof LineTool || activeTool instanceof ArrowTool;
        // Pen, spray, eraser, shapes, lines and arrows share the size controls; because this flag
        // is tested first, an active eraser wins over any selected tool, including crop.
        boolean usesBrushSettings = ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_PEN
                || activeTool instanceof SprayTool
                || ImageEditorScreen.isEraserActive
                || isShapeTool
                || isLineOrArrow;

        if (usesBrushSettings) {
            TopBarLayout.Flow flow = new TopBarLayout.Flow(TopBarLayout.LEFT_PADDING,
                    TopBarLayout.CONTROL_Y,
                    TopBarLayout.CONTROL_GAP);
            // Flow starts at x 10 with gap 4, so the presets land at 10, 34, 58 and 82, and the
            // size field follows at 106.
            for (int index = 0; index < controls.penPresets.length; index++) {
                controls.penPresets[index] = flow.button();
            }
            TopBarLayout.Bounds sizeField = flow.field(30);
            controls.add(Id.PEN_SIZE_FIELD, sizeField);
            // With the field at 106, the slider starts at 141 and is 100 wide; optionX is then
            // 251, where the tool-specific option buttons begin.
            int sliderX = TopBarLayout.penSliderX(sizeField.x);
            controls.add(Id.PEN_SIZE_SLIDER, TopBarLayout.bounds(sliderX, TopBarLayout.CONTROL_Y, 100, 20));
            int optionX = TopBarLayout.optionXAfterSlider(sliderX);
            // Only one option group is placed, checked in this order: eraser, spray, shape, then
            // line or arrow; a brush tool matching none of these gets only presets, size field and
            // slider.
            if (ImageEditorScreen.isEraserActive) {
                controls.add(Id.ERASER_HARD, TopBarLayout.buttonAt(optionX));
            } else if (activeTool instanceof SprayTool) {
                controls.add(Id.SPRAY_CENTER_BIAS, TopBarLayout.buttonAt(optionX));
                // The speed field is placed past the centre-bias button (24) plus the m_92895_
                // result for "Speed:" plus 5, and it uses field geometry (y 4, height 16) rather
                // than a 20-pixel button.
                int speedFieldX = optionX + 24 + Minecraft.m_91087_().f_91062_.m_92895_("Speed:") + 5;
                controls.add(Id.SPRAY_SPEED_FIELD, TopBarLayout.bounds(speedFieldX, 4, 30, 16));
                controls.add(Id.SPRAY_SPEED_SLIDER,
                        TopBarLayout.bounds(TopBarLayout.penSliderX(speedFieldX), TopBarLayout.CONTROL_Y, 100, 20));
            } else if (isShapeTool) {
                controls.add(Id.SHAPE_FILL, TopBarLayout.buttonAt(optionX));
                // Shape options step 24 apart: fill at optionX, ratio at +24, and the
                // triangle-only toggle at +48.
                controls.add(Id.SHAPE_RATIO, TopBarLayout.buttonAt(optionX + 24));
                if (activeTool instanceof TriangleTool) {
                    controls.add(Id.TRIANGLE_RIGHT, TopBarLayout.buttonAt(optionX + 48));
                }
            } else if (isLineOrArrow) {
                controls.add(Id.LINE_SNAP, TopBarLayout.buttonAt(optionX));
                if (activeTool instanceof ArrowTool) {
                    // The solid-tip toggle is pushed past the snap button by 24, plus the m_92895_
                    // result for "Snap Angle", plus 10.
                    int solidTipX = optionX + 24 + Minecraft.m_91087_().f_91062_.m_92895_("Snap Angle") + 10;
                    controls.add(Id.ARROW_SOLID, TopBarLayout.buttonAt(solidTipX));
                }
            }
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_BUCKET) {
            // The bucket field starts at 10 + fontWidthTolerance + 5; the slider and diagonals
            // toggle then follow with the same 35 and 110 offsets as the pen row.
            int fieldX = TopBarLayout.LEFT_PADDING + fontWidthTolerance + 5;
            controls.add(Id.BUCKET_TOLERANCE_FIELD, TopBarLayout.bounds(fieldX, 4, 30, 16));
            int sliderX = TopBarLayout.penSliderX(fieldX);
            controls.add(Id.BUCKET_TOLERANCE_SLIDER, TopBarLayout.bounds(sliderX, TopBarLayout.CONTROL_Y, 100, 20));
            controls.add(Id.BUCKET_DIAGONALS, TopBarLayout.buttonAt(TopBarLayout.optionXAfterSlider(sliderX)));
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_TEXT) {
            // Style buttons sit at 230, 254, 278 and 302, and alignment buttons at 356, 380 and
            // 404.
            controls.add(Id.TEXT_BOLD, TopBarLayout.buttonAt(TopBarLayout.textStyleX(0)));
            controls.add(Id.TEXT_ITALIC, TopBarLayout.buttonAt(TopBarLayout.textStyleX(1)));
            controls.add(Id.TEXT_STRIKE, TopBarLayout.buttonAt(TopBarLayout.textStyleX(2)));
            controls.add(Id.TEXT_UNDERLINE, TopBarLayout.buttonAt(TopBarLayout.textStyleX(3)));
            controls.add(Id.TEXT_ALIGN_LEFT, TopBarLayout.buttonAt(TopBarLayout.textAlignmentX(0)));
            controls.add(Id.TEXT_ALIGN_CENTER, TopBarLayout.buttonAt(TopBarLayout.textAlignmentX(1)));
            controls.add(Id.TEXT_ALIGN_RIGHT, TopBarLayout.buttonAt(TopBarLayout.textAlignmentX(2)));
            // On screens narrower than 625 the advanced text toggles would run into the right
            // controls, so a single overflow button at width minus 85 replaces them; at 625 or
            // wider the four are placed from 458.
            if (TopBarLayout.textOptionsOverflow(width)) {
                controls.add(Id.TEXT_OVERFLOW, TopBarLayout.buttonAt(TopBarLayout.textOverflowX(width)));
            } else {
                controls.add(Id.TEXT_WRAP, TopBarLayout.buttonAt(TopBarLayout.textAdvancedX()));
                controls.add(Id.TEXT_ANTIALIASING, TopBarLayout.buttonAt(TopBarLayout.textAdvancedX() + 24));
                controls.add(Id.TEXT_BACKGROUND, TopBarLayout.buttonAt(TopBarLayout.textBackgroundX()));
                controls.add(Id.TEXT_BACKGROUND_COLOR,
                        TopBarLayout.buttonAt(TopBarLayout.textBackgroundColorX()));
            }
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_RESIZE) {
            // Resize uses fixed x positions from TopBarLayout.Resize that do not depend on screen
            // width; its two fields are 40 wide at y 4.
            controls.add(Id.RESIZE_WIDTH,
                    TopBarLayout.bounds(TopBarLayout.Resize.WIDTH_FIELD_X, 4, 40, 16));
            controls.add(Id.RESIZE_HEIGHT,
                    TopBarLayout.bounds(TopBarLayout.Resize.HEIGHT_FIELD_X, 4, 40, 16));
            controls.add(Id.RESIZE_LINK, TopBarLayout.buttonAt(TopBarLayout.Resize.LINK_BUTTON_X));
            controls.add(Id.RESIZE_UPSCALE, TopBarLayout.buttonAt(TopBarLayout.Resize.UPSCALE_BUTTON_X));
            controls.add(Id.RESIZE_SCALE,
                    TopBarLayout.bounds(TopBarLayout.Resize.SLIDER_X, TopBarLayout.CONTROL_Y, 100, 20));
            controls.add(Id.RESIZE_RESET, TopBarLayout.buttonAt(TopBarLayout.Resize.RESET_BUTTON_X));
            controls.add(Id.RESIZE_APPLY, TopBarLayout.buttonAt(TopBarLayout.Resize.APPLY_BUTTON_X));
        } else if (ImageEditorScreen.selectedTool == ImageEditorScreen.TOOL_CROP && !ImageEditorScreen.isEraserActive) {
            boolean isExpand = activeTool instanceof ExpandTool;
            // Absolute differences make the label independent of drag direction; a crop dragged
            // from 74 back to 10 and from 37 back to 5 reads "W: 64 H: 32".
            String dimensions = isExpand
                    ? "W: "
                            + Math.abs(ExpandManager.expandEndX - ExpandManager.expandStartX)
                            + " H: "
                            + Math.abs(ExpandManager.expandEndY - ExpandManager.expandStartY)
                    : "W: "
                            + Math.abs(CropManager.cropEndX - CropManager.cropStartX)
                            + " H: "
                            + Math.abs(CropManager.cropEndY - CropManager.cropStartY);
            // Cancel sits 20 past the m_92895_ result for the label, apply 25 further on, and the
            // option buttons 55 past cancel.
            int actionX = TopBarLayout.LEFT_PADDING
                    + Minecraft.m_91087_().f_91062_.m_92895_(dimensions) + 20;
            controls.add(Id.CROP_CANCEL, TopBarLayout.buttonAt(actionX));
            controls.add(Id.CROP_APPLY, TopBarLayout.buttonAt(actionX + 25));
            int optionX = actionX + 55;
            if (isExpand) {
                controls.add(Id.EXPAND_FILL, TopBarLayout.buttonAt(optionX));
                // The second expand toggle is placed past the first button by 24, plus the
                // m_92895_ result for its label, plus 10.
                int selectedColorX = optionX + 24
                        + Minecraft.m_91087_().f_91062_.m_92895_("Fill Expansion With Color") + 10;
                controls.add(Id.EXPAND_SELECTED_COLOR, TopBarLayout.buttonAt(selectedColorX));
            } else {
                controls.add(Id.CROP_DONT_PRESERVE, TopBarLayout.buttonAt(optionX));
            }
        } else if (activeTool instanceof SelectIndicatorTool
                || activeTool instanceof BoxSelectTool
                || activeTool instanceof CircleSelectTool
                || activeTool instanceof LassoSelectTool) {
            // Include Background is placed for all four selection tools; discard and apply appear
            // only while a floating layer exists, offset by the m_92895_ result for the label plus
            // 35.
            controls.add(Id.SELECT_INCLUDE_BACKGROUND, TopBarLayout.buttonAt(TopBarLayout.LEFT_PADDING));
            if (SelectionManager.hasFloatingLayer()) {
                int actionX = TopBarLayout.LEFT_PADDING
                        + Minecraft.m_91087_().f_91062_.m_92895_("Include Background") + 35;
                controls.add(Id.SELECT_DISCARD, TopBarLayout.buttonAt(actionX));
                controls.add(Id.SELECT_APPLY, TopBarLayout.buttonAt(actionX + 25));
            }
        }
        return controls;
    }

    /**
     * Null when the ID was not placed for this editor state, as EnumMap returns for absent keys.
     */
    public TopBarLayout.Bounds get(Id id) {
        return bounds.get(id);
    }

    /**
     * Null for an index outside 0..3, and for every index when the brush branch did not run.
     */
    public TopBarLayout.Bounds getPreset(int index) {
        return index >= 0 && index < penPresets.length ? penPresets[index] : null;
    }

    /**
     * Returns false rather than throwing when the ID is inactive; the hit test includes every
     * edge.
     */
    public boolean contains(Id id, double mouseX, double mouseY) {
        TopBarLayout.Bounds control = bounds.get(id);
        return control != null && control.contains(mouseX, mouseY);
    }

    /**
     * Same range and null guards as getPreset, so it can be called with any index.
     */
    public boolean containsPreset(int index, double mouseX, double mouseY) {
        return index >= 0 && index < penPresets.length
                && penPresets[index] != null
                && penPresets[index].contains(mouseX, mouseY);
    }

    private void add(Id id, TopBarLayout.Bounds control) {
        bounds.put(id, control);
    }
}
