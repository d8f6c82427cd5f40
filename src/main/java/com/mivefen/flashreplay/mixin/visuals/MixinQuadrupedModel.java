package com.mivefen.flashreplay.mixin.visuals;

/**
 * Carries no condition annotations, so shouldApplyClassNode lets it through.
 */
public class MixinQuadrupedModel {
}
