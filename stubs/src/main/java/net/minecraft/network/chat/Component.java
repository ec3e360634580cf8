// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** A text tree: contents, a style and siblings. */
public interface Component extends FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** plainCopy: the contents alone */
    default MutableComponent m_6879_() {
        return new MutableComponent(m_214077_());
    }

    /** copy: contents, style and siblings */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    /** toFlatList */
    default List<Component> m_240407_() {
        List<Component> flat = new java.util.ArrayList<>();
        m_7451_((style, text) -> {
            // Empty pieces are kept here, while the game's toFlatList leaves them out.
            MutableComponent part = m_237113_(text);
            part.m_6270_(style);
            flat.add(part);
            return Optional.empty();
        }, Style.f_131099_);
        return flat;
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> own = m_214077_().visit(consumer, style);
        if (own.isPresent()) return own;
        for (Component sibling : m_7360_()) {
            Optional<T> r = sibling.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent translatable(String key) {
        return m_237110_(key);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
