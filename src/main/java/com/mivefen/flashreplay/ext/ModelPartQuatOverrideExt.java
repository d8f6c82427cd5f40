/*
 * Stores an optional rotation quaternion on a model part; both the setter and the getter allow
 * null.
 */
package com.mivefen.flashreplay.ext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public interface ModelPartQuatOverrideExt {
    void flashReplay$setQuatOverride(@org.jetbrains.annotations.Nullable Quaternionf quat);
    @Nullable
	Quaternionf flashReplay$getQuatOverride();
}
