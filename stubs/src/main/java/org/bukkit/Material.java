// Stand-in for Paper's Material (not Paper's code): the icons VaultLens draws and a few items, with stack sizes.
package org.bukkit;

public enum Material {
    AIR(64), DIAMOND(64), ENDER_PEARL(16), DIAMOND_HELMET(1), PAPER(64), CLOCK(64), BARRIER(64), CHEST(64),
    ENDER_CHEST(64), GRAY_STAINED_GLASS_PANE(64), LIGHT_GRAY_STAINED_GLASS_PANE(64);

    public final int maxStackSize;

    /**
     * Paper offers this through getMaxStackSize().
     */
    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }
}
