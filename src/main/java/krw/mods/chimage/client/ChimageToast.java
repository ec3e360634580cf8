package krw.mods.chimage.client;

import krw.mods.chimage.util.ResourceHelper;
import krw.mods.chimage.util.TextHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// This is our custom toast! It's a class that knows how to draw a little popup box on the screen.
public class ChimageToast implements Toast {
    private final Component title; // The title of our toast
    private final Component message; // The description text
    private final ItemStack icon; // A small picture/icon for the toast

    public ChimageToast(String title, String message, ItemStack icon) {
        this.title = TextHelper.literal(title);
        this.message = TextHelper.literal(message);
        this.icon = icon;
    }

    /**
     * A super easy, static helper method so we can pop up a toast from anywhere in our code just by writing:
     * ChimageToast.add("Title", "Message");
     */
    public static void add(String title, String message) {
        // Forces this to run on the main game thread
        Minecraft.m_91087_().execute(() -> {
                    // A new toast is built each call, always with the same item icon.
                    Minecraft.m_91087_().m_91300_().m_94922_(new ChimageToast(title, message, new ItemStack(Items.f_42487_)));
                }
        );
    }

    /**
     * With a 200-pixel title the width is 30 + 200 + 10 = 240; the 30 leaves room for the icon.
     */
    @Override
    public int m_7828_() {
        // Calculates how wide the box needs to be. It makes the box big enough to
        // fit whichever line of text is longer (the title or the message), but at least 160 wide.
        return Math.max(160,   30 + Math.max(Minecraft.m_91087_().f_91062_.m_92852_(title), Minecraft.m_91087_().f_91062_.m_92852_(message)) + 10);
    }

    private static final ResourceLocation TEXTURE = ResourceHelper.create("minecraft", "textures/gui/toasts.png");

    // This is the main drawing function. Minecraft calls this over and over again to draw the toast.
    @Override
    public Visibility m_7172_(GuiGraphics guiGraphics, ToastComponent toastComponent, long visibleTime) {
        // 1. Figure out how big to make our toast and how tall it is
        int w = this.m_7828_();
        // Height comes from the Toast interface default.
        int h = this.m_94899_();

        // 2. Draw the background of the toast box using Minecraft's built-in textures.
        // It draws the left edge, stretches the middle piece to fit the text width (w),
        // and then draws the right edge!
        guiGraphics.m_280218_(TEXTURE, 0, 0, 0, 0, 8, h);
        // Only the middle 144 pixels of the 160-wide texture are stretched, so the 8-pixel edges
        // keep their shape at any width.
        guiGraphics.m_280411_(TEXTURE, 8, 0, w - 16, h, 8f, 0, 144, h, 256, 256);
        // The right edge is taken from u = 152, the last 8 columns of the toast texture.
        guiGraphics.m_280218_(TEXTURE, w - 8, 0, 152, 0, 8, h);

        // 3. Draw the title text in yellow at specific X and Y coordinates.
        // Pushing it to the right (X=30) makes room for our icon!
        guiGraphics.m_280614_(toastComponent.m_94929_().f_91062_, this.title, 30, 7, -256, false);
        // Draw the message text in white underneath the title
        guiGraphics.m_280614_(toastComponent.m_94929_().f_91062_, this.message, 30, 18, -1, false);

        // 4. Draw the little item icon on the left side
        guiGraphics.m_280203_(this.icon, 8, 8);

        // 5. Tell Minecraft to hide the toast after 5000 milliseconds (5 seconds).
        return visibleTime >= 5000 ? Visibility.HIDE : Toast.Visibility.SHOW;
    }
}
