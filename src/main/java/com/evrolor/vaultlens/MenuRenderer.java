/*
 * Draws a ViewSession's menu, either as a loading screen or as the target player's items above a
 * control row. live reads an online player's inventory or ender chest, offline decodes a saved
 * snapshot, and edited redraws an edited array. Each of these passes the slots to render, which
 * keeps a copy in session.contents, and then calls controls to draw the bottom row, the mode label
 * and the buttons. Every slot write goes through setCopy.
 */
package com.evrolor.vaultlens;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MenuRenderer {
    /**
     * The zone is fixed to UTC, so the saved time shown does not depend on the server's zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
        .ofPattern("uuuu-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);
    private static final String[] EQUIPMENT = {"Helmet", "Chestplate / elytra", "Leggings",
        "Boots", "Off-hand", "Body", "Saddle"};

    private MenuRenderer() {}

    public static void loading(ViewSession session) {
        session.getInventory().clear();
        controls(session, "Loading saved player data...", null);
    }

    public static void live(ViewSession session, Player player) {
        session.offline = false;
        ItemStack[] contents = session.kind == ViewKind.INVENTORY
            ? player.getInventory().getContents() : player.getEnderChest().getContents();
        render(session, contents);
        controls(session, "ONLINE - " + mode(session), session.editable()
            ? "Changes apply immediately." : "Changes appear automatically.");
    }

    public static void offline(ViewSession session, OfflineDataReader.RawSnapshot snapshot) {
        // 43 slots for an inventory and 27 for an ender chest; each snapshot key is used directly
        // as the slot index.
        ItemStack[] contents = new ItemStack[session.kind == ViewKind.INVENTORY ? 43 : 27];
        Map<Integer, byte[]> source = session.kind == ViewKind.INVENTORY
            ? snapshot.inventory() : snapshot.enderChest();
        for (Map.Entry<Integer, byte[]> entry : source.entrySet()) {
            ItemStack item = ItemStack.deserializeBytes(entry.getValue());
            // Any entry that decodes to an empty stack aborts the load before render, so the menu
            // and the session fields stay as they were.
            if (item.isEmpty()) throw new IllegalArgumentException("A saved item could not be decoded.");
            contents[entry.getKey()] = item;
        }
        render(session, contents);
        // offline and saved are set only once every item has decoded and been rendered.
        session.offline = true;
        session.saved = snapshot;
        controls(session, "OFFLINE - " + mode(session),
            "Saved: " + TIME.format(Instant.ofEpochMilli(snapshot.savedAtMillis())));
    }

    private static String mode(ViewSession session) {
        return session.editable() ? "EDITING" : "READ ONLY";
    }

    public static void edited(ViewSession session, ItemStack[] target) {
        render(session, target);
        controls(session, (session.offline ? "OFFLINE - " : "ONLINE - ") + mode(session),
            session.offline ? "Saved. Target can log in after you close." : "Changes apply immediately.");
    }

    private static void render(ViewSession session, ItemStack[] target) {
        // The copy kept in session.contents is the raw item array, taken before any placeholder
        // panes are added.
        session.contents = EditTransaction.copy(target);
        Inventory menu = session.getInventory();
        if (session.kind == ViewKind.INVENTORY) {
            for (int source = 0; source < 43; source++) {
                // Inventory indices 0 to 42 are placed through SlotLayout, and indices past the
                // array's end render as empty.
                int gui = SlotLayout.inventoryToGui(source);
                ItemStack item = source < target.length ? target[source] : null;
                // Empty GUI slots 36 to 42 get a labelled pane instead; for example, gui 40 maps
                // to EQUIPMENT[4], "Off-hand".
                if ((item == null || item.isEmpty()) && gui >= 36 && gui <= 42)
                    item = icon(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        EQUIPMENT[gui - 36] + " (empty)", NamedTextColor.GRAY);
                setCopy(menu, gui, item);
            }
        } else {
            for (int source = 0; source < 27; source++)
                setCopy(menu, source, source < target.length ? target[source] : null);
        }
    }

    private static void controls(ViewSession session, String mode, String state) {
        Inventory menu = session.getInventory();
        // The bottom row is the last nine slots of the kind's size, all filled with filler before
        // the buttons are set on top.
        int row = session.kind.size - 9;
        ItemStack filler = icon(Material.GRAY_STAINED_GLASS_PANE, " ", NamedTextColor.GRAY);
        for (int slot = row; slot < session.kind.size; slot++) setCopy(menu, slot, filler);
        // In the inventory view slot 43 is filler too and the info item sits at 44; the ender view
        // puts the info item at 31.
        if (session.kind == ViewKind.INVENTORY) setCopy(menu, 43, filler);
        // A null state, as passed by loading, shows "Loading..." in the lore.
        setCopy(menu, session.kind == ViewKind.INVENTORY ? 44 : 31, icon(Material.PAPER,
            session.target.label(), NamedTextColor.AQUA, mode, state == null ? "Loading..." : state,
            session.kind == ViewKind.INVENTORY ? "Rows 1-3: storage | Row 4: hotbar"
                : "All 27 ender chest slots", "UUID: " + session.target.id()));
        // The switch button offers the other kind, with an ender chest icon when that kind is
        // ENDER and a chest icon otherwise.
        ViewKind other = session.kind.other();
        setCopy(menu, session.kind.switchSlot, icon(other == ViewKind.ENDER
            ? Material.ENDER_CHEST : Material.CHEST, "View "
            + other.title.toLowerCase(Locale.ROOT), NamedTextColor.AQUA,
            "Requires the relevant viewing permission."));
        setCopy(menu, session.kind.refreshSlot, icon(Material.CLOCK, "Refresh",
            NamedTextColor.GREEN, "Reload the current contents."));
        setCopy(menu, session.kind.closeSlot, icon(Material.BARRIER, "Close",
            NamedTextColor.RED));
    }

    private static void setCopy(Inventory menu, int slot, ItemStack item) {
        ItemStack current = menu.getItem(slot);
        // Slots already equal to the item are left alone; otherwise the menu gets a clone rather
        // than the caller's stack.
        if (!Objects.equals(current, item)) menu.setItem(slot, item == null ? null : item.clone());
    }

    private static ItemStack icon(Material material, String name, NamedTextColor color, String... lore) {
        ItemStack item = ItemStack.of(material);
        item.editMeta(meta -> {
            // Italic is switched off on the name and on every gray lore line.
            meta.displayName(Component.text(name, color)
                .decoration(TextDecoration.ITALIC, false));
            meta.lore(Arrays.stream(lore).map(line -> Component.text(line, NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)).toList());
        });
        return item;
    }
}
