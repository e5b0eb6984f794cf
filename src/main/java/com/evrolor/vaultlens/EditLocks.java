/*
 * Hands out at most one edit lease per player and keeps an offline edit from overlapping that
 * player's login. A login registers a liveness check through admitLogin and is refused while an
 * offline lease exists. acquire first prunes dead checks, then refuses any player who already
 * holds a lease, and refuses an offline lease while a check still reports connected.
 */
package com.evrolor.vaultlens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class EditLocks {
    public record Lease(UUID token, boolean offline) {}
    private final Map<UUID, Lease> editors = new HashMap<>();
    private final Map<UUID, List<BooleanSupplier>> connections = new HashMap<>();

    public synchronized boolean admitLogin(UUID player, BooleanSupplier connected) {
        Lease lease = editors.get(player);
        if (lease != null && lease.offline()) return false;
        connections.computeIfAbsent(player, id -> new ArrayList<>()).add(connected);
        return true;
    }

    public synchronized Lease acquire(UUID player, boolean offline) {
        prune();
        boolean reserved = editors.containsKey(player)
            || offline && connections.containsKey(player);
        if (reserved) return null;
        Lease lease = new Lease(UUID.randomUUID(), offline);
        editors.put(player, lease);
        return lease;
    }

    public synchronized boolean owns(UUID player, Lease lease) {
        return lease != null && lease.equals(editors.get(player));
    }

    public synchronized void release(UUID player, Lease lease) {
        // Removes the entry only if it still equals this lease, so a holder of a stale lease
        // cannot free a newer one.
        editors.remove(player, lease);
    }

    public synchronized void prune() {
        connections.values().forEach(active -> active.removeIf(
            entry -> !entry.getAsBoolean()));
        connections.values().removeIf(List::isEmpty);
    }
}
