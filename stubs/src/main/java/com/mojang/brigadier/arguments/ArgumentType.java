// Working replacement of Brigadier (Mojang's command parser), written for this project's stand-in host.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument value at the reader's cursor, leaving the cursor just after it. */
public interface ArgumentType<T> {
    /**
     * Brigadier's listSuggestions and getExamples defaults are absent here.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
