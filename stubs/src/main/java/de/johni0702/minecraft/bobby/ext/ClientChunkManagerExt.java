// Stand-in for Bobby's ClientChunkManagerExt (other mod's API): the client chunk cache's link to Bobby's manager.
package de.johni0702.minecraft.bobby.ext;

import de.johni0702.minecraft.bobby.FakeChunkManager;

public interface ClientChunkManagerExt {
    FakeChunkManager bobby_getFakeChunkManager();
}
