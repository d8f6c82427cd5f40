package com.mivefen.flashreplay.mixin.compat.render;

/**
 * Empty placeholder class.
 */
public class MixinRenderTypeNullTextureGuard {
}
