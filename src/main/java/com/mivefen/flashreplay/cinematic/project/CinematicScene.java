/*
 * Mutable scene holding a random id, name, notes and its ordered list of shots.
 */
package com.mivefen.flashreplay.cinematic.project;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CinematicScene {
    public UUID sceneId = UUID.randomUUID();
    public String name = "Scene";
    public String notes = "";
    public final List<CinematicShot> shots = new ArrayList<>();
}
