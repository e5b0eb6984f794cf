// Stand-in for Paper's InventoryView (not Paper's code): a menu above the viewer's 27 storage slots and hotbar.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    /** Raw slots past the menu are the viewer's storage slots 9-35, then the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        int below = rawSlot - top.getSize();
        if (below < 0) return rawSlot;
        return below < 27 ? below + 9 : below - 27;
    }
}
