// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts on screen; each is rendered each frame until it answers HIDE. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> visible = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMinecraft */
    public Minecraft m_94929_() {
        return minecraft;
    }

    /** addToast */
    public void m_94922_(Toast toast) {
        // Shows every toast at once; the game queues those past five.
        visible.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    public List<Toast> toasts() {
        return visible;
    }

    public void render(GuiGraphics guiGraphics) {
        for (int i = visible.size() - 1; i >= 0; i--) {
            if (visible.get(i).m_7172_(guiGraphics, this, System.currentTimeMillis() - shownAt.get(i)) == Toast.Visibility.HIDE) {
                visible.remove(i);
                shownAt.remove(i);
            }
        }
    }
}
