// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Collects the title, parent screen, saving runnable and categories, and builds the config screen. */
public class ConfigBuilder {
    private Screen parent;
    private Component title = Component.m_237113_("Config");
    private Runnable savingRunnable;
    private final List<ConfigCategory> categories = new ArrayList<>();
    private final ConfigEntryBuilder entryBuilder = new ConfigEntryBuilder();

    private ConfigBuilder() {
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(Screen parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    /** The category whose name has the same text, created (at the end) if there is none yet. */
    public ConfigCategory getOrCreateCategory(Component name) {
        for (ConfigCategory c : categories) {
            if (c.getName().getString().equals(name.getString())) return c;
        }
        ConfigCategory c = new ConfigCategory(name);
        categories.add(c);
        return c;
    }

    public ConfigEntryBuilder entryBuilder() {
        return entryBuilder;
    }

    public ConfigScreen build() {
        return new ConfigScreen(title, parent, List.copyOf(categories), savingRunnable);
    }
}
