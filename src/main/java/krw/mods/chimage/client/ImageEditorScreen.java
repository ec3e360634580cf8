/*
 * Runs the in-game image editor: it holds the tool and option state, passes mouse, scroll,
 * character and key events through colour pickers, number fields, dropdowns, the hotbar and the
 * active ITool in a fixed priority order, and draws the canvas, overlays and widgets each frame.
 * The image being edited lives in ImageUploader.pendingImage, while history, zoom, pan, crop,
 * resize and selection are statics in the editor manager classes, so they outlive one screen
 * instance. The constructor decides whether to carry on the previous session or start a new one.
 * The closing method records the image left behind, and the next opening compares against it. Most
 * options are static fields, so tool choice, sizes and checkboxes carry over between openings, and
 * the class also serves the tools as their IEditorContext.
 */
package krw.mods.chimage.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import krw.mods.chimage.ClientConfig;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.ColorPickerWidget;
import krw.mods.chimage.client.editor.CropManager;
import krw.mods.chimage.client.editor.DropdownWidget;
import krw.mods.chimage.client.editor.EditorInputHandler;
import krw.mods.chimage.client.editor.EditorRenderUtils;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.ExpandManager;
import krw.mods.chimage.client.editor.FontLoader;
import krw.mods.chimage.client.editor.HistoryManager;
import krw.mods.chimage.client.editor.HotbarWidget;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.ResizeManager;
import krw.mods.chimage.client.editor.SelectionManager;
import krw.mods.chimage.client.editor.TooltipManager;
import krw.mods.chimage.client.editor.TopBarLayout;
import krw.mods.chimage.client.editor.TopSettingsWidget;
import krw.mods.chimage.client.editor.tools.ArrowTool;
import krw.mods.chimage.client.editor.tools.BoxSelectTool;
import krw.mods.chimage.client.editor.tools.BucketTool;
import krw.mods.chimage.client.editor.tools.CircleSelectTool;
import krw.mods.chimage.client.editor.tools.CircleTool;
import krw.mods.chimage.client.editor.tools.ColorPickerTool;
import krw.mods.chimage.client.editor.tools.CropTool;
import krw.mods.chimage.client.editor.tools.EraserTool;
import krw.mods.chimage.client.editor.tools.ExpandTool;
import krw.mods.chimage.client.editor.tools.ITool;
import krw.mods.chimage.client.editor.tools.LassoSelectTool;
import krw.mods.chimage.client.editor.tools.LineTool;
import krw.mods.chimage.client.editor.tools.PenTool;
import krw.mods.chimage.client.editor.tools.ResizeTool;
import krw.mods.chimage.client.editor.tools.SelectIndicatorTool;
import krw.mods.chimage.client.editor.tools.ShapeIndicatorTool;
import krw.mods.chimage.client.editor.tools.SprayTool;
import krw.mods.chimage.client.editor.tools.SquareTool;
import krw.mods.chimage.client.editor.tools.TextTool;
import krw.mods.chimage.client.editor.tools.ToolGroup;
import krw.mods.chimage.client.editor.tools.ToolGroupMode;
import krw.mods.chimage.client.editor.tools.TriangleTool;
import krw.mods.chimage.mixin.ChatScreenAccessor;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * A Chimage Screen that implements the IEditorContext interface.
 * Serves as the main orchestrator for the Chimage image drawing and UI.
 */
public class ImageEditorScreen extends Screen implements IEditorContext {
    /**
     * Drawn behind the editor each frame and passed to m_91152_ when the editor closes; when it is
     * a ChatScreen its input text is saved at construction and written back on closing.
     */
    private final Screen previousScreen;

    /**
     * Indices shared by selectedTool and hotbarSlots: each constant names the slot the constructor
     * fills with that tool's group, and selectedTool holds one of them.
     */
    public static final int TOOL_PEN = 0, TOOL_BUCKET = 1, TOOL_SPRAY = 2, TOOL_SHAPE = 3, TOOL_LINE = 4, TOOL_TEXT = 5,
            TOOL_SELECT = 6, TOOL_RESIZE = 7, TOOL_CROP = 8, TOOL_COLORPICKER = 9;

    /**
     * Static, so the chosen slot survives closing and reopening; holding the quick colour picker
     * overrides it through getEffectiveTool without changing it.
     */
    public static int selectedTool = TOOL_PEN;

    /**
     * When set, getActiveTool returns eraserTool before looking at the hotbar, and the bucket
     * slider, bucket scroll, crop and resize branches are skipped.
     */
    public static boolean isEraserActive = false;

    /**
     * The slider, modifier-scroll and backspace paths keep this between 1 and 100; typed digits
     * are only held to three digits, so values up to 999 can be typed.
     */
    public static int penSize = 4;
    public final int[] penSizes = { 2, 4, 8, 16 };

    public static boolean fullEraseCheckboxChecked = false;
    public static boolean fillShapeCheckboxChecked = false;
    public static boolean rightTriangleCheckboxChecked = false;
    public static boolean preserveRatioCheckboxChecked = false;
    public static boolean snapAngleCheckboxChecked = false;
    public static boolean solidTipCheckboxChecked = false;
    public static boolean fillExpansionCheckboxChecked = false;
    public static boolean useSelectedColorCheckboxChecked = false;
    /**
     * Every path here that writes it keeps it between 0 and 100: slider clamp, scroll clamp, typed
     * values over 100 refused, and backspace only shortens it.
     */
    public static int bucketTolerance = 0;
    public static boolean fillDiagonalsCheckboxChecked = false;
    public static boolean hardSelectionCheckboxChecked = false;
    public static boolean sprayCenterBias = false;
    /**
     * Held between 1 and 100: the slider clamps to that range, typed values outside it are
     * refused, and backspace on a single digit gives 1.
     */
    public static int spraySpeed = 20;
    /**
     * Besides marking the spray field for typing, this flag decides that a slider drag changes
     * spraySpeed while the spray tool is active.
     */
    public boolean isSpraySpeedInputFocused = false;
    public static boolean textBold = false, textItalic = false, textStrikethrough = false, textUnderline = false;
    public static int textAlign = 0;
    /**
     * If this family is neither a system font nor one FontLoader loaded, the constructor replaces
     * it with the first pinned font, or Arial when none is pinned.
     */
    public static String textFontFamily = "Minecraft Seven";
    public static int textFontSize = 24;

    public static boolean textWrapping = true;
    public static boolean textAntialiasing = false;
    public static boolean textBackgroundEnabled = false;
    /**
     * Built per instance in the constructor; they receive clicks, scrolls, characters and keys
     * only while the active tool is textTool.
     */
    public DropdownWidget fontDropdown, fontSizeDropdown;
    /**
     * While a field flag is set, typed digits and backspace edit its value and every other key is
     * swallowed; clicks below the top bar clear them.
     */
    public boolean isSizeInputFocused = false, isBucketToleranceInputFocused = false;
    /**
     * While set, left drags move a top-bar value instead of drawing; a left-button release clears
     * it.
     */
    public boolean isSliderDragging = false;

    /**
     * Screen x of the slider's zero point: the value is the pointer's distance from it, one unit
     * per pixel, so a pointer 37.6 pixels to the right gives 38.
     */
    public int sliderStartX = 0;
    /**
     * When set, the backdrop, watermark, canvas, overlays, warnings, zoom text, top settings,
     * pickers and tooltips are not drawn, and left clicks are not passed to the tool; the hotbar
     * is still drawn.
     */
    public boolean uiHidden = false;
    /**
     * True for each new screen instance and cleared by handleDrawing on the first frame the left
     * button is found up.
     */
    private boolean waitForInitialMouseRelease = true;

    /**
     * Built once by initWatermark and shared by all instances; the stored width and height are the
     * measured text size, and the texture itself is 4 pixels larger each way.
     */
    private static ResourceLocation watermarkTexture = null;
    private static int watermarkWidth = 0;
    private static int watermarkHeight = 0;

    /**
     * Builds the watermark texture lazily from the first frame that draws it: it measures the text
     * on a throwaway image, then draws it on a transparent image sized to fit with a 2-pixel
     * margin. If anything throws, the trace is printed and watermarkTexture stays null, so the
     * next frame tries again and no watermark is drawn until one attempt succeeds.
     */
    private static void initWatermark() {
        if (watermarkTexture != null) {
            return;
        }
        try {
            // First pass: measure the text at full resolution
            BufferedImage img = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = img.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            
            g2d.setFont(new Font("Arial Black", Font.PLAIN, 120)); 
            FontMetrics fm = g2d.getFontMetrics();
            String text = "Chimage";
            // Measured with the same font and hints the second pass uses, so the final image is
            // sized for the text actually drawn.
            watermarkWidth = fm.stringWidth(text);
            watermarkHeight = fm.getHeight();
            g2d.dispose();

            // Second pass: create the actual watermark image
            img = new BufferedImage(watermarkWidth + 4, watermarkHeight + 4, BufferedImage.TYPE_INT_ARGB);
            g2d = img.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2d.setFont(new Font("Arial Black", Font.PLAIN, 120));
            
            // The text is drawn opaque white, so the shader colour set at draw time alone sets its
            // tint and transparency; drawString takes a baseline, so adding the ascent puts the
            // top of the text at the 2-pixel margin.
            g2d.setColor(new Color(255, 255, 255, 255));
            
            // Draw at 2,2 to leave a margin in the larger texture
            g2d.drawString(text, 2, fm.getAscent() + 2);
            g2d.dispose();
            
            watermarkTexture = TextureHelper.getOrCreateTexture(img);
            
            // Enable linear filtering for watermark texture
            AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(watermarkTexture);
            if (tex != null) {
                tex.m_117960_(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean drawBackground = true;
    /**
     * Static, so the chosen colour and its expanded state persist between openings;
     * getSelectedColor reads its hex text.
     */
    public static final ColorPickerWidget colorPicker = new ColorPickerWidget();
    /**
     * Second picker for the text background colour, starting from hex 000000; the render and click
     * code keep at most one of the two pickers expanded.
     */
    public static final ColorPickerWidget textBackgroundColorPicker = createTextBackgroundColorPicker();

    private static ColorPickerWidget createTextBackgroundColorPicker() {
        ColorPickerWidget picker = new ColorPickerWidget();
        picker.hexColor = "000000";
        picker.syncColorFromHex();
        return picker;
    }

    // Tool instances
    public ITool penTool = new PenTool();
    public ITool bucketTool = new BucketTool();
    public ITool sprayTool = new SprayTool();
    /**
     * Placed in no hotbar slot, so getActiveTool reaches it only through isEraserActive.
     */
    public ITool eraserTool = new EraserTool(); // Dedicated eraser
    public ITool colorPickerTool = new ColorPickerTool();
    public ITool resizeTool = new ResizeTool();
    public ITool cropTool = new CropTool();
    public ITool lineTool = new LineTool();
    public ITool arrowTool = new ArrowTool();
    /**
     * Compared by identity with getActiveTool() to decide whether the text dropdowns and the text
     * tool receive events.
     */
    public ITool textTool = new TextTool();

    public static int currentHotbarPage = 0;

    /**
     * Eighteen slots; the constructor fills TOOL_PEN through TOOL_COLORPICKER, and getActiveTool
     * treats any other index or empty slot as no tool.
     */
    public ToolGroup[] hotbarSlots = new ToolGroup[18];

    /**
     * Resolves the tool that events go to: the eraser first, then the slot from getEffectiveTool,
     * whose ToolGroup supplies its current member. An out-of-range or empty slot gives null, which
     * the callers here skip.
     */
    public ITool getActiveTool() {
        if (isEraserActive)
            return eraserTool;

        int index = getEffectiveTool();
        if (index >= 0 && index < hotbarSlots.length && hotbarSlots[index] != null) {
            return hotbarSlots[index].getEffectiveTool();
        }
        return null;
    }

    public boolean isResizeWFocused = false;
    public boolean isResizeHFocused = false;

    private int lastDrawX = -1, lastDrawY = -1;
    /**
     * The tool last sent onSelected; renderEditor compares it with the hotbar choice each frame,
     * and closing sends it onDeselected.
     */
    private ITool shownTool = null;
    /**
     * Set only when the tool accepts a left click on the canvas and cleared on left release; drags
     * and the modifier-scroll resend reach the tool only while it is set.
     */
    public boolean drawingStrokeActive = false; // Tracks if current drag started on canvas

    // Tooltips
    public String hoveredElementId = null;
    public long hoverStartTime = 0;

    /**
     * Stays empty unless the previous screen is a ChatScreen whose input could be read; closing
     * writes it back only when non-empty.
     */
    private String savedChatText = "";

    // Helper for Quick Color Picker Logic override
    private int getEffectiveTool() {
        // The colour picker slot is borrowed only while the key is held; selectedTool is
        // untouched, so letting go brings back the previous tool.
        if (ChimageKeybinds.isQuickColorPickerDown())
            return TOOL_COLORPICKER;
        return selectedTool;
    }

    /**
     * Runs on every opening: it records the Cancel state, loads fonts, captures chat text, builds
     * the text dropdowns and hotbar groups, and then either keeps or resets the editing session.
     */
    public ImageEditorScreen(Screen previousScreen) {
        super(TextHelper.literal("Image Editor"));
        this.previousScreen = previousScreen;
        // Cancel goes back to the image as this opening finds it, so what an earlier opening of
        // the same session accepted stays; init clears this when it starts a new session.
        EditorStateManager.openedState = new HistoryManager.HistoryState(ImageUploader.pendingImage, EditorStateManager.currentBaseImage, "");

        FontLoader.ensureFontsLoaded();

        // A failure reading the chat input is ignored, leaving savedChatText empty so nothing is
        // restored later.
        if (previousScreen instanceof ChatScreen) {
            try {
                savedChatText = ((ChatScreenAccessor) previousScreen).getInput().m_94155_();
            } catch (Exception e) {
            }
        }

        // A LinkedHashSet because getAllFonts lists font faces, often several per family; it drops
        // repeated family names while keeping first-seen order.
        Set<String> fontsSet = new LinkedHashSet<>();
        for (Font f : GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAllFonts()) {
            fontsSet.add(f.getFamily());
        }
        List<String> fonts = new ArrayList<>(fontsSet);

        this.fontDropdown = new DropdownWidget(TopBarLayout.TEXT_FONT_X, 30, TopBarLayout.TEXT_FONT_WIDTH, 16, textFontFamily);
        this.fontDropdown.options = fonts;

        // Enforce specific pinned order
        this.fontDropdown.pinnedOptions.clear();
        // Each built-in name is pinned only when the system or FontLoader actually provides it,
        // and always in this order ahead of other loaded fonts.
        if (fontsSet.contains("Minecraft Seven") || FontLoader.loadedCustomFonts.contains("Minecraft Seven")) {
            this.fontDropdown.pinnedOptions.add("Minecraft Seven");
        }
        if (fontsSet.contains("Minecraft Default") || FontLoader.loadedCustomFonts.contains("Minecraft Default")) {
            this.fontDropdown.pinnedOptions.add("Minecraft Default");
        }
        if (fontsSet.contains("Minecraft") || FontLoader.loadedCustomFonts.contains("Minecraft")) {
            this.fontDropdown.pinnedOptions.add("Minecraft");
        }

        // Pin loaded custom fonts next
        this.fontDropdown.pinnedOptions.addAll(FontLoader.loadedCustomFonts);

        // Dedupe while preserving order
        Set<String> dedupePinned = new LinkedHashSet<>(this.fontDropdown.pinnedOptions);
        this.fontDropdown.pinnedOptions.clear();
        this.fontDropdown.pinnedOptions.addAll(dedupePinned);

        // Lets a family name be typed in; the char, key and click handlers copy the dropdown's
        // selectedValue back into textFontFamily.
        this.fontDropdown.allowCustomInput = true;

        // Fall back to the first pinned font (or Arial) when the selected font is unavailable
        if (!fontsSet.contains(textFontFamily)
                && !FontLoader.loadedCustomFonts
                        .contains(textFontFamily)) {
            // The dropdown's selected and typed values are moved along with textFontFamily, so the
            // widget shows the font actually in use.
            textFontFamily = this.fontDropdown.pinnedOptions.isEmpty() ? "Arial"
                    : this.fontDropdown.pinnedOptions.get(0);
            this.fontDropdown.selectedValue = textFontFamily;
            this.fontDropdown.customInputValue = textFontFamily;
        }

        // Preset sizes; custom input allows other sizes, and textFontSize changes only when the
        // dropdown's value parses as an integer.
        List<String> sizes = Arrays.asList("8", "10", "12", "14", "16", "20", "24", "32", "48", "64", "72");
        this.fontSizeDropdown = new DropdownWidget(TopBarLayout.TEXT_SIZE_X, 30, TopBarLayout.TEXT_SIZE_WIDTH, 16, String.valueOf(textFontSize));

        this.fontSizeDropdown.options = new ArrayList<>(sizes);
        this.fontSizeDropdown.allowCustomInput = true;

        // Highlights one size per built-in font: 20 while the family is Minecraft Seven, 12 while
        // it is Minecraft Default. It reads the static textFontFamily on each call, so it follows
        // later font changes.
        this.fontSizeDropdown.highlightPredicate = (opt) -> {
            if ("Minecraft Seven".equals(textFontFamily) && "20".equals(opt))
                return true;
            if ("Minecraft Default".equals(textFontFamily) && "12".equals(opt))
                return true;
            return false;
        };

        // Each slot gets a ToolGroup; getActiveTool and renderEditor ask the group for
        // getEffectiveTool, so the group decides which of its members receives events.
        hotbarSlots[TOOL_PEN] = new ToolGroup(ToolGroupMode.SWAPPABLE, penTool);
        hotbarSlots[TOOL_BUCKET] = new ToolGroup(ToolGroupMode.SWAPPABLE, bucketTool);
        hotbarSlots[TOOL_SPRAY] = new ToolGroup(ToolGroupMode.SWAPPABLE, sprayTool);

        ToolGroup shapeGroup = new ToolGroup(ToolGroupMode.INDICATOR, new ShapeIndicatorTool());
        shapeGroup.addAlternative(new SquareTool());
        shapeGroup.addAlternative(new CircleTool());
        shapeGroup.addAlternative(new TriangleTool());
        hotbarSlots[TOOL_SHAPE] = shapeGroup;

        // The line and arrow members are the same objects held in lineTool and arrowTool, so
        // identity checks against those fields still match when either is picked here.
        ToolGroup lineGroup = new ToolGroup(ToolGroupMode.SWAPPABLE, lineTool);
        lineGroup.addAlternative(arrowTool);
        hotbarSlots[TOOL_LINE] = lineGroup;

        hotbarSlots[TOOL_TEXT] = new ToolGroup(ToolGroupMode.SWAPPABLE, textTool);

        ToolGroup selectGroup = new ToolGroup(ToolGroupMode.SWAPPABLE, new BoxSelectTool());
        selectGroup.addAlternative(new CircleSelectTool());
        selectGroup.addAlternative(new LassoSelectTool());
        hotbarSlots[TOOL_SELECT] = selectGroup;

        hotbarSlots[TOOL_RESIZE] = new ToolGroup(ToolGroupMode.SWAPPABLE, resizeTool);

        hotbarSlots[TOOL_CROP] = new ToolGroup(ToolGroupMode.SWAPPABLE, cropTool);
        // Crop and expand share one slot; while selectedTool is TOOL_CROP the handlers tell them
        // apart with instanceof ExpandTool.
        hotbarSlots[TOOL_CROP].addAlternative(new ExpandTool());

        hotbarSlots[TOOL_COLORPICKER] = new ToolGroup(ToolGroupMode.SWAPPABLE, colorPickerTool);

        // The history is rebuilt only when it is empty or the pending image is not the one the
        // editor left on closing. Reopening the editor on the same image therefore keeps undo
        // history, zoom, pan and crop; closing has already dropped the selection.
        if (EditorStateManager.historyManager.isEmpty() || EditorStateManager.currentSessionImage != ImageUploader.pendingImage) {
            EditorStateManager.historyManager.clear();

            // The original is cloned before any auto-resize. currentSessionImage is compared with
            // the next pendingImage by reference, so any replacement of pendingImage while the
            // editor is closed starts a fresh session.
            boolean wasAutoResized = false;
            BufferedImage originalImage = HistoryManager
                    .cloneImage(ImageUploader.pendingImage);

            // Worked example: a 4000x3000 image has 12,000,000 pixels; with a limit of 3,000,000
            // the scale is sqrt(0.25) = 0.5, giving 2000x1500, which keeps the aspect ratio.
            // Math.max keeps each side at least 1 for very thin images.
            if (ClientConfig.autoResizeOptimal && ImageUploader.pendingImage != null) {
                int w = ImageUploader.pendingImage.getWidth();
                int h = ImageUploader.pendingImage.getHeight();
                if (w * h > ClientConfig.optimalPixelSize) {
                    // The full-size image is set as the base and saved to history first, so the
                    // state saved below under Auto Resize follows it.
                    EditorStateManager.currentBaseImage = HistoryManager
                            .cloneImage(ImageUploader.pendingImage);
                    EditorStateManager.saveStateToHistory("");
                    wasAutoResized = true;

                    double scale = Math
                            .sqrt((double) ClientConfig.optimalPixelSize / (w * h));
                    int newW = Math.max(1, (int) (w * scale));
                    int newH = Math.max(1, (int) (h * scale));

                    BufferedImage resized = new BufferedImage(newW, newH,
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = resized.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2d.drawImage(ImageUploader.pendingImage, 0, 0, newW, newH, null);
                    g2d.dispose();

                    // The resized image replaces pendingImage, and TextureHelper.invalidate is
                    // called on it before the canvas first draws it.
                    ImageUploader.pendingImage = resized;
                    TextureHelper.invalidate(ImageUploader.pendingImage);

                    ChimageToast.add("Image Editor",
                            "Auto-resized to " + newW + "x" + newH);
                }
            }

            EditorStateManager.currentBaseImage = HistoryManager.cloneImage(ImageUploader.pendingImage);
            EditorStateManager.saveStateToHistory(wasAutoResized ? "Auto Resize" : "");
            // This is set last because saveStateToHistory may read session state. It holds the
            // pre-resize clone until closing sets it to the image the editor leaves.
            EditorStateManager.currentSessionImage = originalImage;
            // A new session's Cancel goes back to its first state.
            EditorStateManager.openedState = null;

            // Session-wide state is reset for the new image: the resize preview, crop and expand
            // bounds, zoom back to 1.0, pan to the origin, the resize fields through
            // ResizeManager.initFromImage, and the selection.
            ResizeManager.resizePreviewImage = null;

            // A cropStartX of -1 marks crop bounds as not yet set, the same marker renderEditor
            // checks before calling initCropBounds.
            if (CropManager.cropStartX != -1) {
                CropManager.resetCrop();
            }
            ExpandManager.resetExpand();
            CanvasManager.zoomLevel = 1.0;
            CanvasManager.panX = 0;
            CanvasManager.panY = 0;

            ResizeManager.initFromImage();
            SelectionManager.clearSelection();
        }

        // Runs for kept and new sessions alike: opening straight into the resize tool needs a
        // preview, and one is built only when none exists.
        if (selectedTool == TOOL_RESIZE && ImageUploader.pendingImage != null
                && ResizeManager.resizePreviewImage == null) {
            ResizeManager.generateResizePreview();
        }

        colorPicker.syncColorFromHex();
    }

    /**
     * Teardown on closing, also reached from Escape in the key handler. The shown tool is
     * deselected before any floating selection is committed to the image and cleared, and
     * pendingRawData is dropped only when there is something to undo.
     */
    @Override
    public void m_7379_() {
        if (shownTool != null) shownTool.onDeselected(this);
        SelectionManager.commit(this);
        SelectionManager.clearSelection();
        // Once edited, the picture is sent, saved and copied as drawn, not as the raw bytes it came from.
        if (EditorStateManager.historyManager.canUndo()) ImageUploader.pendingRawData = null;
        // The image left behind is what the next opening checks, to carry on with this session.
        EditorStateManager.currentSessionImage = ImageUploader.pendingImage;
        // Cleared so a quick-picker hold still in progress does not carry into the next opening.
        ChimageKeybinds.quickColorPickerPressed = false;
        Minecraft.m_91087_().m_91152_(previousScreen);
        // Chat text is written back after m_91152_ has been given previousScreen, only when
        // something was saved; failures are ignored.
        if (previousScreen instanceof ChatScreen
                && savedChatText != null
                && !savedChatText.isEmpty()) {
            try {
                ((ChatScreenAccessor) previousScreen).getInput().m_94144_(savedChatText);
            } catch (Exception e) {
            }
        }
    }

    // Helper for sound
    public void playClickSound() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    /**
     * Button-release handler. Releasing the quick colour picker button only clears its flag and
     * consumes the event. A left release sends the tool a release at image coordinates, then ends
     * the stroke, resize and crop drags, slider dragging and both pickers' drags. Other buttons
     * only end crop or expand drags, and only while the crop slot is selected.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (ChimageKeybinds.QUICK_COLOR_PICKER.m_90830_(button)) {
            ChimageKeybinds.quickColorPickerPressed = false;
            return true;
        }
        if (button == 0) {
            ITool tool = getActiveTool();
            if (tool != null && ImageUploader.pendingImage != null) {
                int imgW = ImageUploader.pendingImage.getWidth(), imgH = ImageUploader.pendingImage.getHeight();
                int px = CanvasManager.screenToImageX(mouseX, imgW);
                int py = CanvasManager.screenToImageY(mouseY, imgH);
                tool.onMouseReleased(this, px, py, button);
            }
            drawingStrokeActive = false;
            ResizeManager.onMouseReleased();
            CropManager.onMouseReleased();
            isSliderDragging = false;
            colorPicker.mouseReleased(mouseX, mouseY, button);
            textBackgroundColorPicker.mouseReleased(mouseX, mouseY, button);
        } else if (selectedTool == TOOL_CROP) {
            ITool activeTool = getActiveTool();
            if (activeTool instanceof ExpandTool)
                ExpandManager.onMouseReleased();
            else
                CropManager.onMouseReleased();
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Drag handler, first taker wins: the two colour pickers, then a grabbed top-bar slider, then
     * the resize slider, then an active stroke on the canvas, then crop or expand handles, and
     * finally a button 2 drag passes its deltas to CanvasManager. The tool sees drags only while
     * drawingStrokeActive, so a drag that began on UI never reaches it.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (colorPicker.mouseDragged(this, mouseX, mouseY, button, dragX, dragY))
            return true;
        if (textBackgroundColorPicker.mouseDragged(this, mouseX, mouseY, button, dragX, dragY))
            return true;
        if (button == 0 && isSliderDragging) {
            ITool activeTool = getActiveTool();
            // Picks the value the slider moves: bucket tolerance for the bucket when not erasing,
            // spray speed when the spray tool is active and its field flag is set, otherwise pen
            // size. (mouseX - sliderStartX) / 100 * 100 is just the pixel distance, so 100 pixels
            // span the range and a pointer 250 pixels past the start clamps to 100.
            if (selectedTool == TOOL_BUCKET && !isEraserActive) {
                int val = (int) Math.round(((mouseX - sliderStartX) / 100.0) * 100);
                bucketTolerance = Math.max(0, Math.min(100, val));
            } else if (activeTool instanceof SprayTool
                    && isSpraySpeedInputFocused) {
                int val = (int) Math.round(((mouseX - sliderStartX) / 100.0) * 100);
                spraySpeed = Math.max(1, Math.min(100, val));
            } else {
                int val = (int) Math.round(((mouseX - sliderStartX) / 100.0) * 100);
                penSize = Math.max(1, Math.min(100, val));
            }
            return true;
        }
        if (button == 0 && ResizeManager.handleSliderDrag(mouseX))
            return true;

        if (button == 0 && drawingStrokeActive) {
            ITool tool = getActiveTool();
            if (tool != null && ImageUploader.pendingImage != null) {
                int imgW = ImageUploader.pendingImage.getWidth(), imgH = ImageUploader.pendingImage.getHeight();
                int px = CanvasManager.screenToImageX(mouseX, imgW);
                int py = CanvasManager.screenToImageY(mouseY, imgH);

                // The pointer's screen position is stored for SelectionManager on every stroke
                // drag, as the click handler also does.
                SelectionManager.lastMouseScreenX = (int) mouseX;
                SelectionManager.lastMouseScreenY = (int) mouseY;

                // A drag the tool declines falls through to the crop, expand and button 2 checks
                // below.
                if (tool.onMouseDragged(this, px, py, button))
                    return true;
            }
        }

        if (!isEraserActive && button == 0 && selectedTool == TOOL_CROP) {
            ITool activeTool = getActiveTool();
            if (activeTool instanceof ExpandTool) {
                if (ExpandManager.handleMouseDragged(mouseX, mouseY, dragX, dragY))
                    return true;
            } else {
                if (CropManager.handleMouseDragged(mouseX, mouseY, dragX, dragY))
                    return true;
            }
        }

        if (button == 2) {
            CanvasManager.handleMouseDragged(dragX, dragY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Scroll handler: the text dropdowns while the text tool is active, then the two pickers, then
     * with Screen.m_96637_() true it steps a value by one, and otherwise it goes to CanvasManager
     * when an image is loaded. It always returns true, so scrolling never reaches the base class.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (getActiveTool() == textTool) {
            if (fontDropdown.mouseScrolled(mouseX, mouseY, amount))
                return true;
            if (fontSizeDropdown.mouseScrolled(mouseX, mouseY, amount))
                return true;
        }
        if (colorPicker.mouseScrolled(this, mouseX, mouseY, amount))
            return true;
        if (textBackgroundColorPicker.mouseScrolled(this, mouseX, mouseY, amount))
            return true;

        if (Screen.m_96637_()) {
            // Only the sign of amount counts: any upward scroll adds 1 and any downward scroll
            // subtracts 1, clamped to 0..100 for tolerance and 1..100 for pen size.
            if (selectedTool == TOOL_BUCKET && !isEraserActive) {
                if (amount > 0)
                    bucketTolerance = Math.min(100, bucketTolerance + 1);
                else if (amount < 0)
                    bucketTolerance = Math.max(0, bucketTolerance - 1);
            } else {
                if (amount > 0)
                    penSize = Math.min(100, penSize + 1);
                else if (amount < 0)
                    penSize = Math.max(1, penSize - 1);
            }
            // During a stroke, a drag at the pointer is resent with button 0 so the tool is called
            // with the new value at once rather than on the next pointer move.
            if (drawingStrokeActive) {
                ITool tool = getActiveTool();
                if (tool != null && ImageUploader.pendingImage != null) {
                    int imgW = ImageUploader.pendingImage.getWidth(), imgH = ImageUploader.pendingImage.getHeight();
                    int px = CanvasManager.screenToImageX(mouseX, imgW);
                    int py = CanvasManager.screenToImageY(mouseY, imgH);
                    tool.onMouseDragged(this, px, py, 0);
                }
            }
        } else if (ImageUploader.pendingImage != null)
            CanvasManager.handleMouseScrolled(amount, mouseX, mouseY);
        return true;
    }

    /**
     * Character handler. The pickers go first; then the one focused number field takes digits;
     * resize fields go to ResizeManager; with the text tool active, the font dropdown, size
     * dropdown and text tool get the character in that order. Anything not consumed falls through
     * to the base class.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (colorPicker.charTyped(codePoint, modifiers))
            return true;
        if (textBackgroundColorPicker.charTyped(codePoint, modifiers))
            return true;
        if (isSizeInputFocused) {
            // Digits are appended: pen size 4 followed by '2' becomes 42, and once three digits
            // are shown further digits are ignored.
            if (codePoint >= '0' && codePoint <= '9') {
                String currentStr = String.valueOf(penSize);
                if (currentStr.length() < 3) {
                    penSize = Integer.parseInt(currentStr + codePoint);
                    return true;
                }
            }
        } else if (isBucketToleranceInputFocused) {
            if (codePoint >= '0' && codePoint <= '9') {
                String currentStr = String.valueOf(bucketTolerance);
                // Zero counts as an empty field, so typing 5 over 0 gives 5 rather than 05; a
                // digit that would pass 100 is refused, so 15 followed by 0 would be 150 and
                // leaves 15.
                if (bucketTolerance == 0)
                    currentStr = "";
                if (currentStr.length() < 3) {
                    int val = Integer.parseInt(currentStr + codePoint);
                    if (val <= 100) {
                        bucketTolerance = val;
                        return true;
                    }
                }
            }
        } else if (isSpraySpeedInputFocused) {
            if (codePoint >= '0' && codePoint <= '9') {
                String currentStr = String.valueOf(spraySpeed);
                // The same scheme with the range 1 to 100: 10 followed by 5 would be 105 and is
                // refused.
                if (spraySpeed == 0)
                    currentStr = "";
                if (currentStr.length() < 3) {
                    int val = Integer.parseInt(currentStr + codePoint);
                    if (val <= 100 && val >= 1) {
                        spraySpeed = val;
                        return true;
                    }
                }
            }
        } else if (ResizeManager.isResizeWFocused) {
            if (ResizeManager.charTyped(codePoint))
                return true;
        } else if (ResizeManager.isResizeHFocused) {
            if (ResizeManager.charTyped(codePoint))
                return true;
        }

        if (getActiveTool() == textTool) {
            if (fontDropdown.charTyped(codePoint, modifiers)) {
                // A typed character can change the dropdown's value, so the family is read back
                // from it.
                textFontFamily = fontDropdown.selectedValue;
                return true;
            }
            if (fontSizeDropdown.charTyped(codePoint, modifiers))
                return true;
            if (textTool instanceof TextTool && ((TextTool) textTool).charTyped(codePoint, modifiers)) {
                return true;
            }
        }

        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Key handler in priority order: quick picker key, Escape, the two pickers, focused number
     * fields, resize fields, the text dropdowns and text tool, global keybinds from
     * EditorInputHandler, then Screen.m_96637_() shortcuts for A, C, X and V.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (ChimageKeybinds.QUICK_COLOR_PICKER.m_90832_(keyCode, scanCode)) {
            ChimageKeybinds.quickColorPickerPressed = true;
            return true;
        }

        // Escape first drops a floating selection layer; otherwise it closes the editor only when
        // none of the listed fields has focus, and if one does it just unfocuses them all, so a
        // second Escape closes.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (SelectionManager.hasFloatingLayer()) {
                SelectionManager.discard();
                return true;
            }
            if (!colorPicker.isHexInputFocused && !isSizeInputFocused
                    && !isBucketToleranceInputFocused
                    && !ResizeManager.isResizeWFocused
                    && !ResizeManager.isResizeHFocused) {
                m_7379_();
                return true;
            }
            colorPicker.isHexInputFocused = false;
            isSizeInputFocused = false;
            isBucketToleranceInputFocused = false;
            ResizeManager.isResizeWFocused = false;
            ResizeManager.isResizeHFocused = false;
            return true;
        }
        if (colorPicker.keyPressed(keyCode, scanCode, modifiers, this))
            return true;
        if (textBackgroundColorPicker.keyPressed(keyCode, scanCode, modifiers, this))
            return true;

        // A focused field consumes every key, so shortcuts and keybinds do not fire while typing,
        // and Enter or keypad Enter ends the edit. Backspace drops the last digit: 42 becomes 4,
        // and a single digit becomes 1.
        if (isSizeInputFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                String currentStr = String.valueOf(penSize);
                if (currentStr.length() > 1)
                    penSize = Integer.parseInt(currentStr.substring(0, currentStr.length() - 1));
                else
                    penSize = 1;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                isSizeInputFocused = false;
            return true;
        }
        // As for pen size, except a single digit backspaces to 0, the bottom of the tolerance
        // range.
        if (isBucketToleranceInputFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                String currentStr = String.valueOf(bucketTolerance);
                if (currentStr.length() > 1)
                    bucketTolerance = Integer.parseInt(currentStr.substring(0, currentStr.length() - 1));
                else
                    bucketTolerance = 0;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                isBucketToleranceInputFocused = false;
            return true;
        }
        // As for pen size: a single digit backspaces to 1, the lowest spray speed.
        if (isSpraySpeedInputFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                String currentStr = String.valueOf(spraySpeed);
                if (currentStr.length() > 1)
                    spraySpeed = Integer.parseInt(currentStr.substring(0, currentStr.length() - 1));
                else
                    spraySpeed = 1;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                isSpraySpeedInputFocused = false;
            return true;
        }

        // Keys ResizeManager does not take continue down the chain even while a resize field has
        // focus.
        if (ResizeManager.isResizeWFocused || ResizeManager.isResizeHFocused) {
            if (ResizeManager.keyPressed(keyCode))
                return true;
        }

        // After a dropdown key event, the font or size is reread from its dropdown. Non-numeric
        // custom size input keeps the previous size.
        if (getActiveTool() == textTool) {
            if (fontDropdown.keyPressed(keyCode, scanCode, modifiers)) {
                textFontFamily = fontDropdown.selectedValue;
                return true;
            }
            if (fontSizeDropdown.keyPressed(keyCode, scanCode, modifiers)) {
                try {
                    textFontSize = Integer.parseInt(fontSizeDropdown.selectedValue);
                } catch (NumberFormatException e) {
                }
                return true;
            }
            if (textTool instanceof TextTool
                    && ((TextTool) textTool).keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        // Global keybinds are reached only after focused fields, the dropdowns and the text tool
        // have passed on the key.
        if (EditorInputHandler.handleGlobalKeybinds(this, keyCode, scanCode, modifiers)) {
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE && SelectionManager.isSelectionActive) {
            if (SelectionManager.hasFloatingLayer()) {
                SelectionManager.discard();
            }
            SelectionManager.clearSelection();
            return true;
        }

        if (Screen.m_96637_()) {
            if (keyCode == GLFW.GLFW_KEY_A) {
                SelectionManager.selectAll(this);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_C) {
                SelectionManager.cutOrCopySelection(this, false);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_X) {
                SelectionManager.cutOrCopySelection(this, true);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_V) {
                SelectionManager.pasteFromClipboard(this);
                return true;
            }
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Key releases go to EditorInputHandler first and reach the base class only when it does not
     * take them.
     */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (EditorInputHandler.handleKeyReleased(this, keyCode, scanCode, modifiers))
            return true;
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        renderEditor(guiGraphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Draws one frame: it first reports tool selection changes, then draws the previous screen, a
     * dark backdrop, watermark, canvas with its crop or expand overlay, selection and tool
     * overlays, an off-canvas arrow, size warnings, zoom and position text, the hotbar, top
     * settings, pickers and tooltips. Everything after the previous screen is drawn between the
     * m_85836_ call and the m_85849_ call at the end, with a translation of 400 on the third axis.
     */
    private void renderEditor(GuiGraphics guiGraphics, int mouseX, int mouseY,
            float partialTicks) {
        // The tool picked on the hotbar (the quick picker only borrows a slot) is told when it is
        // put down or taken up, so the text tool commits its box and the expand tool applies.
        ITool pickedTool = isEraserActive ? eraserTool
                : hotbarSlots[selectedTool] != null ? hotbarSlots[selectedTool].getEffectiveTool() : null;
        // Changes are noticed once per frame, so a switch made in any handler is reported on the
        // next draw, onDeselected on the old tool before onSelected on the new one.
        if (pickedTool != shownTool) {
            if (shownTool != null) shownTool.onDeselected(this);
            if (pickedTool != null) pickedTool.onSelected(this);
            shownTool = pickedTool;
        }
        if (this.previousScreen != null) {
            // Drawn with the pointer at -100, -100, off screen, so the screen behind shows no
            // hover at the real pointer.
            this.previousScreen.m_88315_(guiGraphics, -100, -100, partialTicks);
        }
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0, 0, 400);
        // Skipped when uiHidden is set, leaving the previous screen uncovered.
        if (!this.uiHidden)
            guiGraphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xD0101010, 0xD0101010);

        if (!uiHidden) {
            initWatermark();
            if (watermarkTexture != null) {
                // Drawn at 1/3 of the texture size
                int displayWidth = (watermarkWidth + 4) / 3;
                int displayHeight = (watermarkHeight + 4) / 3;

                // Centred horizontally and placed 5 pixels above the bottom 40-pixel strip that
                // clicks treat as UI; a 90-pixel-high display on a 300-pixel screen starts at y =
                // 300 - 40 - 90 - 5 = 165.
                int wx = (this.f_96543_ / 2) - (displayWidth / 2);
                int wy = this.f_96544_ - 40 - displayHeight - 5;

                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShader(GameRenderer::m_172817_);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.02F); // Extremely transparent
                RenderSystem.setShaderTexture(0, watermarkTexture);

                BufferBuilder bufferbuilder = EditorRenderUtils
                        .beginQuads(DefaultVertexFormat.f_85817_);
                Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();
                float z = 0;
                int x0 = wx, y0 = wy, x1 = wx + displayWidth, y1 = wy + displayHeight;

                // Corners go bottom-left, bottom-right, top-right, top-left with texture
                // coordinates from 0 to 1, mapping the whole texture onto the rectangle.
                EditorRenderUtils
                        .endVertex(bufferbuilder.m_252986_(matrix, x0, y1, z).m_7421_(0, 1));
                EditorRenderUtils
                        .endVertex(bufferbuilder.m_252986_(matrix, x1, y1, z).m_7421_(1, 1));
                EditorRenderUtils
                        .endVertex(bufferbuilder.m_252986_(matrix, x1, y0, z).m_7421_(1, 0));
                EditorRenderUtils
                        .endVertex(bufferbuilder.m_252986_(matrix, x0, y0, z).m_7421_(0, 0));
                EditorRenderUtils.draw(bufferbuilder);

                // Reset to opaque white so later draws are not tinted by the watermark's 0.02
                // alpha.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            // ResizeManager picks the image drawn here, and the zoom and position text below
            // measure against the same choice.
            BufferedImage imageToRender = ResizeManager.getImageToRender();

            ResourceLocation loc = TextureHelper.getOrCreateTexture(imageToRender);
            // Without a texture location, a centred loading message replaces the canvas and every
            // overlay for this frame.
            if (loc == null)
                guiGraphics.m_280137_(this.f_96547_, "Loading image...", this.f_96543_ / 2, this.f_96544_ / 2,
                        0xFFFFFF);
            else {
                CanvasManager.renderCanvas(this, guiGraphics, imageToRender, f_96543_, f_96544_, drawBackground);
                if (!isEraserActive && selectedTool == TOOL_CROP) {
                    ITool activeTool = getActiveTool();
                    if (activeTool instanceof ExpandTool) {
                        // -1 marks bounds not set yet, so they are initialised on the first frame
                        // the crop or expand tool is shown.
                        if (ExpandManager.expandEndX == -1)
                            ExpandManager.initExpandBounds();
                        ExpandManager.renderExpandOverlay(guiGraphics);
                    } else {
                        if (CropManager.cropStartX == -1)
                            CropManager.initCropBounds();
                        CropManager.renderCropOverlay(guiGraphics);
                    }
                }
                // Only watches the left button: it lifts waitForInitialMouseRelease once the
                // button is first seen up after opening.
                handleDrawing(mouseX, mouseY);

                // Render Selection Overlay
                SelectionManager.renderSelectionOverlay(guiGraphics, this);

                // Render Active Tool or Eraser Preview
                if (CanvasManager.lastImageW > 0 && CanvasManager.lastImageH > 0) {
                    double scaleW = CanvasManager
                            .getScaleW(ImageUploader.pendingImage != null ? ImageUploader.pendingImage.getWidth() : 1);
                    int radius = (int) (penSize / 2.0 * scaleW);
                    if (radius < 1)
                        radius = 1;

                    // Runs only once the canvas has a positive size. The eraser branch is skipped
                    // while the quick picker is held, the pen branch is chosen through
                    // getEffectiveTool, and every other case draws the overlay of getActiveTool.
                    if (isEraserActive && !ChimageKeybinds.isQuickColorPickerDown() && eraserTool != null) {
                        eraserTool.renderOverlay(guiGraphics, this, 0, 0, 0, 0, mouseX, mouseY, partialTicks);
                    } else if (getEffectiveTool() == TOOL_PEN && penTool != null) {
                        penTool.renderOverlay(guiGraphics, this, 0, 0, 0, 0, mouseX, mouseY, partialTicks);
                    } else {
                        // Other active tools
                        ITool activeToolOverlay = getActiveTool();
                        if (activeToolOverlay != null) {
                            activeToolOverlay.renderOverlay(guiGraphics, this, 0, 0, 0, 0, mouseX, mouseY, partialTicks);
                        }
                    }
                }
            }
            // Render Off-Canvas Direction Indicator
            int imgW = CanvasManager.lastImageW, imgH = CanvasManager.lastImageH;
            int imgX = CanvasManager.lastImageX, imgY = CanvasManager.lastImageY;

            if (imgW > 0 && imgH > 0) {
                // Calculate center of the image on screen
                int imgCX = imgX + imgW / 2;
                int imgCY = imgY + imgH / 2;

                // Check if image is mostly off-screen
                boolean isOffScreen = (imgX + imgW < 30 || imgX > f_96543_ - 30 || imgY + imgH < 30
                        || imgY > f_96544_ - 30);

                // Counts as off screen once the image lies entirely in the outer 30 pixels or
                // beyond on one side, for example its right edge left of x = 30.
                if (isOffScreen) {
                    float screenCX = f_96543_ / 2f;
                    float screenCY = f_96544_ / 2f;

                    // The arrow sits where the ray from the screen centre towards the image centre
                    // meets a rectangle inset 35 pixels at the sides and 45 at top and bottom; t
                    // is the smallest ray scale that reaches an edge on either axis. On a 400x300
                    // screen, centre 200,150 and image centre 700,150 give dx = 500, dy = 0, so t
                    // = (365 - 200) / 500 = 0.33 and the arrow lands at 365,150 at angle 0.
                    float dx = imgCX - screenCX;
                    float dy = imgCY - screenCY;
                    float angle = (float) Math.atan2(dy, dx);

                    // Padded bounds for the arrow - leave space for UI
                    float padX = 35f, padY = 45f;
                    float minX = padX, maxX = f_96543_ - padX;
                    float minY = padY, maxY = f_96544_ - padY;

                    float t = Float.MAX_VALUE;
                    if (dx > 0)
                        t = Math.min(t, (maxX - screenCX) / dx);
                    else if (dx < 0)
                        t = Math.min(t, (minX - screenCX) / dx);

                    if (dy > 0)
                        t = Math.min(t, (maxY - screenCY) / dy);
                    else if (dy < 0)
                        t = Math.min(t, (minY - screenCY) / dy);

                    // With both offsets zero, t stays at Float.MAX_VALUE and no arrow is drawn.
                    if (t != Float.MAX_VALUE && t > 0) {
                        float arrowX = screenCX + dx * t;
                        float arrowY = screenCY + dy * t;
                        EditorRenderUtils.renderNegativeArrow(guiGraphics, arrowX, arrowY, angle);
                    }
                }
            }
        }

        String topWarning = null;
        int topWarningColor = 0xFFFF5555; // Red

        // In the resize tool the warning judges the typed target size, multiplied as long so large
        // entries do not overflow, and unparsable fields show no warning; otherwise it judges the
        // current image.
        if (selectedTool == TOOL_RESIZE && !isEraserActive) {
            try {
                int previewW = Integer.parseInt(ResizeManager.resizeWStr);
                int previewH = Integer.parseInt(ResizeManager.resizeHStr);
                long previewPixels = (long) previewW * previewH;
                if (previewPixels <= ClientConfig.optimalPixelSize) {
                    topWarning = "Optimal size for drawing";
                    topWarningColor = 0xFF55FF55; // Green
                } else {
                    topWarning = "Large: may lag when drawing";
                }
            } catch (NumberFormatException e) {
                // Invalid input, no warning
            }
        } else if (ImageUploader.pendingImage != null
                && (ImageUploader.pendingImage.getWidth() * ImageUploader.pendingImage.getHeight()) > ClientConfig.optimalPixelSize) {
            topWarning = "Drawing on large images may lag!";
        }

        if (topWarning != null && !uiHidden) {
            guiGraphics.m_280137_(this.f_96547_, topWarning, this.f_96543_ / 2, 30, topWarningColor);
        }

        if (!uiHidden) {
            // The zoom line moves from y 30 down to 40 while the pointer is over the image,
            // leaving y 30 for the Pos line above it.
            int zoomWy = 30;
            boolean isMouseInImageBounds = false;
            double imageMouseX = 0, imageMouseY = 0;

            BufferedImage imageToRender = ResizeManager.getImageToRender();
            if (imageToRender == null)
                imageToRender = ImageUploader.pendingImage;

            if (imageToRender != null) {
                imageMouseX = CanvasManager
                        .screenToImageX(mouseX, imageToRender.getWidth());
                imageMouseY = CanvasManager
                        .screenToImageY(mouseY, imageToRender.getHeight());

                if (imageMouseX >= 0 && imageMouseX < imageToRender.getWidth() && imageMouseY >= 0
                        && imageMouseY < imageToRender.getHeight()) {
                    isMouseInImageBounds = true;
                    zoomWy = 40;
                }
            }

            // A zoom of 1.0 shows as 100% and 1.5 as 150%.
            String zoomText = "Zoom: " + String.format("%.0f", CanvasManager.zoomLevel * 100) + "%";
            guiGraphics.m_280488_(this.f_96547_, zoomText, 10, zoomWy, 0xAAAAAA);

            if (isMouseInImageBounds) {
                String posText = "Pos: " + (int) imageMouseX + ", " + (int) imageMouseY;
                guiGraphics.m_280488_(this.f_96547_, posText, 10, zoomWy - 10, 0xAAAAAA);
            }
        }

        // The hotbar is drawn whether or not uiHidden is set; the widgets after it are not.
        HotbarWidget.renderHotbar(this, guiGraphics, mouseX, mouseY, f_96547_, f_96543_, f_96544_);

        if (!uiHidden) {
            TopSettingsWidget.renderTopSettings(this, guiGraphics, mouseX, mouseY, f_96547_, f_96543_, f_96544_);
            // If both pickers are flagged expanded, the main picker wins and the background picker
            // is collapsed here; the background picker is drawn only while the text slot is
            // selected.
            if (colorPicker.isExpanded) {
                textBackgroundColorPicker.isExpanded = false;
                colorPicker.render(guiGraphics, mouseX, mouseY, f_96547_, f_96543_);
            }
            if (textBackgroundColorPicker.isExpanded
                    && selectedTool == TOOL_TEXT) {
                textBackgroundColorPicker.render(guiGraphics, mouseX, mouseY, f_96547_,
                        f_96543_);
            }

            TooltipManager.renderTooltip(this, guiGraphics, mouseX, mouseY, f_96547_, f_96543_, f_96544_);
        }

        // Matches the m_85836_ call near the start of the frame.
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Reads the left button's live state from GLFW each frame rather than from events.
     */
    private void handleDrawing(int mouseX, int mouseY) {
        boolean isMouseDown = GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        if (waitForInitialMouseRelease) {
            if (!isMouseDown) {
                waitForInitialMouseRelease = false;
            } else {
                return;
            }
        }
    }

    /**
     * Click handler. A click below the top bar first takes focus from all the number, hex and
     * resize fields. Then the quick picker button picks a colour, and the hotbar, text dropdowns
     * and colour pickers each get a chance; a left click off the UI goes to the active tool. Only
     * clicks still unclaimed reach the top settings and then the crop or expand handles.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (mouseY > TopBarLayout.BAR_HEIGHT) {
            isSizeInputFocused = false;
            isSpraySpeedInputFocused = false;
            isBucketToleranceInputFocused = false;
            colorPicker.isHexInputFocused = false;
            ResizeManager.isResizeWFocused = false;
            ResizeManager.isResizeHFocused = false;
        }

        if (ChimageKeybinds.QUICK_COLOR_PICKER.m_90830_(button)) {
            ChimageKeybinds.quickColorPickerPressed = true;
            if (ImageUploader.pendingImage != null) {
                int imgX = CanvasManager
                        .screenToImageX((int) mouseX, ImageUploader.pendingImage.getWidth());
                int imgY = CanvasManager
                        .screenToImageY((int) mouseY, ImageUploader.pendingImage.getHeight());
                // The colour is picked on press at image coordinates; the release handler later
                // clears quickColorPickerPressed.
                ColorPickerTool.pickColor(this, imgX, imgY);
            }
            return true;
        }

        if (HotbarWidget.mouseClicked(this, mouseX, mouseY, button))
            return true;

        if (getActiveTool() == textTool) {
            if (fontDropdown.mouseClicked(mouseX, mouseY, button)) {
                // The family is taken only when the dropdown is closed after the click, so a click
                // that merely opened it changes nothing.
                if (!fontDropdown.isOpen)
                    textFontFamily = fontDropdown.selectedValue;
                return true;
            }
            if (fontSizeDropdown.mouseClicked(mouseX, mouseY, button)) {
                if (!fontSizeDropdown.isOpen) {
                    try {
                        textFontSize = Integer.parseInt(fontSizeDropdown.selectedValue);
                    } catch (NumberFormatException e) {
                    }
                }
                return true;
            }
        }

        if (colorPicker.mouseClicked(this, mouseX, mouseY, button)) {
            if (colorPicker.isExpanded)
                textBackgroundColorPicker.isExpanded = false;
            return true;
        }
        if (textBackgroundColorPicker.mouseClicked(this, mouseX, mouseY, button)) {
            if (textBackgroundColorPicker.isExpanded)
                colorPicker.isExpanded = false;
            return true;
        }

        if (button == 0) {
            ITool tool = getActiveTool();
            if (tool != null && ImageUploader.pendingImage != null) {
                int imgW = ImageUploader.pendingImage.getWidth(), imgH = ImageUploader.pendingImage.getHeight();
                int px = CanvasManager.screenToImageX(mouseX, imgW);
                int py = CanvasManager.screenToImageY(mouseY, imgH);
                // Clicks in the top bar or the bottom 40 pixels, with the text overflow open, or
                // inside an expanded picker panel count as UI and are not passed to the tool; the
                // main panel's box is worked out here, its right edge 10 pixels from the screen
                // edge and its top at y 26.
                boolean clickOnUI = (mouseY <= TopBarLayout.BAR_HEIGHT || mouseY > this.f_96544_ - 40);
                if (TopSettingsWidget.isTextOverflowOpen())
                    clickOnUI = true;
                if (colorPicker.isExpanded) {
                    int panelW = ColorPickerWidget.PANEL_WIDTH, panelH = ColorPickerWidget.PANEL_HEIGHT, panelX = this.f_96543_ - panelW - 10, panelY = 26;
                    if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY
                            && mouseY <= panelY + panelH)
                        clickOnUI = true;
                }
                if (textBackgroundColorPicker.isExpanded
                        && textBackgroundColorPicker.containsPanel(f_96543_, mouseX, mouseY))
                    clickOnUI = true;

                if (!clickOnUI && !uiHidden) {
                    boolean isSelectTool = (tool instanceof SelectIndicatorTool) ||
                            (tool instanceof BoxSelectTool) ||
                            (tool instanceof CircleSelectTool) ||
                            (tool instanceof LassoSelectTool);

                    // With a non-selection tool and an active selection, a floating layer is
                    // committed and cleared and the click goes on to the tool; with no floating
                    // layer, a click outside the selected pixels only clears the selection and is
                    // consumed, while a click inside goes on to the tool.
                    if (SelectionManager.isSelectionActive && !isSelectTool) {
                        if (SelectionManager.hasFloatingLayer()) {
                            SelectionManager.commit(this);
                            SelectionManager.clearSelection();
                        } else {
                            if (!SelectionManager.isPixelSelected(px, py)) {
                                SelectionManager.clearSelection();
                                return true;
                            }
                        }
                    }
                    SelectionManager.lastMouseScreenX = (int) mouseX;
                    SelectionManager.lastMouseScreenY = (int) mouseY;

                    // drawingStrokeActive is set only when the tool accepts the click, and that
                    // flag is what lets later drags reach the tool.
                    if (tool.onMouseClicked(this, px, py, button)) {
                        drawingStrokeActive = true;
                        return true;
                    }
                }
            }
        }

        // Reached only by clicks not taken above, including left clicks the tool declined or that
        // landed on UI.
        if (TopSettingsWidget.mouseClicked(this, mouseX, mouseY, button))
            return true;

        if (!isEraserActive && selectedTool == TOOL_CROP) {
            ITool activeTool = getActiveTool();
            if (activeTool instanceof ExpandTool) {
                if (ExpandManager.handleMouseClicked(mouseX, mouseY))
                    return true;
            } else {
                if (CropManager.handleMouseClicked(mouseX, mouseY))
                    return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    // --- IEditorContext Implementation ---

    @Override
    public BufferedImage getPendingImage() {
        // setPendingImage swaps the image without touching textures; invalidateTexture separately
        // passes whatever image is pending at that moment to TextureHelper.invalidate.
        return ImageUploader.pendingImage;
    }

    @Override
    public void setPendingImage(BufferedImage image) {
        ImageUploader.pendingImage = image;
    }

    @Override
    public void saveStateToHistory(String actionName) {
        // Delegates, so tools save into the same history the constructor fills.
        EditorStateManager.saveStateToHistory(actionName);
    }

    @Override
    public BufferedImage getBaseImage() {
        return EditorStateManager.currentBaseImage;
    }

    @Override
    public void invalidateTexture() {
        TextureHelper.invalidate(ImageUploader.pendingImage);
    }

    @Override
    public int getPenSize() {
        return penSize;
    }

    /**
     * Builds the colour from the picker's hex text. Six digits give an opaque RGB colour. Eight
     * digits are read as ARGB with alpha, so "80FF0000" is half-transparent red. Any other length,
     * or a parse failure, leaves the picker's own colour.
     */
    @Override
    public Color getSelectedColor() {
        int parsedColor = colorPicker.getCurrentColorArgb();
        boolean hasAlpha = true;
        try {
            if (colorPicker.hexColor.length() == 6) {
                parsedColor = Integer.parseInt(colorPicker.hexColor, 16);
                // With hasAlpha false, Color ignores the top byte and the colour is opaque.
                hasAlpha = false;
            } else if (colorPicker.hexColor.length() == 8) {
                // Eight digits go through Long because values from 80000000 up overflow
                // Integer.parseInt; the int cast keeps the low 32 bits, so FF0000FF becomes opaque
                // blue.
                parsedColor = (int) Long.parseLong(colorPicker.hexColor, 16);
                hasAlpha = true;
            }
        } catch (Exception e) {
            // Keep the picker's own colour on invalid input
        }
        return new Color(parsedColor, hasAlpha);
    }

    @Override
    public boolean isFullEraseEnabled() {
        return fullEraseCheckboxChecked;
    }

    @Override
    public double getZoomLevel() {
        return CanvasManager.zoomLevel;
    }

    @Override
    public int getPanX() {
        // Pan is stored as a double and rounded to the nearest pixel for tools, so 12.5 becomes
        // 13.
        return (int) Math.round(CanvasManager.panX);
    }

    @Override
    public int getPanY() {
        return (int) Math.round(CanvasManager.panY);
    }

    @Override
    public int getScreenWidth() {
        return this.f_96543_;
    }

    @Override
    public int getScreenHeight() {
        return this.f_96544_;
    }
}
