// Working replacement of Brigadier (Mojang's command parser), written for this project's stand-in host.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within [minimum, maximum]. */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // readNumber also takes +, e and E, so text such as 1e3 parses in this stub, while
        // Brigadier's float reader stops before those characters.
        String text = reader.readNumber();
        float value;
        try {
            value = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error(text.isEmpty() ? "Expected float" : "Invalid float '" + text + "'");
        }
        if (Float.isInfinite(value)) {
            reader.setCursor(start);
            throw reader.error("Invalid float '" + text + "'");
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw reader.error("Float must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw reader.error("Float must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
