// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

/** Decides whether an entry is enabled (editable); checked each time it is asked. */
@FunctionalInterface
public interface Requirement {
    boolean check();
}
