// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /** PAINTING */
    public static final Item f_42487_ = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "painting"));

    private Items() {
    }
}
