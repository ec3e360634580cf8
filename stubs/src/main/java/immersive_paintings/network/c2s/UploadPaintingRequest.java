// Working replacement of Immersive Paintings' members for this project's stand-in host:
// only what krw.mods.chimage.compat.ImmersivePaintingsCompat reaches by reflection.
package immersive_paintings.network.c2s;

import immersive_paintings.cobalt.network.Message;

/** One chunk of an encoded image: its bytes, its index and the number of chunks. */
public class UploadPaintingRequest implements Message {
    public final byte[] data;
    public final int chunk;
    public final int chunks;

    public UploadPaintingRequest(byte[] data, int chunk, int chunks) {
        this.data = data;
        this.chunk = chunk;
        this.chunks = chunks;
    }
}
