// Stand-in for Paper's InventoryCreativeEvent (not Paper's code): a click from a creative-mode client.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCreativeEvent extends InventoryClickEvent {
    public InventoryCreativeEvent(InventoryView view, int rawSlot) {
        // Bukkit reports ClickType.CREATIVE here.
        super(view, rawSlot, ClickType.LEFT, -1);
    }
}
