/*
 * Defines the two viewable targets, each with its menu title, view permission, menu size and the
 * raw slots of its three buttons.
 */
package com.evrolor.vaultlens;

import java.util.Locale;

public enum ViewKind {
    /**
     * The inventory menu has 54 slots with buttons at 45, 50 and 53; the ender menu has 36, its 27
     * chest slots followed by buttons at 27, 32 and 35.
     */
    INVENTORY("Inventory", "vaultlens.inventory", 54, 45, 50, 53),
    ENDER("Ender chest", "vaultlens.enderchest", 36, 27, 32, 35);

    public final String title;
    public final String permission;
    public final int size;
    public final int switchSlot;
    public final int refreshSlot;
    public final int closeSlot;

    ViewKind(String title, String permission, int size, int switchSlot, int refreshSlot, int closeSlot) {
        this.title = title;
        this.permission = permission;
        this.size = size;
        this.switchSlot = switchSlot;
        this.refreshSlot = refreshSlot;
        this.closeSlot = closeSlot;
    }

    public ViewKind other() {
        return this == INVENTORY ? ENDER : INVENTORY;
    }

    public String editPermission() {
        return this == INVENTORY ? "vaultlens.edit.inventory" : "vaultlens.edit.enderchest";
    }

    /**
     * Matches case-insensitively under the root locale and returns null for unknown text, so
     * callers must check.
     */
    public static ViewKind parse(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "inv", "inventory" -> INVENTORY;
            case "ender", "enderchest", "ec" -> ENDER;
            default -> null;
        };
    }
}
