package com.evrolor.vaultlens;

import static org.bukkit.event.inventory.ClickType.DOUBLE_CLICK;
import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.NUMBER_KEY;
import static org.bukkit.event.inventory.ClickType.RIGHT;
import static org.bukkit.event.inventory.ClickType.SHIFT_LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * The rules that editing rests on: how a click or drag moves items, who may hold an edit, and
 * which name the index keeps.
 */
class RulesTest {
    private static ItemStack diamonds(int amount) {
        return ItemStack.of(Material.DIAMOND).asQuantity(amount);
    }

    private static EditTransaction edit(ItemStack[] target, ItemStack[] viewer, ItemStack cursor) {
        return new EditTransaction(ViewKind.INVENTORY, target, viewer, cursor);
    }

    @Test
    void rightClickTakesTheLargerHalfAndArmourSlotsTakeOneItem() {
        ItemStack[] target = new ItemStack[41];
        target[0] = diamonds(5);
        target[38] = ItemStack.of(Material.DIAMOND_HELMET);
        EditTransaction change = edit(target, new ItemStack[41], null);
        assertTrue(change.click(true, 0, RIGHT, -1));
        assertEquals(diamonds(3), change.cursor);
        assertEquals(diamonds(2), change.target[0]);
        assertTrue(change.click(true, 39, LEFT, -1));
        assertEquals(diamonds(1), change.target[39]);
        assertFalse(change.click(true, 38, LEFT, -1));
    }

    @Test
    void shiftClickTopsUpMatchingStacksBeforeEmptySlotsAndReportsWhenNothingFits() {
        ItemStack[] viewer = new ItemStack[41];
        viewer[20] = diamonds(60);
        ItemStack[] target = {diamonds(10)};
        EditTransaction change = edit(target, viewer, null);
        assertTrue(change.click(true, 0, SHIFT_LEFT, -1));
        assertEquals(diamonds(64), change.viewer[20]);
        assertEquals(diamonds(6), change.viewer[9]);
        assertNull(change.target[0]);
        ItemStack[] full = new ItemStack[41];
        Arrays.fill(full, 0, 36, ItemStack.of(Material.ENDER_PEARL).asQuantity(16));
        assertFalse(edit(target, full, null).click(true, 0, SHIFT_LEFT, -1));
    }

    @Test
    void anEvenDragRoundsDownAndNeedsAnItemForEachSlot() {
        EditTransaction change = edit(new ItemStack[41], new ItemStack[41], diamonds(10));
        assertTrue(change.drag(Map.of(0, true, 1, true, 109, false), false));
        assertEquals(diamonds(3), change.target[1]);
        assertEquals(diamonds(3), change.viewer[9]);
        assertEquals(diamonds(1), change.cursor);
        assertFalse(edit(new ItemStack[41], new ItemStack[41], diamonds(2)).drag(Map.of(0, true, 1, true, 2, true), false));
    }

    @Test
    void doubleClickGathersFromBothSidesButNotTheViewersArmourAndNumberKeysSkipTheirOwnSlot() {
        ItemStack[] viewer = new ItemStack[41];
        viewer[9] = diamonds(2);
        viewer[40] = diamonds(7);
        ItemStack[] target = new ItemStack[41];
        target[5] = diamonds(3);
        EditTransaction change = edit(target, viewer, diamonds(1));
        assertTrue(change.click(true, 0, DOUBLE_CLICK, -1));
        assertEquals(diamonds(6), change.cursor);
        assertEquals(diamonds(7), change.viewer[40]);
        assertFalse(change.click(false, 2, NUMBER_KEY, 2));
        assertTrue(change.click(false, 40, NUMBER_KEY, 2));
        assertEquals(diamonds(7), change.viewer[2]);
    }

    @Test
    void offlineLeasesAndLoginsExcludeEachOtherAndStaleLeasesReleaseNothing() {
        EditLocks locks = new EditLocks();
        UUID bob = UUID.randomUUID();
        AtomicBoolean connected = new AtomicBoolean(true);
        assertTrue(locks.admitLogin(bob, connected::get));
        assertNull(locks.acquire(bob, true));
        connected.set(false);
        EditLocks.Lease stale = locks.acquire(bob, true);
        assertFalse(locks.admitLogin(bob, () -> true));
        locks.release(bob, stale);
        EditLocks.Lease newer = locks.acquire(bob, false);
        locks.release(bob, stale);
        assertTrue(locks.owns(bob, newer));
    }

    @Test
    void theIndexKeepsTheCurrentNameOverASavedOne() {
        PlayerIndex index = new PlayerIndex();
        UUID id = UUID.randomUUID();
        index.remember(id, "Robert");
        index.seed(id, "Bob");
        index.remember(id, null);
        assertEquals(Optional.of(id), index.find("ROBERT"));
        assertEquals(Optional.empty(), index.find("Bob"));
        assertEquals(Optional.empty(), PlayerIndex.parseUuid("notes"));
    }
}
