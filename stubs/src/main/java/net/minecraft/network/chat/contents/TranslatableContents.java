// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** Translation keys resolve through the host's language table (en_us.json of the loaded assets). */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    /** visit: the translation's own text and each argument with its own style, as the game splits it. */
    @Override
    public <T> java.util.Optional<T> visit(net.minecraft.network.chat.FormattedText.StyledContentConsumer<T> consumer,
            net.minecraft.network.chat.Style style) {
        String pattern = net.minecraft.locale.Language.get(key);
        int from = 0;
        // Only a plain %s is matched here; the game also handles indexed %1$s and %% escapes,
        // which stay as text in this stub.
        for (int next = 0, i = pattern.indexOf("%s"); i >= 0 && next < args.length; i = pattern.indexOf("%s", from)) {
            java.util.Optional<T> r = consumer.accept(style, pattern.substring(from, i));
            if (r.isEmpty()) {
                Object a = args[next++];
                r = a instanceof Component comp ? comp.m_7451_(consumer, style) : consumer.accept(style, String.valueOf(a));
            }
            if (r.isPresent()) return r;
            from = i + 2;
        }
        return consumer.accept(style, pattern.substring(from));
    }

    public String text() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.f_131099_);
        return sb.toString();
    }
}
