/*
 * Checks that the editor's export to Immersive Paintings shows a reduced-palette preview, lets the
 * resolution and name be changed, and sends the painting over the network. Each test first clears
 * the compat class's cached answer about whether the mod is loaded. The first test then registers
 * the mod, exports an edited gradient and rebuilds the sent image from the recorded upload chunks.
 * Teardown removes the mod, clears that answer again and empties the recorded messages, so no test
 * sees another test's state.
 */
package krw.mods.chimage.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import dev.architectury.platform.Platform;
import immersive_paintings.network.LazyNetworkManager;
import immersive_paintings.network.c2s.RegisterPaintingRequest;
import immersive_paintings.network.c2s.UploadPaintingRequest;
import krw.mods.chimage.client.ImageEditorScreen;
import krw.mods.chimage.client.ImmersiveExportScreen;
import krw.mods.chimage.compat.ImmersivePaintingsCompat;

/** Job 7: with Immersive Paintings loaded, the editor's button exports the image as a painting. */
class ImmersiveExportTest extends EditorDriver {
    @AfterEach
    void tearDown() throws Exception {
        Platform.removeMod("immersive_paintings");
        // Without this, the next test would reuse the answer cached while the mod was registered.
        forgetWhetherTheModIsLoaded();
        // SENT collects every sent message, so leftovers would corrupt the next test's chunk
        // reassembly.
        LazyNetworkManager.SENT.clear();
    }

    /** The compat class asks the platform once per game; each test here starts a new question. */
    private static void forgetWhetherTheModIsLoaded() throws Exception {
        var checked = ImmersivePaintingsCompat.class.getDeclaredField("checked");
        checked.setAccessible(true);
        // Setting the static field to false makes the compat class ask the platform again on its
        // next check.
        checked.setBoolean(null, false);
    }

    /** The 45 px square button 5 px above Cancel, shown while Immersive Paintings is loaded. */
    private static void exportButton() {
        click(width() - 32, height() - 57);
    }

    /** A 128 x 64 image with a smooth gradient: many colours for the palette to reduce. */
    private static BufferedImage gradient() {
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        // Shifts bind looser than multiplication, so red is x * 2 and green is y * 4; for example,
        // (10, 5) gives 0xFF141480, and all 8192 pixels differ.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 128; x++) img.setRGB(x, y, 0xFF000000 | x * 2 << 16 | y * 4 << 8 | 128);
        return img;
    }

    private static int colours(BufferedImage img) {
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) seen.add(img.getRGB(x, y));
        return seen.size();
    }

    @Test
    void theExportScreenPreviewsAndSendsThePixelatedPainting() throws Exception {
        // The cached answer is cleared before the mod is added, so the next check sees the mod.
        forgetWhetherTheModIsLoaded();
        Platform.addMod("immersive_paintings", "1.0.0", "Immersive Paintings");
        open(gradient());
        imgClick(10, 10);
        exportButton();
        ImmersiveExportScreen export = assertInstanceOf(ImmersiveExportScreen.class, screen());
        BufferedImage preview = export.getPreviewImage();
        // The default preview is 64x32: 2 x 1 blocks at 32 px each.
        assertEquals("64x32", preview.getWidth() + "x" + preview.getHeight(), "2 x 1 blocks of 32 px");
        assertTrue(colours(preview) <= 12);

        // Row 0 holds the name field, so the setting rows are offset by one.
        int resolutionRow = ImmersiveExportScreen.rowY(1 + export.rows.indexOf(ImmersiveExportScreen.Setting.RESOLUTION));
        // Clicking near the right end of the resolution control raises it to 64 px per block,
        // doubling the preview to 128x64.
        click(ImmersiveExportScreen.CONTROL_X + ImmersiveExportScreen.CONTROL_W - 7, resolutionRow + 7);
        preview = export.getPreviewImage();
        assertEquals("128x64", preview.getWidth() + "x" + preview.getHeight());
        // The pixel painted at (10, 10) before exporting is red in the painting, so the export
        // uses the edited image.
        assertEquals(RED, preview.getRGB(10, 10), "the edit is in the painting");

        click(ImmersiveExportScreen.CONTROL_X + 10, ImmersiveExportScreen.rowY(0) + 7);
        // Seven backspaces clear the name field before "Sunset" is typed.
        for (int i = 0; i < 7; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("Sunset");
        // Back and Export stand in the bottom right corner, Export last
        click(width() - 40, height() - 16);
        assertInstanceOf(ImageEditorScreen.class, screen(), "back in the editor");
        // The export runs on its own thread; the register request comes after the image's chunks
        for (int i = 0; i < 250 && LazyNetworkManager.SENT.stream().noneMatch(RegisterPaintingRequest.class::isInstance); i++) Thread.sleep(20);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        RegisterPaintingRequest register = null;
        for (Object message : LazyNetworkManager.SENT) {
            // Joining the chunk data in send order rebuilds the encoded image; any other message
            // is taken as the register request.
            if (message instanceof UploadPaintingRequest chunk) bytes.write(chunk.data);
            else register = (RegisterPaintingRequest) message;
        }
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("128x64", sent.getWidth() + "x" + sent.getHeight());
        assertTrue(colours(sent) <= 12);
        assertEquals("Sunset", register.name);
        // The sent painting matches the raised resolution: 2 x 1 blocks at 64 px, which is 128 x
        // 64 pixels.
        assertEquals("2x1 at 64", register.painting.width + "x" + register.painting.height + " at " + register.painting.resolution);
    }

    @Test
    void withoutTheModThereIsNoExportButton() throws Exception {
        forgetWhetherTheModIsLoaded();
        open(canvas(200, 100, WHITE));
        // With the mod absent, the click hits no button and the editor stays open.
        exportButton();
        assertInstanceOf(ImageEditorScreen.class, screen());
    }
}
