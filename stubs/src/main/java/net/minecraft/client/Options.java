// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * In this stub every option starts at a fixed default, and nothing is loaded from or saved to an
 * options file, unlike Minecraft's Options.
 */
public class Options {
    /** keyHotbarSlots */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /** hideGui */
    public boolean f_92062_;
    /** keySwapOffhand */
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "key.categories.inventory");

    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>("options.chat.visibility", ChatVisiblity.FULL, v -> { });
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>("options.chat.opacity", 1.0, v -> { });
    private final OptionInstance<Double> chatScale = new OptionInstance<>("options.chat.scale", 1.0, v -> rescale());
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>("options.chat.line_spacing", 0.0, v -> rescale());
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>("options.mainHand", HumanoidArm.RIGHT, v -> { });

    public Options() {
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
        }
    }

    private static void rescale() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) mc.f_91065_.m_93076_().m_93769_();
    }

    /** chatVisibility */
    public OptionInstance<ChatVisiblity> m_232090_() {
        return chatVisibility;
    }

    /** chatOpacity */
    public OptionInstance<Double> m_232098_() {
        return chatOpacity;
    }

    /** chatLineSpacing */
    public OptionInstance<Double> m_232101_() {
        return chatLineSpacing;
    }

    /** chatScale */
    public OptionInstance<Double> m_232102_() {
        return chatScale;
    }

    /** mainHand */
    public OptionInstance<HumanoidArm> m_232107_() {
        return mainHand;
    }
}
