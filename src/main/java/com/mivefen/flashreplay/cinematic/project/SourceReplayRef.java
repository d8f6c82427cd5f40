package com.mivefen.flashreplay.cinematic.project;

import java.util.UUID;

/**
 * A replay file a project draws its shots from. The fingerprint and version fields are copied from
 * the replay's metadata when the source is added, so a later open can tell whether the file on
 * disk is still the same recording.
 */
public class SourceReplayRef {
    public UUID sourceId = UUID.randomUUID();
    public UUID replayUuid = null;
    public String lastKnownPath = null;
    public String displayName = null;
    public String contentFingerprint = null;
    public int totalTicks = 0;
    public int dataVersion = 0;
    public int protocolVersion = 0;
}
