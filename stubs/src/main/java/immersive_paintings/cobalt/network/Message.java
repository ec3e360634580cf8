// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.cobalt.network;

/** A packet the client sends to the server. */
public interface Message {
}
