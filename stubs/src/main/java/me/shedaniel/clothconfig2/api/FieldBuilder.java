// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.ConfigListEntry.Kind;

import net.minecraft.network.chat.Component;

/** Builder of one entry: default value, tooltip, requirement, save consumer and (for ints) bounds. */
public class FieldBuilder<T> {
    final Kind kind;
    final Component name;
    final T value;
    final Class<?> enumClass;
    T defaultValue;
    Component[] tooltip;
    Requirement requirement;
    Consumer<T> saveConsumer;
    Integer min;
    Integer max;

    FieldBuilder(Kind kind, Component name, T value, Class<?> enumClass) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.enumClass = enumClass;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T> setTooltip(Component... tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** The entry is enabled (editable) only while the requirement holds. */
    public FieldBuilder<T> setRequirement(Requirement requirement) {
        this.requirement = requirement;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public FieldBuilder<T> setMin(int min) {
        requireInt();
        this.min = min;
        return this;
    }

    public FieldBuilder<T> setMax(int max) {
        requireInt();
        this.max = max;
        return this;
    }

    private void requireInt() {
        if (kind != Kind.INT_FIELD && kind != Kind.INT_SLIDER) throw new UnsupportedOperationException("not an int entry");
    }

    public ConfigListEntry<T> build() {
        return new ConfigListEntry<>(this);
    }
}
