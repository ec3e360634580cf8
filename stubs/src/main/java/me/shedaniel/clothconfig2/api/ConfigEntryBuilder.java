// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.api.ConfigListEntry.Kind;

import net.minecraft.network.chat.Component;

/** Starts a builder for each kind of entry, holding the entry's starting value. */
public class ConfigEntryBuilder {
    ConfigEntryBuilder() {
    }

    public FieldBuilder<Void> startTextDescription(Component text) {
        return new FieldBuilder<>(Kind.TEXT, text, null, null);
    }

    public FieldBuilder<Boolean> startBooleanToggle(Component name, boolean value) {
        return new FieldBuilder<>(Kind.BOOLEAN, name, value, null);
    }

    public FieldBuilder<Integer> startIntField(Component name, int value) {
        return new FieldBuilder<>(Kind.INT_FIELD, name, value, null);
    }

    public FieldBuilder<Integer> startIntSlider(Component name, int value, int min, int max) {
        return new FieldBuilder<>(Kind.INT_SLIDER, name, value, null).setMin(min).setMax(max);
    }

    public FieldBuilder<String> startStrField(Component name, String value) {
        return new FieldBuilder<>(Kind.STRING, name, value, null);
    }

    public <E extends Enum<?>> FieldBuilder<E> startEnumSelector(Component name, Class<E> enumClass, E value) {
        return new FieldBuilder<>(Kind.ENUM, name, value, enumClass);
    }
}
