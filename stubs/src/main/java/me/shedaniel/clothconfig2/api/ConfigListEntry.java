// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * One entry of a category. It holds its current value (starting from the start* value); a caller
 * changes it as a user would with setValue / setText / toggle. A slider clamps into its bounds; an int
 * field keeps an out-of-range or non-numeric input but reports an error, which blocks saving.
 */
public class ConfigListEntry<T> {
    public enum Kind { TEXT, BOOLEAN, INT_FIELD, INT_SLIDER, STRING, ENUM }

    private final Kind kind;
    private final Component name;
    private final T original;
    private final T defaultValue;
    private final Component[] tooltip;
    private final Requirement requirement;
    private final Consumer<T> saveConsumer;
    private final Integer min;
    private final Integer max;
    private final Class<?> enumClass;
    private T value;
    /** Text typed into an int field that is not a number (null when the value is a number). */
    private String badText;

    ConfigListEntry(FieldBuilder<T> b) {
        kind = b.kind;
        name = b.name;
        defaultValue = b.defaultValue;
        tooltip = b.tooltip;
        requirement = b.requirement;
        saveConsumer = b.saveConsumer;
        min = b.min;
        max = b.max;
        enumClass = b.enumClass;
        value = kind == Kind.INT_SLIDER ? clamp(b.value) : b.value;
        original = value;
    }

    @SuppressWarnings("unchecked")
    private T clamp(T v) {
        int i = (Integer) v;
        if (min != null) i = Math.max(min, i);
        if (max != null) i = Math.min(max, i);
        return (T) Integer.valueOf(i);
    }

    public Kind getKind() {
        return kind;
    }

    public Component getFieldName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    public List<Component> getTooltip() {
        return tooltip == null ? List.of() : List.of(tooltip);
    }

    /** False while the entry's requirement does not hold: the entry is shown greyed out and cannot be edited. */
    public boolean isEnabled() {
        return requirement == null || requirement.check();
    }

    /** Sets the value as the user would; false (and no change) for a text description or a disabled entry. */
    public boolean setValue(T newValue) {
        if (kind == Kind.TEXT || !isEnabled()) return false;
        Objects.requireNonNull(newValue, "value");
        value = kind == Kind.INT_SLIDER ? clamp(newValue) : newValue;
        badText = null;
        return true;
    }

    /** The text shown in the entry's box. */
    public String getText() {
        if (badText != null) return badText;
        if (kind == Kind.TEXT) return "";
        if (kind == Kind.BOOLEAN) return (Boolean) value ? "Yes" : "No";
        return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    /**
     * Types the whole text of an int field, slider or string field; false for other kinds or a
     * disabled entry. A slider refuses text that is not a number; an int field keeps it as an error.
     */
    @SuppressWarnings("unchecked")
    public boolean setText(String text) {
        if (!isEnabled()) return false;
        if (kind == Kind.STRING) return setValue((T) text);
        if (kind != Kind.INT_FIELD && kind != Kind.INT_SLIDER) return false;
        try {
            return setValue((T) Integer.valueOf(text.trim()));
        } catch (NumberFormatException e) {
            if (kind == Kind.INT_SLIDER) return false;
            badText = text;
            return true;
        }
    }

    /** A click on the entry's button: flips a toggle, moves an enum selector to the next constant. */
    @SuppressWarnings("unchecked")
    public boolean toggle() {
        if (kind == Kind.BOOLEAN) return setValue((T) Boolean.valueOf(!(Boolean) value));
        if (kind != Kind.ENUM) return false;
        Object[] values = enumClass.getEnumConstants();
        return setValue((T) values[(((Enum<?>) value).ordinal() + 1) % values.length]);
    }

    public boolean resetToDefault() {
        return defaultValue != null && setValue(defaultValue);
    }

    public boolean isEdited() {
        return badText != null || !Objects.equals(value, original);
    }

    /** The reason the value cannot be saved, if any. */
    public Optional<String> getError() {
        if (badText != null) return Optional.of("Not a valid number: " + badText);
        if (kind == Kind.INT_FIELD) {
            int v = (Integer) value;
            if (min != null && v < min) return Optional.of("Value too small! (min: " + min + ")");
            if (max != null && v > max) return Optional.of("Value too large! (max: " + max + ")");
        }
        return Optional.empty();
    }

    void save() {
        if (kind != Kind.TEXT && saveConsumer != null) saveConsumer.accept(value);
    }
}
