// Stand-in for the Architectury API (the loader bridge; not served here): only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;

import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTED = new Event<>();
    Event<ServerState> SERVER_STOPPED = new Event<>();

    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
