// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.network.c2s;

import immersive_paintings.cobalt.network.Message;
import immersive_paintings.resources.Painting;

/** Registers the uploaded image under a name, with the painting's size and flags. */
public class RegisterPaintingRequest implements Message {
    public final String name;
    public final Painting painting;

    public RegisterPaintingRequest(String name, Painting painting) {
        this.name = name;
        this.painting = painting;
    }
}
