package com.mivefen.flashreplay.playback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reconciles the server resource packs the recording holds with the packs the viewers were last sent.
 */
public final class ReplayResourcePackSync {
    private ReplayResourcePackSync() {
    }

    public record RemotePack(UUID id, String url, String hash) {
    }

    public enum Kind {
        POP_ALL,
        POP,
        PUSH
    }

    public record Operation(Kind kind, UUID id, RemotePack pack) {
        static Operation popAll() {
            return new Operation(Kind.POP_ALL, null, null);
        }

        static Operation pop(UUID id) {
            return new Operation(Kind.POP, id, null);
        }

        static Operation push(RemotePack pack) {
            return new Operation(Kind.PUSH, pack.id(), pack);
        }
    }

    /**
     * Returns the operations that bring the viewers from {@code old} to {@code current} (to no
     * packs at all while {@code disabled}), and updates {@code old} to what the viewers now have.
     */
    public static List<Operation> reconcile(Map<UUID, RemotePack> current, Map<UUID, RemotePack> old, boolean disabled) {
        List<Operation> operations = new ArrayList<>();
        if (disabled) {
            if (!old.isEmpty()) {
                operations.add(Operation.popAll());
                old.clear();
            }
            return operations;
        }
        if (current.isEmpty()) {
            if (!old.isEmpty()) {
                operations.add(Operation.popAll());
                old.clear();
            }
            return operations;
        }
        for (UUID id : List.copyOf(old.keySet())) {
            RemotePack now = current.get(id);
            if (now == null || !now.equals(old.get(id))) {
                operations.add(Operation.pop(id));
                old.remove(id);
            }
        }
        for (RemotePack pack : current.values()) {
            if (!old.containsKey(pack.id())) {
                operations.add(Operation.push(pack));
                old.put(pack.id(), pack);
            }
        }
        return operations;
    }
}
