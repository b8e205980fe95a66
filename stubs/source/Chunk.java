// Stand-in for the media library's loaded media chunk.
package source;

public class Chunk {
}
