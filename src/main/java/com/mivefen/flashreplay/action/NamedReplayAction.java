package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.resources.Identifier;

/// Base for actions whose identifier is built from a fixed path.
public abstract class NamedReplayAction implements Action {
    private final Identifier name;

    /**
     * Built once here; name() is final, so subclasses always report this identifier.
     */
    protected NamedReplayAction(final String path) {
        this.name = FlashReplayResourceLocations.createPublicResourceLocation(path);
    }

    /// Getter for the action name.
    @Override
    public final Identifier name() {
        return this.name;
    }
}
