// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/** A tab of the config screen: its name and its entries in the order they were added. */
public class ConfigCategory {
    private final Component name;
    private final List<ConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component name) {
        this.name = name;
    }

    public ConfigCategory addEntry(ConfigListEntry<?> entry) {
        entries.add(Objects.requireNonNull(entry));
        return this;
    }

    public Component getName() {
        return name;
    }

    public List<ConfigListEntry<?>> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
