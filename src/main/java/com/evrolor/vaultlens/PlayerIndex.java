package com.evrolor.vaultlens;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of players by UUID. The indexer seeds it from saves on a worker thread while joins keep it
 * current on the server thread, so it is a concurrent map.
 */
public final class PlayerIndex {
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private volatile boolean ready;

    public static Optional<UUID> parseUuid(String text) {
        try {
            return Optional.of(UUID.fromString(text));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * A save's name never replaces a name already known, which is newer or as new.
     */
    public void seed(UUID id, String name) {
        if (name != null) names.putIfAbsent(id, name);
    }

    public void remember(UUID id, String name) {
        if (name != null) names.put(id, name);
    }

    public void ready(boolean ready) {
        this.ready = ready;
    }

    public boolean ready() {
        return ready;
    }

    public String name(UUID id) {
        return names.get(id);
    }

    public Optional<UUID> find(String name) {
        return names.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(name))
                .map(Map.Entry::getKey).findFirst();
    }

    public List<String> names() {
        return List.copyOf(names.values());
    }
}
