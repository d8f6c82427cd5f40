// Stand-in for FML's FMLLoader (host; not rebuilt): the side and environment the launcher started the game in.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile FMLLoader current = new FMLLoader(Dist.CLIENT, true);

    private final Dist dist;
    private final boolean production;

    private FMLLoader(Dist dist, boolean production) {
        this.dist = dist;
        this.production = production;
    }

    /** Sets the running side and whether this is a production (not a development) environment. */
    public static FMLLoader setCurrent(Dist dist, boolean production) {
        current = new FMLLoader(dist, production);
        return current;
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    public Dist getDist() {
        return dist;
    }

    public boolean isProduction() {
        return production;
    }
}
