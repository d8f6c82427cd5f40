// Stand-in for authlib's Property: one signed or unsigned profile property (e.g. "textures").
package com.mojang.authlib.properties;

import org.jetbrains.annotations.Nullable;

public record Property(String name, String value, @Nullable String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }

    public boolean hasSignature() {
        return signature != null;
    }
}
