package com.mivefen.flashreplay.actor.playback;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Shared possession state.
 */
public final class PossessionController
{
    public static final PossessionController INSTANCE = new PossessionController();

    private volatile boolean active;
    private volatile @Nullable UUID possessedActorId;
    private volatile @Nullable DesiredMotion pending;
    private volatile @Nullable ExitRequest exitRequest;

    public record DesiredMotion(
        float forward,
        float strafe,
        boolean jump,
        boolean sneak,
        boolean sprint,
        float yaw,
        float pitch,
        float headYaw,
        boolean attackHeld,
        boolean useHeld)
    {
    }

    /**
     * A request to exit possession of an actor, with an optional message.
     */
    public record ExitRequest(UUID actorId, @Nullable String message)
    {
        public @Nullable String message()
        {
            return message;
        }
    }

    private PossessionController()
    {
    }

    public void enter(UUID actorId)
    {
        possessedActorId = actorId;
        pending = null;
        exitRequest = null;
        // A null id leaves possession inactive. Pending motion and any exit request from an
        // earlier possession are cleared either way.
        active = actorId != null;
    }

    public void exit()
    {
        active = false;
        possessedActorId = null;
        pending = null;
        exitRequest = null;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isPossessed(@Nullable UUID actorId)
    {
        // False while inactive or for a null id.
        return active && actorId != null && actorId.equals(possessedActorId);
    }

    public @Nullable UUID getPossessedActorId()
    {
        return possessedActorId;
    }

    public void setDesired(@Nullable DesiredMotion desired)
    {
        // Only the latest motion is kept; reading it with getDesired does not clear it.
        this.pending = desired;
    }

    public @Nullable DesiredMotion getDesired()
    {
        return pending;
    }

    /**
     * Queues an exit request only if that actor is still the possessed one, so a stale
     * request cannot end a different possession.
     */
    public void requestExit(UUID actorId, @Nullable String message)
    {
        if (isPossessed(actorId))
        {
            exitRequest = new ExitRequest(actorId, message);
        }
    }

    /** Takes the current exit request if it still belongs to the possessed actor. */
    public @Nullable ExitRequest consumeExitRequest()
    {
        ExitRequest request = exitRequest;
        if (request == null)
        {
            return null;
        }
        // A request whose actor is no longer possessed is discarded rather than returned.
        if (!isPossessed(request.actorId()))
        {
            exitRequest = null;
            return null;
        }
        exitRequest = null;
        return request;
    }

    public void reset()
    {
        // Same effect as exit.
        exit();
    }
}
