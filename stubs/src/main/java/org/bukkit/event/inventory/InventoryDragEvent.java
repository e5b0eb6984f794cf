// Stand-in for Paper's InventoryDragEvent (not Paper's code).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

/**
 * Unlike Paper's, carries no new items or cursor stacks.
 */
public class InventoryDragEvent extends InventoryEvent {
    private final DragType type;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, DragType type, Set<Integer> rawSlots) {
        super(view);
        this.type = type;
        this.rawSlots = rawSlots;
    }

    public DragType getType() {
        return type;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
