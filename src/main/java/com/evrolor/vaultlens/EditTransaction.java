/*
 * Replays inventory clicks and drags on cloned copies of two slot arrays and a cursor stack. The
 * constructor copies its inputs; click or drag then rewrites target, viewer and cursor in place
 * and returns whether anything moved, and callers read the public fields afterwards. Empty stacks
 * are held as null throughout, and each slot's capacity comes from limit.
 */
package com.evrolor.vaultlens;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public final class EditTransaction {
    /**
     * target holds the viewed container's slots and viewer the clicking player's own inventory,
     * both as private copies.
     */
    public final ItemStack[] target, viewer;
    public ItemStack cursor;
    private final ViewKind kind;

    public EditTransaction(ViewKind kind, ItemStack[] target, ItemStack[] viewer, ItemStack cursor) {
        this.kind = kind;
        this.target = copy(target);
        this.viewer = copy(viewer);
        this.cursor = item(cursor);
    }

    /**
     * Null and empty stacks both become null and real stacks are cloned, so empty slots compare
     * equal in same.
     */
    public static ItemStack item(ItemStack value) {
        return value == null || value.isEmpty() ? null : value.clone();
    }

    public static ItemStack[] copy(ItemStack[] source) {
        return Arrays.stream(source).map(EditTransaction::item).toArray(ItemStack[]::new);
    }

    public static boolean same(ItemStack[] left, ItemStack[] right) {
        return Arrays.equals(copy(left), copy(right));
    }

    private static int amount(ItemStack item) { return item == null ? 0 : item.getAmount(); }

    private static ItemStack withAmount(ItemStack base, int amount) {
        // An amount of zero or less yields null, so taking a whole stack leaves the slot empty
        // rather than holding a zero-count stack.
        return amount <= 0 ? null : base.asQuantity(amount);
    }

    private static boolean similar(ItemStack first, ItemStack second) {
        return first != null && second != null && first.isSimilar(second);
    }

    private int limit(boolean top, int slot, ItemStack stack) {
        // In an inventory view, target slots from 36 upward except 40 hold one item; elsewhere the
        // cap is 64 or the item's smaller max stack size.
        boolean armor = top && kind == ViewKind.INVENTORY && slot >= 36 && slot != 40;
        return armor ? 1 : Math.min(64, stack.getMaxStackSize());
    }

    public boolean click(boolean top, int slot, ClickType click, int hotbar) {
        ItemStack[] local = top ? target : viewer;
        if (slot < 0 || slot >= local.length) return false;
        ItemStack current = local[slot];

        switch (click) {
            case LEFT, RIGHT -> {
                boolean right = click == ClickType.RIGHT;
                if (cursor == null) {
                    if (current == null) return false;
                    // Right click picks up half, rounded up: from 5 items the cursor takes 3 and 2
                    // stay.
                    int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
                    cursor = withAmount(current, take);
                    local[slot] = withAmount(current, current.getAmount() - take);
                } else if (current == null || similar(current, cursor)) {
                    // Adds the room left in the slot, capped at one item for a right click or the
                    // whole cursor otherwise: 60 of 64 in the slot with 10 on the cursor moves 4
                    // and leaves 6 on the cursor.
                    int add = Math.min(limit(top, slot, cursor) - amount(current),
                        right ? 1 : cursor.getAmount());
                    if (add <= 0) return false;
                    local[slot] = withAmount(cursor, amount(current) + add);
                    cursor = withAmount(cursor, cursor.getAmount() - add);
                } else {
                    // Different items swap only if the whole cursor fits the slot's cap, so a
                    // stack of two cannot enter a one-item slot.
                    if (cursor.getAmount() > limit(top, slot, cursor)) return false;
                    local[slot] = cursor;
                    cursor = current;
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current == null) return false;
                ItemStack[] remote = top ? viewer : target;
                // Shifting from the viewer into an ender view targets its 27 slots; every other
                // direction uses the 36-slot player order.
                int[] storage = !top && kind != ViewKind.INVENTORY
                    ? IntStream.range(0, 27).toArray() : storageOrder();
                int remaining = current.getAmount();
                // First top up matching stacks, then fill empty slots.
                for (boolean empty : new boolean[] {false, true}) {
                    for (int destination : storage) {
                        ItemStack existing = remote[destination];
                        if (empty ? existing != null : !similar(existing, current)) continue;
                        // Every destination index is below 36, where limit would give this same
                        // cap.
                        int add = Math.min(remaining,
                            Math.min(64, current.getMaxStackSize()) - amount(existing));
                        if (add <= 0) continue;
                        remote[destination] = withAmount(current, amount(existing) + add);
                        remaining -= add;
                        if (remaining == 0) break;
                    }
                    if (remaining == 0) break;
                }
                // Nothing fitted anywhere, so the arrays are untouched and the click is rejected.
                if (remaining == current.getAmount()) return false;
                local[slot] = withAmount(current, remaining);
            }
            case NUMBER_KEY, SWAP_OFFHAND -> {
                // The source is a viewer slot, either the pressed hotbar index or 40 for the
                // off-hand swap; swapping a viewer slot with itself is rejected.
                int source = click == ClickType.SWAP_OFFHAND ? 40 : hotbar;
                if (source < 0 || source >= viewer.length || !top && slot == source) return false;
                ItemStack moved = viewer[source];
                if (moved != null && moved.getAmount() > limit(top, slot, moved)) return false;
                local[slot] = moved;
                viewer[source] = current;
            }
            case DOUBLE_CLICK -> {
                if (cursor == null) return false;
                // Room left on the cursor, e.g. 54 for 10 items of a type stacking to 64; target
                // slots are searched before the first 36 viewer slots.
                int remaining = Math.min(64, cursor.getMaxStackSize()) - cursor.getAmount();
                int gathered = 0;
                for (ItemStack[] items : List.of(target, viewer)) {
                    int count = items == viewer ? 36 : items.length;
                    for (int i = 0; i < count && remaining > 0; i++) {
                        if (!similar(items[i], cursor)) continue;
                        int take = Math.min(remaining, items[i].getAmount());
                        items[i] = withAmount(items[i], items[i].getAmount() - take);
                        gathered += take;
                        remaining -= take;
                    }
                }
                if (gathered == 0) return false;
                cursor = cursor.asQuantity(cursor.getAmount() + gathered);
            }
            default -> { return false; }
        }
        return true;
    }

    public boolean drag(Map<Integer, Boolean> slots, boolean single) {
        if (cursor == null || slots.isEmpty()) return false;
        // Splits the cursor evenly unless single: 10 items over 3 slots gives 3 each and keeps 1
        // on the cursor, while fewer items than slots gives 0 and rejects the drag.
        int per = single ? 1 : cursor.getAmount() / slots.size();
        if (per == 0) return false;
        int remaining = cursor.getAmount();
        for (Map.Entry<Integer, Boolean> entry : slots.entrySet()) {
            boolean top = entry.getValue();
            // Slots of the viewer's own inventory arrive offset by 100.
            int slot = top ? entry.getKey() : entry.getKey() - 100;
            ItemStack[] local = top ? target : viewer;
            if (slot < 0 || slot >= local.length) return false;
            ItemStack current = local[slot];
            // Slots holding a different item are skipped rather than swapped.
            if (current != null && !similar(current, cursor)) continue;
            int add = Math.min(remaining, Math.min(per, limit(top, slot, cursor) - amount(current)));
            if (add <= 0) continue;
            local[slot] = cursor.asQuantity(amount(current) + add);
            remaining -= add;
        }
        // If no slot took anything, the cursor is unchanged and the drag reports failure.
        if (remaining == cursor.getAmount()) return false;
        cursor = withAmount(cursor, remaining);
        return true;
    }

    // Main storage slots first, then the hotbar.
    private static int[] storageOrder() {
        int[] order = new int[36];
        // i + 9 wraps modulo 36: i = 0 gives 9, i = 26 gives 35, i = 27 gives 0 and i = 35 gives
        // 8.
        for (int i = 0; i < 36; i++) order[i] = (i + 9) % 36;
        return order;
    }
}
