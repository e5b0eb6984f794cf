// Stand-in for Paper's InventoryCloseEvent (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Carries no close reason, unlike Paper's.
 */
public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }

    public Inventory getInventory() {
        return getView().getTopInventory();
    }
}
