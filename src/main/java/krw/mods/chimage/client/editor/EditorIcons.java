/*
 * Holds the editor's GUI texture locations as public static final ResourceLocation constants. Each
 * one is built once, when the class is first initialised, by passing the namespace "chimage" and a
 * path under textures/gui to ResourceHelper.create. Nothing in this class reads or checks the PNG
 * files, so a misspelled path goes unnoticed here. Many entries come in pairs whose file names
 * differ only in an _on or _off suffix.
 */
package krw.mods.chimage.client.editor;

import krw.mods.chimage.util.ResourceHelper;

import net.minecraft.resources.ResourceLocation;

/**
 * Has no methods or instance state, so its only role is to be read through its static fields.
 * Because every constant repeats the namespace and folder, changing either one means editing each
 * line.
 */
public class EditorIcons {

    /**
     * Unlike the other entries, this file is named for a sheet of widgets rather than for one tool
     * or state.
     */
    public static final ResourceLocation WIDGETS_TEXTURE =
            ResourceHelper.create("chimage", "textures/gui/widgets.png");

    public static final ResourceLocation REMIX_ICON =
            ResourceHelper.create("chimage", "textures/gui/remix.png");

    public static final ResourceLocation PEN_ICON =
            ResourceHelper.create("chimage", "textures/gui/pen.png");

    public static final ResourceLocation BUCKET_ICON =
            ResourceHelper.create("chimage", "textures/gui/bucket.png");

    public static final ResourceLocation SPRAY_ICON =
            ResourceHelper.create("chimage", "textures/gui/spray.png");

    public static final ResourceLocation ERASER_ICON =
            ResourceHelper.create("chimage", "textures/gui/eraser.png");

    public static final ResourceLocation EYE_ICON =
            ResourceHelper.create("chimage", "textures/gui/eye.png");

    public static final ResourceLocation CLOSED_EYE_ICON =
            ResourceHelper.create("chimage", "textures/gui/closed_eye.png");

    public static final ResourceLocation UNDO_ICON =
            ResourceHelper.create("chimage", "textures/gui/undo.png");

    public static final ResourceLocation REDO_ICON =
            ResourceHelper.create("chimage", "textures/gui/redo.png");

    public static final ResourceLocation ACCEPT_ICON =
            ResourceHelper.create("chimage", "textures/gui/accept.png");

    public static final ResourceLocation CANCEL_ICON =
            ResourceHelper.create("chimage", "textures/gui/cancel.png");

    public static final ResourceLocation PICKER_ICON =
            ResourceHelper.create("chimage", "textures/gui/picker.png");

    public static final ResourceLocation RESIZE_ICON =
            ResourceHelper.create("chimage", "textures/gui/resize.png");

    public static final ResourceLocation CROP_ICON =
            ResourceHelper.create("chimage", "textures/gui/crop.png");

    public static final ResourceLocation EXPAND_ICON =
            ResourceHelper.create("chimage", "textures/gui/expand.png");

    public static final ResourceLocation LINK_ICON =
            ResourceHelper.create("chimage", "textures/gui/link.png");

    public static final ResourceLocation SHAPE_ICON =
            ResourceHelper.create("chimage", "textures/gui/shape.png");

    /**
     * The constant name and the file name differ here: INFO_ICON points at i.png, so look for that
     * file name when replacing the image.
     */
    public static final ResourceLocation INFO_ICON =
            ResourceHelper.create("chimage", "textures/gui/i.png");

    public static final ResourceLocation SQUARE_ICON =
            ResourceHelper.create("chimage", "textures/gui/square.png");

    public static final ResourceLocation CIRCLE_ICON =
            ResourceHelper.create("chimage", "textures/gui/circle.png");

    public static final ResourceLocation TRIANGLE_ICON =
            ResourceHelper.create("chimage", "textures/gui/triangle.png");

    public static final ResourceLocation LINE_ICON =
            ResourceHelper.create("chimage", "textures/gui/line.png");

    public static final ResourceLocation ARROW_ICON =
            ResourceHelper.create("chimage", "textures/gui/arrow.png");

    /**
     * The vertical slot has three textures, named top, corridor and bottom, as separate files.
     * SOLO_SLOT_ICON below stands on its own as a single file.
     */
    public static final ResourceLocation VERTICAL_SLOT_TOP =
            ResourceHelper.create("chimage", "textures/gui/vertical_slot_top.png");

    public static final ResourceLocation VERTICAL_SLOT_CORRIDOR =
            ResourceHelper.create("chimage", "textures/gui/vertical_slot_corridor.png");

    public static final ResourceLocation VERTICAL_SLOT_BOTTOM =
            ResourceHelper.create("chimage", "textures/gui/vertical_slot_bottom.png");

    public static final ResourceLocation SOLO_SLOT_ICON =
            ResourceHelper.create("chimage", "textures/gui/solo_slot.png");

    public static final ResourceLocation TEXT_ICON =
            ResourceHelper.create("chimage", "textures/gui/text.png");

    /**
     * Each text-style flag has two textures, bold_on/bold_off and so on, rather than one texture
     * that is tinted. A new style therefore needs two PNGs and two constants with matching
     * suffixes.
     */
    public static final ResourceLocation BOLD_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/bold_on.png");
    public static final ResourceLocation BOLD_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/bold_off.png");
    public static final ResourceLocation ITALIC_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/italic_on.png");
    public static final ResourceLocation ITALIC_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/italic_off.png");
    public static final ResourceLocation STRIKETHRU_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/strikethru_on.png");
    public static final ResourceLocation STRIKETHRU_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/strikethru_off.png");
    public static final ResourceLocation UNDERLINE_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/underline_on.png");
    public static final ResourceLocation UNDERLINE_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/underline_off.png");

    /**
     * The alignment icons follow the same _on/_off pairing, one pair for each of left, center and
     * right.
     */
    public static final ResourceLocation ALIGNLEFT_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/alignleft_on.png");
    public static final ResourceLocation ALIGNLEFT_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/alignleft_off.png");
    public static final ResourceLocation ALIGNCENTER_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/aligncenter_on.png");
    public static final ResourceLocation ALIGNCENTER_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/aligncenter_off.png");
    public static final ResourceLocation ALIGNRIGHT_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/alignright_on.png");
    public static final ResourceLocation ALIGNRIGHT_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/alignright_off.png");
    /**
     * The file prefix is textbg, not the text_background wording used in the constant name.
     */
    public static final ResourceLocation TEXT_BACKGROUND_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/textbg_on.png");
    public static final ResourceLocation TEXT_BACKGROUND_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/textbg_off.png");

    /**
     * The indicator texture is listed with the box, circle and lasso select textures. It is a
     * separate file from the three shape icons after it.
     */
    public static final ResourceLocation SELECT_INDICATOR_ICON =
            ResourceHelper.create("chimage", "textures/gui/select_indicator.png");

    public static final ResourceLocation SELECT_BOX_ICON =
            ResourceHelper.create("chimage", "textures/gui/select_box.png");

    public static final ResourceLocation SELECT_CIRCLE_ICON =
            ResourceHelper.create("chimage", "textures/gui/select_circle.png");

    public static final ResourceLocation SELECT_LASSO_ICON =
            ResourceHelper.create("chimage", "textures/gui/select_lasso.png");

    /**
     * This group, through the preserve-ratio pair, also keeps the _ON/_OFF naming, so each entry
     * resolves to a file ending in _on.png or _off.png.
     */
    public static final ResourceLocation CENTER_BIAS_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/center_bias_on.png");
    public static final ResourceLocation CENTER_BIAS_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/center_bias_off.png");
    public static final ResourceLocation FILL_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/fill_on.png");
    public static final ResourceLocation FILL_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/fill_off.png");
    /**
     * These are separate files from the plain TRIANGLE_ICON (triangle.png) declared above.
     * Renaming either set must keep the three file names distinct.
     */
    public static final ResourceLocation TRIANGLE_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/triangle_on.png");
    public static final ResourceLocation TRIANGLE_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/triangle_off.png");

    /**
     * This is the last on/off pair. It shares the file naming scheme with the others: the constant
     * name in lower case, minus _ICON.
     */
    public static final ResourceLocation PRESERVE_RATIO_ON_ICON =
            ResourceHelper.create("chimage", "textures/gui/preserve_ratio_on.png");
    public static final ResourceLocation PRESERVE_RATIO_OFF_ICON =
            ResourceHelper.create("chimage", "textures/gui/preserve_ratio_off.png");
}
