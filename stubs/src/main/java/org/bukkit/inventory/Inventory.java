// Stand-in for Paper's Inventory (not Paper's code): a fixed number of slots, each holding a copy of a stack or null.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {
    public final Component title;
    private final InventoryHolder holder;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return Arrays.stream(items).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items for this inventory");
        for (int slot = 0; slot < items.length; slot++) setItem(slot, slot < contents.length ? contents[slot] : null);
    }

    /**
     * useSnapshot is ignored and the constructor's holder is returned; Paper builds a block-state
     * snapshot for block holders when it is true.
     */
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }
}
