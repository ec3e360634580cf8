/*
 * Hooks every Screen but acts in only two cases: files dropped onto the chat screen, and clicked
 * text whose RUN_COMMAND value starts with "/dummy ". Both hand an image file to
 * ImageUploader.attachImageFromFile, and only png, jpg, jpeg or gif names, in any case, count as
 * images.
 */
package krw.mods.chimage.mixin;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import krw.mods.chimage.client.ImageUploader;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public class MixinScreen {

    @Inject(method = "onFilesDrop", at = @At("HEAD"), cancellable = true)
    private void onFilesDropHook(List<Path> paths, CallbackInfo ci) {
        // Other screens keep vanilla drop handling.
        if ((Object) this instanceof ChatScreen) {
            if (paths != null && !paths.isEmpty()) {
                // Only the first dropped path is examined; a non-image name leaves the drop
                // uncancelled for vanilla.
                Path firstPath = paths.get(0);
                File file = firstPath.toFile();
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".gif")) {
                    // Warns and returns without cancelling, so vanilla drop handling still runs.
                    if (ImageUploader.isVanillaServer()) {
                        Minecraft.m_91087_().f_91074_.m_5661_(
                                TextHelper
                                        .literal("§c[Chimage] Image sending is disabled on pure vanilla servers."),
                                false);
                        return;
                    }
                    ImageUploader.attachImageFromFile(file);
                    ci.cancel();
                }
            }
        }
    }

    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void onHandleComponentClicked(Style style, CallbackInfoReturnable<Boolean> cir) {
        if (style != null && style.m_131182_() != null) {
            net.minecraft.network.chat.ClickEvent event = style.m_131182_();
            if (event.m_130622_() == net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND) {
                if (event.m_130623_() != null && event.m_130623_().startsWith("/dummy ")) {
                    // "/dummy " is 7 characters, so the rest is the file path: "/dummy
                    // shots/a.png" gives "shots/a.png".
                    String path = event.m_130623_().substring(7);
                    File f = new File(path);
                    if (f.isFile() && isImageFileName(f.getName())) {
                        ImageUploader.attachImageFromFile(f);
                    }
                    // Set for every "/dummy " click, even a missing or non-image file, so the
                    // command is never run; setting a value on this cancellable callback ends the
                    // method here.
                    cir.setReturnValue(true);
                }
            }
        }
    }

    /**
     * Lowercasing makes the test case-insensitive: "A.PNG" passes, "a.webp" does not.
     */
    private static boolean isImageFileName(String fileName) {
        String name = fileName.toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".gif");
    }
}
