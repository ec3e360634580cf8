// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** One option: its caption key, its value and what runs when it changes. */
public class OptionInstance<T> {
    private final String captionKey;
    private T value;
    private final Consumer<T> onChange;

    public OptionInstance(String captionKey, T initial, Consumer<T> onChange) {
        this.captionKey = captionKey;
        this.value = initial;
        this.onChange = onChange;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    /** set */
    public void m_231514_(T newValue) {
        // No range check here; Minecraft rejects values outside the option's set.
        if (!newValue.equals(value)) {
            value = newValue;
            onChange.accept(newValue);
        }
    }

    public String captionKey() {
        return captionKey;
    }

    /** The slider's label as the game builds it: a generic value label whose first argument is the caption. */
    public Component label() {
        return Component.m_237110_("options.generic_value", Component.m_237110_(captionKey), String.valueOf(value));
    }
}
