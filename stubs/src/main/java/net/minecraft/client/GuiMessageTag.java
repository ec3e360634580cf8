// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

public record GuiMessageTag(int indicatorColor, String logTag) {
    public static GuiMessageTag system() {
        return new GuiMessageTag(0x999999, "System");
    }
}
