/*
 * Declares one int getter for the options' original field of view.
 */
package com.mivefen.flashreplay.ext;

public interface OptionsExt {
    int flashReplay$getOriginalFov();
}
