// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * The chat: messages, their wrapped lines (newest first), the scroll position and the sent-message
 * history. render lays the lines out bottom-up as the game does: a background fill and the text of
 * each visible line.
 */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<String> recentChat = new ArrayList<>();
    private final List<GuiMessage> allMessages = new ArrayList<>();
    /** trimmedMessages */
    private final List<GuiMessage.Line> f_93761_ = new ArrayList<>();
    /** chatScrollbarPos */
    private int f_93763_;
    private int tickCount;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** render(GuiGraphics, tickCount, mouseX, mouseY) */
    public void m_280165_(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY) {
        this.tickCount = tickCount;
        if (minecraft.f_91066_.m_232090_().m_231551_() == ChatVisiblity.HIDDEN) return;
        int linesPerPage = m_93816_();
        boolean focused = m_93818_();
        double scale = m_93815_();
        int width = Mth.m_14107_(m_93813_() / 1.0);
        int guiHeight = minecraft.m_91268_().m_85446_();
        double spacing = minecraft.f_91066_.m_232101_().m_231551_();
        int lineHeight = (int) (9.0 * (spacing + 1.0));
        int textOffset = (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
        int bottom = Mth.m_14107_((float) (guiHeight - 40) / scale);
        double opacity = minecraft.f_91066_.m_232098_().m_231551_() * 0.9 + 0.1;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_((float) scale, (float) scale, 1.0F);
        guiGraphics.m_280168_().m_252880_(4.0F, 0.0F, 0.0F);
        for (int r = 0; r + f_93763_ < f_93761_.size() && r < linesPerPage; ++r) {
            GuiMessage.Line line = f_93761_.get(r + f_93763_);
            int age = tickCount - line.f_240350_();
            if (age < 200 || focused) {
                double fade = focused ? 1.0 : Math.pow(Math.max(0.0, Math.min(1.0, (1.0 - age / 200.0) * 10.0)), 2);
                int alpha = (int) (255.0 * fade * opacity);
                if (alpha > 3) {
                    int y = bottom - r * lineHeight;
                    // The background alpha here is a fixed 127 times the fade, while Minecraft
                    // scales it by the text background opacity option.
                    guiGraphics.m_280509_(-4, y - lineHeight, width + 8, y, (int) (127 * fade) << 24);
                    guiGraphics.m_280648_(minecraft.f_91062_, line.f_240339_(), 0, y + textOffset, 0xFFFFFF + (alpha << 24));
                }
            }
        }
        guiGraphics.m_280168_().m_85849_();
    }

    /** addMessage(Component): a system message */
    public void m_93785_(Component message) {
        m_240964_(message, null, GuiMessageTag.system());
    }

    /** addMessage(Component, MessageSignature, GuiMessageTag) */
    public void m_240964_(Component message, MessageSignature signature, GuiMessageTag tag) {
        // The added time is the tick count saved by the last render call, not the game's current
        // GUI tick count as in Minecraft.
        m_93790_(message, signature, tickCount, tag, false);
    }

    /** addMessage(Component, MessageSignature, int addedTime, GuiMessageTag, boolean onlyTrim) */
    private void m_93790_(Component message, MessageSignature signature, int addedTime, GuiMessageTag tag, boolean onlyTrim) {
        int width = Mth.m_14107_(m_93813_() / m_93815_());
        List<FormattedCharSequence> lines = ComponentRenderUtils.m_94005_(message, width, minecraft.f_91062_);
        for (int i = 0; i < lines.size(); i++) {
            if (m_93818_() && f_93763_ > 0) f_93763_++;
            f_93761_.add(0, new GuiMessage.Line(addedTime, lines.get(i), tag, i == lines.size() - 1));
        }
        while (f_93761_.size() > 100) f_93761_.remove(f_93761_.size() - 1);
        if (!onlyTrim) {
            allMessages.add(0, new GuiMessage(addedTime, message, signature, tag));
            while (allMessages.size() > 100) allMessages.remove(allMessages.size() - 1);
        }
    }

    /** rescaleChat: wraps every message again */
    public void m_93769_() {
        f_93761_.clear();
        f_93763_ = 0;
        for (int i = allMessages.size() - 1; i >= 0; i--) {
            GuiMessage m = allMessages.get(i);
            m_93790_(m.content(), m.signature(), m.addedTime(), m.tag(), true);
        }
    }

    /** addRecentChat */
    public void m_93783_(String message) {
        // The history grows without limit here, while Minecraft drops the oldest entry once it
        // holds 100.
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(message)) {
            recentChat.add(message);
        }
    }

    /** getRecentChat */
    public List<String> m_93797_() {
        return recentChat;
    }

    /** isChatFocused */
    public boolean m_93818_() {
        return minecraft.f_91080_ instanceof ChatScreen;
    }

    /** getWidth */
    public int m_93813_() {
        // The width is 320 divided by the chat scale and no chat width option is read; in
        // Minecraft getWidth comes from that option, unscaled, and render divides it by the scale.
        return (int) Math.ceil(320 / m_93815_());
    }

    /** getHeight */
    public int getHeight() {
        // These heights are fixed here; Minecraft derives them from the focused and unfocused chat
        // height options, which give 180 and 90 at their defaults.
        return m_93818_() ? 180 : 90;
    }

    /** getScale */
    public double m_93815_() {
        return minecraft.f_91066_.m_232102_().m_231551_();
    }

    /** getLinesPerPage */
    public int m_93816_() {
        return getHeight() / (int) (9.0 * (minecraft.f_91066_.m_232101_().m_231551_() + 1.0));
    }

    /** resetChatScroll */
    public void m_93820_() {
        f_93763_ = 0;
    }

    /** scrollChat */
    public void m_205360_(int lines) {
        f_93763_ = Math.max(0, Math.min(f_93763_ + lines, f_93761_.size() - m_93816_()));
    }

    /** The wrapped lines, newest first, as plain text. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (GuiMessage.Line l : f_93761_) out.add(FormattedCharSequence.plain(l.f_240339_()));
        return out;
    }

    public List<GuiMessage> messages() {
        return allMessages;
    }

    /** The style at a screen point over a chat line, for clicks on links. */
    public net.minecraft.network.chat.Style getClickedComponentStyleAt(double mouseX, double mouseY) {
        if (!m_93818_()) return null;
        double scale = m_93815_();
        double lx = (mouseX - 2.0) / scale - 2.0;
        double ly = (minecraft.m_91268_().m_85446_() - mouseY - 40.0) / scale;
        int lineHeight = (int) (9.0 * (minecraft.f_91066_.m_232101_().m_231551_() + 1.0));
        int index = (int) (ly / lineHeight) + f_93763_;
        if (lx < 0 || ly < 0 || index < 0 || index >= f_93761_.size()) return null;
        net.minecraft.network.chat.Style[] found = {null};
        int[] x = {0};
        f_93761_.get(index).f_240339_().m_13731_((i, style, cp) -> {
            x[0] += minecraft.f_91062_.charWidth(cp, style);
            if (x[0] > lx) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
