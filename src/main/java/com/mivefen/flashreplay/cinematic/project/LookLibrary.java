package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.visuals.Look;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The project's saved looks. A non-null defaultLookId must name one of them.
 */
public class LookLibrary {
    public final List<Look> looks = new ArrayList<>();
    public UUID defaultLookId = null;
}
