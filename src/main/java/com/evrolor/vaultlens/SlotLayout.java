package com.evrolor.vaultlens;

public final class SlotLayout {
    /**
     * Player indices of the equipment drawn at GUI slots 36-42, in MenuRenderer.EQUIPMENT's order.
     */
    private static final int[] EQUIPMENT = {39, 38, 37, 36, 40, 41, 42};

    private SlotLayout() {}

    public static int inventoryToGui(int slot) {
        if (slot >= 9 && slot < 36) return slot - 9;
        if (slot >= 0 && slot < 9) return slot + 27;
        for (int i = 0; i < EQUIPMENT.length; i++) if (EQUIPMENT[i] == slot) return 36 + i;
        return -1;
    }

    /**
     * Returns -1 for the label and button slots, which hold no item of the target.
     */
    public static int guiToInventory(int gui) {
        if (gui >= 0 && gui < 27) return gui + 9;
        if (gui >= 27 && gui < 36) return gui - 27;
        return gui >= 36 && gui < 43 ? EQUIPMENT[gui - 36] : -1;
    }
}
