// Stand-in for Paper's InventoryHolder (not Paper's code).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
