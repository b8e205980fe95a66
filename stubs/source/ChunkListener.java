// Stand-in for the media library's chunk load callback.
package source;

public interface ChunkListener {
    void onChunkLoaded(Chunk chunk);
}
