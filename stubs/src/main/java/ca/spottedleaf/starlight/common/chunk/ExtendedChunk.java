// Stand-in for Starlight's ExtendedChunk (other mod's API): a chunk that carries Starlight's light arrays.
package ca.spottedleaf.starlight.common.chunk;

import ca.spottedleaf.starlight.common.light.SWMRNibbleArray;

public interface ExtendedChunk {
    void setBlockNibbles(SWMRNibbleArray[] nibbles);

    void setSkyNibbles(SWMRNibbleArray[] nibbles);
}
