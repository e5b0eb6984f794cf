// Stand-in for Paper's InventoryClickEvent (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/**
 * Unlike Paper's event, this one carries no clicked item, cursor or action.
 */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}
