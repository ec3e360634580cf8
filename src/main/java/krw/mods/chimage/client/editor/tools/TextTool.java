/*
 * Provides a text tool for the image editor. The user drags out a box on the pending image, then
 * types into it with a caret, a selection, the clipboard, undo and redo, and word jumps; the text
 * is drawn into the image with AWT only when it is committed. The mouse handlers keep the box
 * corners in image pixels and track which drag mode is active. keyPressed and charTyped edit
 * currentText. Each frame, renderOverlay draws a cached preview, the selection highlight, the
 * frame, the handles and a blinking caret, and it also polls Backspace to repeat it while held.
 * Formatting is read from static fields on ImageEditorScreen, and the preview, the caret and the
 * commit all wrap lines through getWrappedLines, so they agree.
 */
package krw.mods.chimage.client.editor.tools;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.client.TextureHelper;
import krw.mods.chimage.client.editor.CanvasManager;
import krw.mods.chimage.client.editor.EditorIcons;
import krw.mods.chimage.client.editor.EditorStateManager;
import krw.mods.chimage.client.editor.IEditorContext;
import krw.mods.chimage.client.editor.SelectionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public class TextTool implements ITool {

    /**
     * Box corners in image pixels. A value of -1 in startX or endX means no box is open, and every
     * handler checks for that first. The corners are unordered, so callers take min and max to get
     * the rectangle.
     */
    public int startX = -1, startY = -1;
    public int endX = -1, endY = -1;
    private int draggingHandle = -1; // 0-7 handles, 8 for new creation, 9 for moving
    /**
     * Text being edited; it only reaches the image when applyText commits it.
     */
    public String currentText = "";

    @Override
    public String getName() {
        return "Text Tool";
    }

    @Override
    public ResourceLocation getIcon() {
        return EditorIcons.TEXT_ICON;
    }

    @Override
    public void onSelected(IEditorContext context) {
        resetBox();
    }

    @Override
    public void onDeselected(IEditorContext context) {
        // Switching to another tool commits the pending text instead of discarding it.
        applyText(context);
    }

    /**
     * Clears the box, the text and all undo and redo state. The preview cache is left alone;
     * applyText drops it separately through invalidatePreview.
     */
    private void resetBox() {
        startX = -1; startY = -1; endX = -1; endY = -1; draggingHandle = -1;
        currentText = "";
        undoStack.clear(); undoCursorStack.clear(); redoStack.clear(); redoCursorStack.clear(); lastSavedState = null;
    }

    /**
     * Preview cache: the text is drawn into previewImage at image resolution and uploaded as a
     * texture. The last* fields record the inputs of that render, and renderOverlay rebuilds the
     * preview whenever any of them differs.
     */
    private BufferedImage previewImage = null;
    private ResourceLocation previewLocation = null;
    private String lastText = "";
    private String lastFont = "";
    private int lastSize = 0;
    private int lastAlign = -1;
    private boolean lastWrap = false;
    /**
     * Style bits as packed in renderOverlay: 1 bold, 2 italic, 4 strikethrough, 8 underline.
     */
    private int lastStyleHash = -1;
    private int lastColor = 0;
    private int lastBoxW = 0;
    private int lastBoxH = 0;
    private boolean lastAntialiasing = false;
    private boolean lastBackgroundEnabled = false;
    private int lastBackgroundColor = 0;

    /**
     * Image pixel of the previous move-drag event; each drag shifts the box by the difference from
     * it.
     */
    private int lastDragX = 0, lastDragY = 0;
    /**
     * Other end of the text selection, or -1 for none. The selected range runs between it and
     * cursorPosition, in either order.
     */
    private int selectionAnchor = -1;
    /**
     * Caret as a char index into currentText, from 0 to its length.
     */
    private int cursorPosition = 0;
    /**
     * Undo and redo store text and caret in parallel lists that are always pushed and popped
     * together, so equal indexes belong to one entry.
     */
    private List<String> undoStack = new ArrayList<>();
    private List<Integer> undoCursorStack = new ArrayList<>();
    private List<String> redoStack = new ArrayList<>();
    private List<Integer> redoCursorStack = new ArrayList<>();
    /**
     * Text most recently pushed onto undoStack; null forces the next push to happen.
     */
    private String lastSavedState = null;
    /**
     * Time of the last edit or caret move; the caret stays solid for 500 ms after it instead of
     * blinking.
     */
    private long lastActionTime = 0;
    /**
     * Timers for the Backspace repeat polled in renderOverlay; both are zero while the key is up.
     */
    private long backspaceHeldSince = 0;
    private long lastBackspaceTick = 0;

    /**
     * Saves the text as it was before an edit, skipping the push when the text is unchanged since
     * the last one, so repeated entries do not stack. Any real push discards the redo branch.
     * Example: starting from empty text, typing "a" pushes "", and then typing "b" pushes "a".
     */
    private void pushUndoState() {
        if (!currentText.equals(lastSavedState)) {
            undoStack.add(currentText);
            undoCursorStack.add(cursorPosition);
            redoStack.clear();
            redoCursorStack.clear();
            lastSavedState = currentText;
        }
    }

    @Override
    public boolean onMouseClicked(IEditorContext context, int pixelX, int pixelY, int button) {
        if (button != 0) return false;
        // With no box, a click anchors both corners at this pixel and enters mode 8, so the
        // following drag pulls out the end corner.
        if (startX == -1 || endX == -1) {
            startX = pixelX; startY = pixelY;
            endX = pixelX; endY = pixelY;
            draggingHandle = 8;
            cursorPosition = currentText.length();
            selectionAnchor = -1;
            return true;
        }

        // The corners are converted to screen space because handle hits are tested against the
        // mouse in screen coordinates, not against pixelX and pixelY.
        int texWidth = ImageUploader.pendingImage.getWidth();
        int texHeight = ImageUploader.pendingImage.getHeight();
        int cx1 = CanvasManager.imageToScreenX(startX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(startY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(endX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(endY, texHeight);
        int screenBoxX = Math.min(cx1, cx2), screenBoxY = Math.min(cy1, cy2);
        int screenBoxW = Math.max(cx1, cx2) - screenBoxX;
        int screenBoxH = Math.max(cy1, cy2) - screenBoxY;

        // Handle order is top-left, top-middle, top-right, middle-left, middle-right, bottom-left,
        // bottom-middle, bottom-right. onMouseDragged and renderOverlay rely on these same
        // indexes.
        int[] hx = { screenBoxX, screenBoxX + screenBoxW / 2, screenBoxX + screenBoxW, screenBoxX, screenBoxX + screenBoxW, screenBoxX, screenBoxX + screenBoxW / 2, screenBoxX + screenBoxW };
        int[] hy = { screenBoxY, screenBoxY, screenBoxY, screenBoxY + screenBoxH / 2, screenBoxY + screenBoxH / 2, screenBoxY + screenBoxH, screenBoxY + screenBoxH, screenBoxY + screenBoxH };

        // The mouse is read directly and rescaled, so that it lies in the same space as hx and hy
        // and the 5-unit tolerance below is measured there.
        double mouseX = Minecraft.m_91087_().f_91067_.m_91589_() * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85443_();
        double mouseY = Minecraft.m_91087_().f_91067_.m_91594_() * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85444_();

        // The first handle within 5 units on both axes wins; when a tiny box makes handles
        // overlap, the lower index is taken.
        for (int i = 0; i < 8; i++) {
            if (Math.abs(mouseX - hx[i]) <= 5 && Math.abs(mouseY - hy[i]) <= 5) {
                draggingHandle = i;
                return true;
            }
        }

        // A press inside the box but off the handles starts a move. The pixel is recorded so that
        // drags can apply deltas.
        if (mouseX >= screenBoxX && mouseX <= screenBoxX + screenBoxW && mouseY >= screenBoxY && mouseY <= screenBoxY + screenBoxH) {
            draggingHandle = 9;
            lastDragX = pixelX; lastDragY = pixelY;
            return true;
        }

        // This outside test uses image pixels. Clicking away commits the text and closes the box,
        // and the click is consumed, so a new box only starts on the next click.
        int minX = Math.min(startX, endX), maxX = Math.max(startX, endX);
        int minY = Math.min(startY, endY), maxY = Math.max(startY, endY);
        if (pixelX < minX || pixelX > maxX || pixelY < minY || pixelY > maxY) {
            applyText(context);
            startX = -1; startY = -1; endX = -1; endY = -1; draggingHandle = -1;
            return true;
        }

        // Any other click is reported as not handled.
        return false;
    }

    @Override
    public boolean onMouseDragged(IEditorContext context, int pixelX, int pixelY, int button) {
        if (draggingHandle == -1) return false;
        // Each handle changes only the coordinates on its own edges: left handles 0, 3 and 5 set
        // startX; right handles 2, 4 and 7 set endX; top handles 0, 1 and 2 set startY; bottom
        // handles 5, 6 and 7 set endY. The middle handles therefore change only one axis.
        if (draggingHandle >= 0 && draggingHandle < 8) {
            if (draggingHandle == 0 || draggingHandle == 3 || draggingHandle == 5) startX = pixelX;
            if (draggingHandle == 2 || draggingHandle == 4 || draggingHandle == 7) endX = pixelX;
            if (draggingHandle == 0 || draggingHandle == 1 || draggingHandle == 2) startY = pixelY;
            if (draggingHandle == 5 || draggingHandle == 6 || draggingHandle == 7) endY = pixelY;
            return true;
        } else if (draggingHandle == 8) {
            endX = pixelX; endY = pixelY; return true;
        } else if (draggingHandle == 9) {
            // The box moves by the change since the last event, so it keeps its offset from the
            // grab point. Example: grabbed at (10,10) and dragged to (13,8), every corner shifts
            // by (3,-2).
            int dx = pixelX - lastDragX, dy = pixelY - lastDragY;
            startX += dx; startY += dy; endX += dx; endY += dy;
            lastDragX = pixelX; lastDragY = pixelY; return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(IEditorContext context, int pixelX, int pixelY, int button) {
        // Any active drag ends here and the release is consumed; a release with no drag is passed
        // on. Ending a move also drops the text selection.
        if (draggingHandle == 9) {
            lastDragX = 0; lastDragY = 0; draggingHandle = -1; selectionAnchor = -1; return true;
        }
        if (draggingHandle == 8) { draggingHandle = -1; return true; }
        if (draggingHandle != -1) { draggingHandle = -1; return true; }
        return false;
    }

    /**
     * Removes the text between the anchor and the caret and puts the caret at the start of the
     * removed range. The anchor is cleared even when nothing was selected.
     */
    private void deleteSelection() {
        if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
            int start = Math.min(cursorPosition, selectionAnchor), end = Math.max(cursorPosition, selectionAnchor);
            currentText = currentText.substring(0, start) + currentText.substring(end);
            cursorPosition = start;
        }
        selectionAnchor = -1;
    }

    /**
     * Inserts the typed char at the caret, replacing any selection; typing is ignored while no box
     * is open. The undo push comes before deleteSelection, so a single undo brings back both the
     * selected text and the state before typing.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (startX != -1 && endX != -1) {
            pushUndoState();
            deleteSelection();
            currentText = currentText.substring(0, cursorPosition) + codePoint + currentText.substring(cursorPosition);
            cursorPosition++;
            lastActionTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Steps back over whitespace, then to the start of that word. Example: in "foo bar", pos 7
     * gives 4, and pos 4 gives 0.
     */
    private int findPreviousWord(int pos) {
        if (pos <= 0) return 0;
        pos--;
        while (pos > 0 && Character.isWhitespace(currentText.charAt(pos))) pos--;
        while (pos > 0 && !Character.isWhitespace(currentText.charAt(pos - 1))) pos--;
        return pos;
    }

    /**
     * Skips the rest of the current word, then the following whitespace, landing on the next
     * word's start. Example: in "foo bar", pos 0 gives 4, and pos 5 gives 7, the end.
     */
    private int findNextWord(int pos) {
        int len = currentText.length();
        if (pos >= len) return len;
        while (pos < len && !Character.isWhitespace(currentText.charAt(pos))) pos++;
        while (pos < len && Character.isWhitespace(currentText.charAt(pos))) pos++;
        return pos;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Without an open box, keys are left for the rest of the editor.
        if (startX == -1 || endX == -1) return false;
        // Escape commits the text, just as clicking away does.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            selectionAnchor = -1;
            applyText((IEditorContext) Minecraft.m_91087_().f_91080_);
            startX = -1; endX = -1; draggingHandle = -1;
            return true;
        }
        boolean shiftDown = Screen.m_96638_();
        boolean ctrlDown = Screen.m_96637_();

        // Ctrl combinations not matched in this block fall through to the plain-key handling,
        // which is how Ctrl+Left and Ctrl+Right reach word jumping.
        if (ctrlDown) {
            if (keyCode == GLFW.GLFW_KEY_Z) {
                if (!undoStack.isEmpty()) {
                    // The current text goes onto redo so that Ctrl+Y can return to it. If it
                    // differs from the last pushed state, it holds unsaved edits and is always
                    // kept. If it equals that state, it is kept unless redo already has entries
                    // and the text repeats the undo top. Example: after typing "a" from empty,
                    // undo holds "" and the text is "a"; Ctrl+Z puts "a" on redo and restores "".
                    if (!currentText.equals(lastSavedState)) {
                        redoStack.add(currentText);
                        redoCursorStack.add(cursorPosition);
                    } else if (redoStack.isEmpty() || !currentText.equals(undoStack.get(undoStack.size()-1))) {
                        redoStack.add(currentText);
                        redoCursorStack.add(cursorPosition);
                    }
                    currentText = undoStack.remove(undoStack.size() - 1);
                    cursorPosition = undoCursorStack.remove(undoCursorStack.size() - 1);
                    // The restored text is off the undo stack; clearing lastSavedState makes the
                    // next edit push it, rather than skipping the push as a duplicate.
                    lastSavedState = null;
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_Y) {
                if (!redoStack.isEmpty()) {
                    // Redo pushes the current text onto undo directly, not through pushUndoState,
                    // so the rest of the redo stack survives.
                    undoStack.add(currentText);
                    undoCursorStack.add(cursorPosition);
                    currentText = redoStack.remove(redoStack.size() - 1);
                    cursorPosition = redoCursorStack.remove(redoCursorStack.size() - 1);
                    lastSavedState = null;
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_V) {
                // Any failure while reading the clipboard is swallowed, and the key is still
                // consumed. A paste forms one undo step however long it is.
                try {
                    String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
                    if (clipboard != null) {
                        pushUndoState();
                        deleteSelection();
                        currentText = currentText.substring(0, cursorPosition) + clipboard + currentText.substring(cursorPosition);
                        cursorPosition += clipboard.length();
                        lastActionTime = System.currentTimeMillis();
                    }
                } catch (Exception ignored) {}
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_C) {
                // With no selection, Ctrl+C copies the whole text.
                if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                    int start = Math.min(cursorPosition, selectionAnchor), end = Math.max(cursorPosition, selectionAnchor);
                    Minecraft.m_91087_().f_91068_.m_90911_(currentText.substring(start, end));
                } else {
                    Minecraft.m_91087_().f_91068_.m_90911_(currentText);
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_A) {
                // Select all puts the anchor at 0 and the caret at the end.
                selectionAnchor = 0;
                cursorPosition = currentText.length();
                lastActionTime = System.currentTimeMillis();
                return true;
            }
            // With Ctrl held, backspace deletes back to the start of the previous word, or deletes
            // the selection if there is one.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { // CTRL + BACKSPACE
                // With Ctrl and no selection, the text from the previous word start up to the
                // caret is removed as one undo step. Example: in "foo bar" with the caret at 7,
                // "bar" is removed and the caret moves to 4.
                if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                    pushUndoState();
                    deleteSelection();
                    lastActionTime = System.currentTimeMillis();
                } else if (cursorPosition > 0) {
                    pushUndoState();
                    int prevWord = findPreviousWord(cursorPosition);
                    currentText = currentText.substring(0, prevWord) + currentText.substring(cursorPosition);
                    cursorPosition = prevWord;
                    lastActionTime = System.currentTimeMillis();
                }
                return true;
            }
        }

        // A plain Backspace removes a selection as a whole, or otherwise the char before the
        // caret. At caret 0 nothing changes, but the key is still consumed. The held-key repeat in
        // renderOverlay repeats this same logic.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && currentText.length() > 0) { // BACKSPACE
            if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                pushUndoState();
                deleteSelection();
                lastActionTime = System.currentTimeMillis();
            } else if (cursorPosition > 0) {
                pushUndoState();
                currentText = currentText.substring(0, cursorPosition - 1) + currentText.substring(cursorPosition);
                cursorPosition--;
                lastActionTime = System.currentTimeMillis();
            }
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_DELETE && currentText.length() > 0) { // DELETE
            if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                pushUndoState();
                deleteSelection();
                lastActionTime = System.currentTimeMillis();
            } else if (cursorPosition < currentText.length()) {
                pushUndoState();
                currentText = currentText.substring(0, cursorPosition) + currentText.substring(cursorPosition + 1);
                lastActionTime = System.currentTimeMillis();
            }
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // Shift sets the anchor only if none exists yet, so repeated Shift+Left extends the
            // same selection instead of restarting it.
            if (shiftDown) {
                if (selectionAnchor == -1) selectionAnchor = cursorPosition;
            } else {
                // Without Shift, an existing selection collapses to its left edge with no further
                // movement; Right collapses to the right edge in the same way.
                if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                    cursorPosition = Math.min(cursorPosition, selectionAnchor);
                    selectionAnchor = -1;
                    lastActionTime = System.currentTimeMillis();
                    return true;
                }
                selectionAnchor = -1;
            }
            if (ctrlDown) {
                cursorPosition = findPreviousWord(cursorPosition);
            } else {
                cursorPosition = Math.max(0, cursorPosition - 1);
            }
            lastActionTime = System.currentTimeMillis();
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            if (shiftDown) {
                if (selectionAnchor == -1) selectionAnchor = cursorPosition;
            } else {
                if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                    cursorPosition = Math.max(cursorPosition, selectionAnchor);
                    selectionAnchor = -1;
                    lastActionTime = System.currentTimeMillis();
                    return true;
                }
                selectionAnchor = -1;
            }
            if (ctrlDown) {
                cursorPosition = findNextWord(cursorPosition);
            } else {
                cursorPosition = Math.min(currentText.length(), cursorPosition + 1);
            }
            lastActionTime = System.currentTimeMillis();
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (ImageEditorScreen.textWrapping) {
                pushUndoState();
                deleteSelection();
                currentText = currentText.substring(0, cursorPosition) + "\n" + currentText.substring(cursorPosition);
                cursorPosition++;
                lastActionTime = System.currentTimeMillis();
                return true;
            }
            applyText((IEditorContext) Minecraft.m_91087_().f_91080_);
            startX = -1; endX = -1; draggingHandle = -1; selectionAnchor = -1;
            return true;
        }

        // Every other key is reported as handled while a box is open.
        return true;
    }

    private void applyText(IEditorContext context) {
        // With no box, or text that is empty or only whitespace, nothing is drawn and the tool is
        // just cleared. With no pending image, the method returns and keeps the box and text.
        if (startX == -1 || endX == -1 || currentText.trim().isEmpty()) { resetBox(); return; }
        BufferedImage img = context.getPendingImage();
        if (img == null) return;

        int boxX = Math.min(startX, endX), boxY = Math.min(startY, endY);
        int boxW = Math.max(startX, endX) - boxX, boxH = Math.max(startY, endY) - boxY;

        // Drawing is clipped to the text box and then intersected with the editing clip, if any,
        // so glyphs cannot spill outside either area.
        Graphics2D g = img.createGraphics();
        Rectangle textClip = new Rectangle(boxX, boxY, boxW, boxH);
        g.setClip(textClip);
        
        // Apply selection clip if active
        Shape editingClip = SelectionManager.getEditingClip(context);
        if (editingClip != null) {
            g.clip(editingClip);
        }
        
        // Uses the same routine as the preview, here placed at the box position within the full
        // image.
        drawTextToGraphics(g, boxX, boxY, boxW, boxH, context.getSelectedColor().getRGB());
        g.dispose();

        // The image's texture is invalidated so it is rebuilt from the changed pixels, and history
        // is saved only after the pixels change.
        TextureHelper.invalidate(img);

        EditorStateManager.saveStateToHistory("Text Tool");
        resetBox();
        invalidatePreview();
    }

    /**
     * Drops the preview texture and image so that the next renderOverlay draws them again.
     */
    private void invalidatePreview() {
        if (previewImage != null) {
            TextureHelper.invalidate(previewImage);
            previewImage = null; previewLocation = null;
        }
    }

    public static String[] getWrappedLines(String text, FontMetrics fm, int boxW) {
        // With wrapping off, or a box width of zero or less, the text is only split at newlines.
        // The -1 limit keeps trailing empty strings, so text ending in "\n" gets an empty last
        // line for the caret to sit on.
        if (!ImageEditorScreen.textWrapping || boxW <= 0) return text.split("\n", -1);
        List<String> wrappedLines = new ArrayList<>();
        String[] rawLines = text.split("\n", -1);

        for (String rawLine : rawLines) {
            if (rawLine.isEmpty()) { wrappedLines.add(""); continue; }
            String[] words = rawLine.split(" ", -1);
            StringBuilder currentLine = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                boolean isLastWord = (i == words.length - 1);
                String space = isLastWord ? "" : " ";
                // A word wider than the box is cut into hyphenated pieces. Example: at 10 px per
                // char with boxW 40, "abcdefgh" becomes "abc-" and "def-", and "gh" starts the
                // next line.
                if (fm.stringWidth(word) > boxW) {
                    if (currentLine.length() > 0) { wrappedLines.add(currentLine.toString()); currentLine = new StringBuilder(); }
                    String remaining = word;
                    while (fm.stringWidth(remaining) > boxW) {
                        int cut = remaining.length() - 1;
                        while (cut > 0 && fm.stringWidth(remaining.substring(0, cut) + "-") > boxW) cut--;
                        // Forcing at least one char per piece ensures progress even when one char
                        // plus a hyphen is already too wide.
                        if (cut == 0) cut = 1;
                        wrappedLines.add(remaining.substring(0, cut) + "-");
                        remaining = remaining.substring(cut);
                    }
                    currentLine = new StringBuilder(remaining + space);
                } else if (fm.stringWidth(currentLine.toString() + word) <= boxW) {
                    currentLine.append(word).append(space);
                } else {
                    wrappedLines.add(currentLine.toString());
                    currentLine = new StringBuilder(word + space);
                }
            }
            wrappedLines.add(currentLine.toString());
        }
        return wrappedLines.toArray(new String[0]);
    }

    /**
     * Draws currentText with the current settings. The preview calls it at (0,0) in a box-sized
     * image, and applyText calls it at the box position in the full image.
     */
    public void drawTextToGraphics(Graphics2D g, int boxX, int boxY, int boxW, int boxH, int color) {
        if (currentText == null || currentText.isEmpty()) return;

        if (ImageEditorScreen.textBackgroundEnabled) {
            g.setColor(new Color(ImageEditorScreen.textBackgroundColorPicker.getCurrentColorArgb(), true));
            g.fillRect(boxX, boxY, boxW, boxH);
        }

        int fontStyle = Font.PLAIN;
        if (ImageEditorScreen.textBold) fontStyle |= Font.BOLD;
        if (ImageEditorScreen.textItalic) fontStyle |= Font.ITALIC;

        Font font = new Font(ImageEditorScreen.textFontFamily, fontStyle, ImageEditorScreen.textFontSize);

        g.setFont(font);
        g.setColor(new Color(color, true));

        if (ImageEditorScreen.textAntialiasing) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }

        FontMetrics fm = g.getFontMetrics();
        String[] lines = getWrappedLines(currentText, fm, boxW);

        // The first baseline sits one ascent below the box top. Once a baseline would fall below
        // the box bottom, that line and all later ones are dropped.
        int yOffset = fm.getAscent();
        for (String line : lines) {
            if (yOffset > boxH) break;
            int xOffset = 0, lw = fm.stringWidth(line);
            // Align 1 centres and 2 right-aligns; any other value left-aligns. A line wider than
            // the box gets a negative offset when centred or right-aligned.
            if (ImageEditorScreen.textAlign == 1) xOffset = (boxW - lw) / 2;
            else if (ImageEditorScreen.textAlign == 2) xOffset = boxW - lw;
            
            g.drawString(line, boxX + xOffset, boxY + yOffset);
            
            if (ImageEditorScreen.textStrikethrough) {
                // Line thickness is the font size over 15, with a minimum of 1: size 30 gives 2,
                // and size 12 gives 1.
                float lineThickness = Math.max(1, ImageEditorScreen.textFontSize / 15f);
                g.setStroke(new BasicStroke(lineThickness));
                // The strikethrough sits a third of the ascent above the baseline; the underline
                // sits 2 px below it.
                int strikeY = boxY + yOffset - fm.getAscent() / 3;
                g.drawLine(boxX + xOffset, strikeY, boxX + xOffset + lw, strikeY);
            }
            
            if (ImageEditorScreen.textUnderline) {
                float lineThickness = Math.max(1, ImageEditorScreen.textFontSize / 15f);
                g.setStroke(new BasicStroke(lineThickness));
                int undY = boxY + yOffset + 2;
                g.drawLine(boxX + xOffset, undY, boxX + xOffset + lw, undY);
            }
            
            yOffset += fm.getHeight();
        }
    }

    @Override
    public void renderOverlay(GuiGraphics guiGraphics, IEditorContext context, int renderX, int renderY, int drawWidth, int drawHeight, int mouseX, int mouseY, float partialTicks) {
        if (startX == -1 || endX == -1) return;
        BufferedImage pending = context.getPendingImage(); if (pending == null) return;
        int texWidth = pending.getWidth(), texHeight = pending.getHeight();

        int cx1 = CanvasManager.imageToScreenX(startX, texWidth);
        int cy1 = CanvasManager.imageToScreenY(startY, texHeight);
        int cx2 = CanvasManager.imageToScreenX(endX, texWidth);
        int cy2 = CanvasManager.imageToScreenY(endY, texHeight);
        int boxX = Math.min(cx1, cx2), boxY = Math.min(cy1, cy2);
        int boxW = Math.max(cx1, cx2) - boxX, boxH = Math.max(cy1, cy2) - boxY;

        if (!currentText.isEmpty()) {
            // Style flags are packed into bits so that a single int comparison detects any style
            // change.
            int currentStyleHash = (ImageEditorScreen.textBold ? 1 : 0) | (ImageEditorScreen.textItalic ? 2 : 0) | (ImageEditorScreen.textStrikethrough ? 4 : 0) | (ImageEditorScreen.textUnderline ? 8 : 0);
            int currentColor = context.getSelectedColor().getRGB();
            int currentBackgroundColor = ImageEditorScreen.textBackgroundColorPicker.getCurrentColorArgb();
            // The preview is rendered at the box's image-pixel size and stretched into the screen
            // box, so it matches what applyText will draw at any zoom.
            int imgBoxW = Math.max(startX, endX) - Math.min(startX, endX), imgBoxH = Math.max(startY, endY) - Math.min(startY, endY);

            // Any change in the text, font, size, alignment, wrapping, style, colour, box size,
            // antialiasing or background forces a re-render.
            if (previewImage != null && (!lastText.equals(currentText) || !lastFont.equals(ImageEditorScreen.textFontFamily) || lastSize != ImageEditorScreen.textFontSize || lastAlign != ImageEditorScreen.textAlign || lastWrap != ImageEditorScreen.textWrapping || lastStyleHash != currentStyleHash || lastColor != currentColor || lastBoxW != imgBoxW || lastBoxH != imgBoxH || lastAntialiasing != ImageEditorScreen.textAntialiasing || lastBackgroundEnabled != ImageEditorScreen.textBackgroundEnabled || lastBackgroundColor != currentBackgroundColor)) {
                invalidatePreview();
            }

            if (previewImage == null) {
                // A box with zero width or height gets no preview.
                if (imgBoxW > 0 && imgBoxH > 0) {
                    previewImage = new BufferedImage(imgBoxW, imgBoxH, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = previewImage.createGraphics();
                    drawTextToGraphics(g, 0, 0, imgBoxW, imgBoxH, currentColor);
                    g.dispose();
                    previewLocation = TextureHelper.getOrCreateTexture(previewImage);
                    lastText = currentText; lastFont = ImageEditorScreen.textFontFamily; lastSize = ImageEditorScreen.textFontSize; lastAlign = ImageEditorScreen.textAlign; lastWrap = ImageEditorScreen.textWrapping; lastStyleHash = currentStyleHash; lastColor = currentColor; lastBoxW = imgBoxW; lastBoxH = imgBoxH; lastAntialiasing = ImageEditorScreen.textAntialiasing; lastBackgroundEnabled = ImageEditorScreen.textBackgroundEnabled; lastBackgroundColor = currentBackgroundColor;
                }
            }

            if (previewLocation != null) {
                RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderTexture(0, previewLocation);
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                guiGraphics.m_280163_(previewLocation, boxX, boxY, 0.0F, 0.0F, boxW, boxH, boxW, boxH);
            }
        }

        // The selection highlight is measured on a scratch image with the preview's font and
        // width, so its wrapping matches the preview. Positions are then scaled by the
        // screen-to-image ratio; for example, a 100-pixel box shown 300 wide uses a factor of 3.
        if (selectionAnchor != -1 && selectionAnchor != cursorPosition && !currentText.isEmpty()) {
            int start = Math.min(cursorPosition, selectionAnchor);
            int end = Math.max(cursorPosition, selectionAnchor);
            
            // The Math.max(1) keeps the image size valid for a box with zero width or height.
            BufferedImage selImg = new BufferedImage(Math.max(1, Math.max(startX, endX) - Math.min(startX, endX)), Math.max(1, Math.max(startY, endY) - Math.min(startY, endY)), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = selImg.createGraphics();
            int fontStyle = Font.PLAIN;
            if (ImageEditorScreen.textBold) fontStyle |= Font.BOLD;
            if (ImageEditorScreen.textItalic) fontStyle |= Font.ITALIC;
            g.setFont(new Font(ImageEditorScreen.textFontFamily, fontStyle, ImageEditorScreen.textFontSize));
            
            FontMetrics fm = g.getFontMetrics();
            String[] lines = getWrappedLines(currentText, fm, selImg.getWidth());
            
            Point pStart = getCursorPoint(currentText.substring(0, start), lines, fm, selImg.getWidth());
            Point pEnd = getCursorPoint(currentText.substring(0, end), lines, fm, selImg.getWidth());
            
            // Line indexes come from the y of each end, which getCursorPoint gives as a multiple
            // of the line height.
            int startLine = pStart.y / fm.getHeight();
            int endLine = pEnd.y / fm.getHeight();
            
            for (int i = startLine; i <= endLine; i++) {
                if (i >= lines.length) break;
                int lineStartX = 0;
                if (ImageEditorScreen.textAlign == 1) lineStartX = (selImg.getWidth() - fm.stringWidth(lines[i])) / 2;
                if (ImageEditorScreen.textAlign == 2) lineStartX = selImg.getWidth() - fm.stringWidth(lines[i]);
                
                // The first line starts at the selection start, the last line ends at the
                // selection end, and any lines between are highlighted across their full aligned
                // width.
                int hlX = (i == startLine) ? pStart.x : lineStartX;
                int hlEndX = (i == endLine) ? pEnd.x : (lineStartX + fm.stringWidth(lines[i]));
                int hlY = i * fm.getHeight();
                
                int screenX = boxX + (int)(hlX * ((double)boxW / selImg.getWidth()));
                int screenY = boxY + (int)(hlY * ((double)boxH / selImg.getHeight()));
                int screenW = (int)((hlEndX - hlX) * ((double)boxW / selImg.getWidth()));
                int screenH = (int)(fm.getHeight() * ((double)boxH / selImg.getHeight()));
                
                // Translucent fill; rows whose scaled width is zero or less are skipped.
                if (screenW > 0) guiGraphics.m_280509_(screenX, screenY, screenX + screenW, screenY + screenH, 0x550088FF);
            }
            g.dispose();
        }

        // The frame is drawn as four 1-pixel white edges.
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY + boxH, boxX + boxW, boxY + boxH + 1, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX, boxY, boxX + 1, boxY + boxH, 0xFFFFFFFF);
        guiGraphics.m_280509_(boxX + boxW, boxY, boxX + boxW + 1, boxY + boxH + 1, 0xFFFFFFFF);

        int[] hx = { boxX, boxX + boxW / 2, boxX + boxW, boxX, boxX + boxW, boxX, boxX + boxW / 2, boxX + boxW };
        int[] hy = { boxY, boxY, boxY, boxY + boxH / 2, boxY + boxH / 2, boxY + boxH, boxY + boxH, boxY + boxH };

        // Each handle is a 5x5 black square with a 3x3 white centre.
        for (int i = 0; i < 8; i++) {
            guiGraphics.m_280509_(hx[i] - 2, hy[i] - 2, hx[i] + 3, hy[i] + 3, 0xFF000000);
            guiGraphics.m_280509_(hx[i] - 1, hy[i] - 1, hx[i] + 2, hy[i] + 2, 0xFFFFFFFF);
        }

        if (startX != -1 && endX != -1) {
            // Held backspace repeats after a short delay
            if (GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_KEY_BACKSPACE) == GLFW.GLFW_PRESS) {
                if (backspaceHeldSince == 0) {
                    backspaceHeldSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - backspaceHeldSince > 500 && System.currentTimeMillis() - lastBackspaceTick > 30) {
                    lastBackspaceTick = System.currentTimeMillis();
                    if (selectionAnchor != -1 && selectionAnchor != cursorPosition) {
                        pushUndoState();
                        deleteSelection();
                        lastActionTime = System.currentTimeMillis();
                    } else if (cursorPosition > 0) {
                        pushUndoState();
                        currentText = currentText.substring(0, cursorPosition - 1) + currentText.substring(cursorPosition);
                        cursorPosition--;
                        lastActionTime = System.currentTimeMillis();
                    }
                }
            } else {
                backspaceHeldSince = 0;
                lastBackspaceTick = 0;
            }
        }

        // The caret is solid for 500 ms after an action and otherwise shows during the first half
        // of each second. It is hidden while a selection exists.
        if (System.currentTimeMillis() - lastActionTime < 500 || System.currentTimeMillis() % 1000 < 500) {
            if (selectionAnchor == -1 && startX != -1 && endX != -1) {
                String sub = currentText.substring(0, Math.min(cursorPosition, currentText.length()));
                
                // Measure sub-string precisely
                BufferedImage cursorImg = new BufferedImage(Math.max(1, Math.max(startX, endX) - Math.min(startX, endX)), Math.max(1, Math.max(startY, endY) - Math.min(startY, endY)), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = cursorImg.createGraphics();
                int fontStyle = Font.PLAIN;
                if (ImageEditorScreen.textBold) fontStyle |= Font.BOLD;
                if (ImageEditorScreen.textItalic) fontStyle |= Font.ITALIC;
                g.setFont(new Font(ImageEditorScreen.textFontFamily, fontStyle, ImageEditorScreen.textFontSize));
                
                FontMetrics fm = g.getFontMetrics();
                String[] lines = getWrappedLines(currentText, fm, cursorImg.getWidth());
                
                Point p = getCursorPoint(sub, lines, fm, cursorImg.getWidth());
                g.dispose();

                int cursorScreenX = boxX + (int)(p.x * ((double)boxW / cursorImg.getWidth()));
                int cursorScreenY = boxY + (int)(p.y * ((double)boxH / cursorImg.getHeight()));
                int cursorScreenH = (int)(fm.getHeight() * ((double)boxH / cursorImg.getHeight()));

                // XOR with white flips the RGB of the selected colour, and alpha is forced opaque.
                // Example: red 0xFFFF0000 gives 0xFF00FFFF.
                int invertedColor = (0xFFFFFFFF ^ context.getSelectedColor().getRGB()) | 0xFF000000;
                // The caret is 2 screen pixels wide and one scaled line tall, starting at the top
                // of its line.
                guiGraphics.m_280509_(cursorScreenX, cursorScreenY, cursorScreenX + 2, cursorScreenY + cursorScreenH, invertedColor);
            }
        }
    }

    private Point getCursorPoint(String sub, String[] fullLines, FontMetrics fm, int boxW) {
        String[] subLines = getWrappedLines(sub, fm, boxW);
        int lineIdx = Math.max(0, subLines.length - 1);
        String lastRawLine = subLines.length > 0 ? subLines[lineIdx] : "";
        
        int cX = fm.stringWidth(lastRawLine);
        int cY = lineIdx * fm.getHeight();

        if (lineIdx < fullLines.length) {
            if (ImageEditorScreen.textAlign == 1) cX += (boxW - fm.stringWidth(fullLines[lineIdx])) / 2;
            else if (ImageEditorScreen.textAlign == 2) cX += (boxW - fm.stringWidth(fullLines[lineIdx]));
        }
        return new Point(cX, cY);
    }
}
