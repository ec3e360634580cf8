// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** The text this contents stands for. */
    String text();

    /** Feeds this contents' text to the consumer in the given style. */
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }
}
