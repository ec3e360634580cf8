/*
 * Checks the selection tool on key 7: a box, a circle on the second press and a lasso on the next.
 * It covers lifting pixels, moving and scaling them before Apply, Delete and Shift+Delete, and the
 * clipboard keys with Accept, Discard and Escape. It also covers pasting an image placed on the
 * system clipboard. Results are read from pixels after each commit.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.Toolkit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.editor.SelectionManager;
import krw.mods.chimage.client.editor.TopBarControls.Id;
import net.minecraft.client.gui.screens.ChatScreen;

/** Job 4: box, circle and lasso selections; lifting, moving, scaling, committing, discarding, deleting; the clipboard keys. */
class SelectionTest extends EditorDriver {
    @Test
    void liftedPixelsMoveScaleByAHandleAndCommit() {
        open(canvas(200, 100, WHITE));
        imgStroke(20, 30, 40, 30);
        key(GLFW.GLFW_KEY_7);
        // Selects the box around the red stroke; a drag that starts inside it lifts the pixels and
        // moves them 100 to the right.
        imgStroke(10, 20, 50, 40);
        imgStroke(30, 30, 130, 30);
        assertEquals(WHITE, px(30, 30), "lifting takes the painted pixels off");
        // The moved box spans x 110..150 by y 20..40; its corner handle, dragged from (150, 40) to
        // (191, 61), roughly doubles it from the top-left, so the stroke from y 30 lands near y
        // 40.
        imgStroke(150, 40, 191, 61);
        control(Id.SELECT_APPLY);
        assertEquals(RED, px(150, 40), "moved by 100 and stretched to twice the size by the corner handle");
        assertEquals(RED, px(170, 42));
        assertEquals(WHITE, px(130, 30));
    }

    @Test
    void circleAndLassoShapeWhatDeleteClears() {
        open(canvas(200, 100, WHITE));
        imgStroke(10, 22, 90, 22);
        key(GLFW.GLFW_KEY_7);
        key(GLFW.GLFW_KEY_7);
        // A circle selection in the box 20..80; row 22 is close to the box's top, so x 25 lies
        // outside the circle while x 50 lies inside.
        imgStroke(20, 20, 80, 80);
        key(GLFW.GLFW_KEY_DELETE);
        assertEquals(WHITE, px(50, 22), "Delete takes the edits in the circle back to the image as opened");
        assertEquals(RED, px(25, 22), "outside the circle, inside its box");

        key(GLFW.GLFW_KEY_7);
        // A lasso through three points makes a right triangle; at y 80 its long side is near x
        // 181, so (125, 80) is outside and (185, 20) is inside.
        imgStroke(120, 10, 190, 10, 190, 90);
        shift(() -> key(GLFW.GLFW_KEY_DELETE));
        assertEquals(0, px(185, 20) >>> 24, "Shift+Delete clears the lasso's triangle to transparent");
        assertEquals(WHITE, px(125, 80));
    }

    @Test
    void clipboardKeysCopyCutAndPasteAndAcceptCommitsThePaste() {
        open(fill(canvas(200, 100, WHITE), 0, 0, 20, 20, BLUE));
        key(GLFW.GLFW_KEY_7);
        control(Id.SELECT_INCLUDE_BACKGROUND);
        imgStroke(0, 0, 19, 19);
        ctrlKey(GLFW.GLFW_KEY_C);
        // The copy is pasted at the centre, 90..110 by 40..60; the 50-pixel drag moves it to
        // 140..160, which covers (145, 45).
        ctrlKey(GLFW.GLFW_KEY_V);
        imgStroke(100, 50, 150, 50);
        accept();
        assertInstanceOf(ChatScreen.class, screen());
        assertEquals(BLUE, px(145, 45), "pasted in the middle, moved, kept by Accept");
        assertEquals(BLUE, px(5, 5));

        reopen();
        imgStroke(0, 0, 19, 19);
        ctrlKey(GLFW.GLFW_KEY_X);
        assertEquals(0, px(5, 5) >>> 24, "cut");
        ctrlKey(GLFW.GLFW_KEY_V);
        // This paste is dragged 70 to the left, over 20..40, so (25, 45) would be blue if Discard
        // kept it.
        imgStroke(100, 50, 30, 50);
        control(Id.SELECT_DISCARD);
        assertEquals(WHITE, px(25, 45), "a discarded paste leaves nothing");
        ctrlKey(GLFW.GLFW_KEY_V);
        // (95, 45) is where the paste sat at the centre, so white there shows it was dropped.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ImageEditorScreen.class, screen(), "Escape first drops the pasted layer");
        assertEquals(WHITE, px(95, 45));

        ctrlKey(GLFW.GLFW_KEY_A);
        shift(() -> key(GLFW.GLFW_KEY_DELETE));
        assertEquals(0, px(145, 45) >>> 24, "Ctrl+A selects everything");
        assertEquals(0, px(199, 99) >>> 24);
    }

    @Test
    void pasteTakesAClipboardImageOfAnyKind() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        // tk.createImage builds a toolkit image from the canvas's pixel source, which is a
        // different kind of image from BufferedImage, and this is what is put on the clipboard.
        tk.getSystemClipboard().setContents(new SelectionManager.ImageSelection(tk.createImage(canvas(20, 20, BLUE).getSource())), null);
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_7);
        ctrlKey(GLFW.GLFW_KEY_V);
        control(Id.SELECT_APPLY);
        assertEquals(BLUE, px(100, 50));
    }

    @Test
    void aCircleDraggedPastTheEdgeSelectsTheEllipseOfTheWholeBox() {
        open(canvas(200, 100, WHITE));
        key(GLFW.GLFW_KEY_7);
        key(GLFW.GLFW_KEY_7);
        // The drag runs 30 past the right edge; the ellipse of the whole box has centre (190, 50)
        // and radii 40 and 30, so (198, 22) gives 0.04 + 0.87 < 1 and is inside, while (160, 30)
        // gives 0.56 + 0.44 > 1 and is outside.
        imgStroke(150, 20, 230, 80);
        shift(() -> key(GLFW.GLFW_KEY_DELETE));
        assertEquals(0, px(198, 22) >>> 24, "inside the ellipse of the box 150..230");
        assertEquals(WHITE, px(160, 30), "outside it");
    }
}
