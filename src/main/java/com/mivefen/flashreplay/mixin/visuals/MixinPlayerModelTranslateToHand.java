package com.mivefen.flashreplay.mixin.visuals;

/**
 * Listed in the gate's rich-rig pipeline set, so it is skipped along with that set.
 */
public class MixinPlayerModelTranslateToHand {
}
