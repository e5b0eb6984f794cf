// Stand-in for Paper's Player (not Paper's code): a name, permissions from the console, inventories and a view.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class Player implements CommandSender, HumanEntity, InventoryHolder {
    private final String name;
    private final UUID id;
    public final Set<String> permissions;
    /** Until this login's player has left: what Paper's PlayerConnection.isConnected reports. */
    public volatile boolean connected = true;
    private final Inventory inventory = new Inventory(this, 41, null);
    private final Inventory enderChest = new Inventory(this, 27, null);
    private final InventoryView own = new InventoryView(this, new Inventory(this, 5, null));
    private InventoryView view = own;
    private ItemStack cursor;

    public Player(String name, UUID id, Set<String> permissions) {
        this.name = name;
        this.id = id;
        this.permissions = permissions;
    }

    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only permissions added from the console count here; Paper also grants permissions by their
     * defaults and by operator status.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        view = new InventoryView(this, menu);
        return view;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public void closeInventory() {
        if (view == own) return;
        // During the close event, getOpenInventory already returns the player's own view, whereas
        // in Paper listeners still see the closing one.
        InventoryView closing = view;
        view = own;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The stand-in has no client to resend slots to. */
    public void updateInventory() {
    }
}
