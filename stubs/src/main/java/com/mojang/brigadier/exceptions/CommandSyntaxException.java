// Working replacement of Brigadier (Mojang's command parser), written for this project's stand-in host.
package com.mojang.brigadier.exceptions;

/** A command line that cannot be parsed or run: unknown command, bad value, out of bounds, trailing input. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position. */
    public String getRawMessage() { return rawMessage; }
    /** The whole line that was being parsed, or null. */
    public String getInput() { return input; }
    /** Where in the line the problem was found, or -1. */
    public int getCursor() { return cursor; }

    /** The message followed by the position and the text just before it, e.g. "... at position 8: chimage x<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        // Shows the cursor clamped to the line length; Brigadier prints it unclamped.
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return rawMessage + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
