// Stand-in for the Architectury API (the loader bridge; not served here): only what the mod calls.
package dev.architectury.platform;

public interface Mod {
    String getModId();

    String getVersion();

    String getName();
}
