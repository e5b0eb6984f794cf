package com.evrolor.vaultlens;

import java.util.UUID;

/**
 * The player a view shows. The label falls back to the UUID when no name is known yet.
 */
public record PlayerTarget(UUID id, String label) {
    public PlayerTarget {
        if (label == null) label = id.toString();
    }
}
