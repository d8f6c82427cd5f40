package com.mivefen.flashreplay.mixin.compat.iris;

/**
 * Placeholder without any mixin behaviour. The sky/phase suppression lives in
 * {@link MixinIrisRenderingPipeline} and {@link MixinIrisShaderProperties}.
 */
public class MixinIrisHorizonRenderer {}
