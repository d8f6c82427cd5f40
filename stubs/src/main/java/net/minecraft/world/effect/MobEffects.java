// Stand-in for Minecraft's MobEffects (host; not rebuilt): only the effects FlashReplay asks about.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> WITHER = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect());

    private MobEffects() {
    }
}
