/*
 * Declares an empty class with no annotations, fields or methods.
 */
package com.mivefen.flashreplay.mixin.visuals;

public class MixinHumanoidArmorModelRichRig {
}
