/*
 * Hooks the end of every AbstractWidget render to warn about the chat scale and line-spacing
 * options. When widget.m_274382_() holds, the widget's message is matched by translation key,
 * using a slider caption's key when present. Only while Minecraft's current screen is a
 * ChatOptionsScreen is the §c warning passed to guiGraphics.m_280557_ at the mouse position.
 */
package krw.mods.chimage.mixin;

import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatOptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractWidget.class)
public class MixinAbstractWidget {

    /**
     * Injecting at RETURN runs this after the widget's own render body has finished.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void chimage$renderWarningTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // The mixin class is not an AbstractWidget at compile time, so the cast goes through
        // Object.
        AbstractWidget widget = (AbstractWidget)(Object)this;
        
        if (widget.m_274382_()) {
            Component msg = widget.m_6035_();
            if (msg != null) {
                boolean isTarget = false;
                // Messages whose contents are not translatable, such as literal text, never match.
                if (msg.m_214077_() instanceof TranslatableContents translatable) {
                    String key = translatable.m_237508_();
                    // A slider's message is a value label whose first argument is the option's
                    // caption; its key is the one compared.
                    if (translatable.m_237523_().length > 0 && translatable.m_237523_()[0] instanceof Component caption
                            && caption.m_214077_() instanceof TranslatableContents captionKey) {
                        key = captionKey.m_237508_();
                    }
                    // For example, a slider value label whose first argument is a component keyed
                    // "options.chat.scale" matches here through its caption.
                    if ("options.chat.scale".equals(key) || "options.chat.line_spacing".equals(key)) {
                        isTarget = true;
                    }
                }
                
                if (isTarget) {
                    Minecraft mc = Minecraft.m_91087_();
                    // Limits the warning to the chat options screen, so matching widgets on any
                    // other screen show nothing.
                    if (mc.f_91080_ != null && mc.f_91080_ instanceof ChatOptionsScreen) {
                        guiGraphics.m_280557_(mc.f_91062_, TextHelper.literal("§cWarning: Changing this may break Chimage rendering!"), mouseX, mouseY);
                    }
                }
            }
        }
    }
}
