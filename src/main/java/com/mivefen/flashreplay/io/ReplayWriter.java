package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.action.Action;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Builds one replay chunk in memory:
 * <pre>
 *   int    magic ({@link ReplayChunkMagic#CURRENT})
 *   varint stream format version
 *   varint action count, then each action name as [varint byte length][UTF-8]
 *   int    snapshot size, then the snapshot frames
 *   frames [varint action id][int body size][body] until the end
 * </pre>
 * The action table is fixed when the writer is made. The chunk starts inside its snapshot:
 * frames written before {@link #finishSnapshot()} belong to it.
 *
 * <p>Not thread-safe: the saver's worker thread is its only user.
 */
public final class ReplayWriter {
    /** Largest body a single frame may carry (64 MiB), as for the readers. */
    static final int MAX_BODY_BYTES = 64 * 1024 * 1024;

    private final ByteBuf buffer = Unpooled.buffer(1 << 16);
    private final RegistryFriendlyByteBuf friendlyByteBuf;
    private final List<Action> actions;
    private final Object2IntOpenHashMap<Identifier> actionIds = new Object2IntOpenHashMap<>();
    private final int snapshotSizeIndex;
    private int snapshotSize = -1;
    /** Start of the frame in progress, or -1. */
    private int frameStart = -1;
    private int bodyStart;
    private Action currentAction;

    public ReplayWriter(List<Action> actions, RegistryAccess registryAccess) {
        this.actions = List.copyOf(actions);
        this.actionIds.defaultReturnValue(-1);
        this.friendlyByteBuf = ReplayByteBufs.create(buffer, registryAccess);
        List<String> names = new ArrayList<>(this.actions.size());
        for (int i = 0; i < this.actions.size(); i++) {
            Identifier name = this.actions.get(i).name();
            actionIds.put(name, i);
            names.add(name.toString());
        }
        ReplayReader.writeHeader(buffer, names);
        this.snapshotSizeIndex = buffer.writerIndex();
        friendlyByteBuf.writeInt(0);
    }

    /** The chunk buffer itself; an action's body is written here between start and finish. */
    public RegistryFriendlyByteBuf friendlyByteBuf() {
        return friendlyByteBuf;
    }

    public List<Action> actions() {
        return actions;
    }

    public boolean hasAction(Action action) {
        return actionIds.getInt(action.name()) >= 0;
    }

    /**
     * Opens a frame for the action. An action missing from this chunk's table throws and writes
     * nothing; an unfinished earlier frame is dropped first.
     */
    public void startAction(Action action) {
        int id = actionIds.getInt(action.name());
        if (id < 0) {
            throw new IllegalStateException("Replay action " + action.name() + " is not in this chunk's action table");
        }
        abortAction();
        frameStart = buffer.writerIndex();
        friendlyByteBuf.writeVarInt(id);
        friendlyByteBuf.writeInt(0);
        bodyStart = buffer.writerIndex();
        currentAction = action;
    }

    /**
     * Closes the frame by writing its body size. Finishing without a matching open frame does
     * nothing; an oversized body is dropped and throws.
     */
    public void finishAction(Action action) {
        if (frameStart < 0 || currentAction != action) {
            return;
        }
        int size = buffer.writerIndex() - bodyStart;
        if (size > MAX_BODY_BYTES) {
            abortAction();
            throw new IllegalStateException("Replay action " + action.name() + " wrote " + size + " bytes, max " + MAX_BODY_BYTES);
        }
        buffer.setInt(bodyStart - Integer.BYTES, size);
        frameStart = -1;
        currentAction = null;
    }

    /** Drops the frame in progress, header included. Does nothing without one. */
    public void abortAction() {
        if (frameStart >= 0) {
            buffer.writerIndex(frameStart);
            frameStart = -1;
            currentAction = null;
        }
    }

    /** Writes one whole frame from already encoded body bytes. */
    public void writeAction(Action action, byte[] body) {
        startAction(action);
        friendlyByteBuf.writeBytes(body);
        finishAction(action);
    }

    /** Ends the snapshot region; the frames written so far are the snapshot. Idempotent. */
    public void finishSnapshot() {
        if (snapshotSize >= 0) {
            return;
        }
        abortAction();
        snapshotSize = buffer.writerIndex() - snapshotSizeIndex - Integer.BYTES;
        buffer.setInt(snapshotSizeIndex, snapshotSize);
    }

    public boolean inSnapshot() {
        return snapshotSize < 0;
    }

    /** Bytes written so far, header included. */
    public int size() {
        return buffer.writerIndex();
    }

    /** The finished chunk. Closes the snapshot if still open and drops an unfinished frame. */
    public byte[] toByteArray() {
        finishSnapshot();
        abortAction();
        byte[] bytes = new byte[buffer.writerIndex()];
        buffer.getBytes(0, bytes);
        return bytes;
    }

    public void release() {
        buffer.release();
    }
}
