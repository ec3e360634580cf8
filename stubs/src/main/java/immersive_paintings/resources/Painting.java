// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.resources;

/** A painting to register: its pixels, its size in blocks, pixels per block and its flags. */
public class Painting {
    public final ByteImage texture;
    public final int width;
    public final int height;
    public final int resolution;
    public boolean hidden;
    public boolean pixelArt;
    public boolean graffiti;

    public Painting(ByteImage texture, int width, int height, int resolution, boolean hidden, boolean pixelArt, boolean graffiti) {
        this.texture = texture;
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.hidden = hidden;
        this.pixelArt = pixelArt;
        this.graffiti = graffiti;
    }
}
