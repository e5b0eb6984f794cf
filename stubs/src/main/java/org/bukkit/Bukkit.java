// Stand-in for Paper's Bukkit facade (not Paper's code): static access to the one running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    public static Player getPlayer(UUID id) {
        return server.players.get(id);
    }

    public static Player getPlayerExact(String name) {
        return server.players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /**
     * Returns a snapshot copy of the players online at the call, unlike Paper, which hands out an
     * unmodifiable live view.
     */
    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(server.players.values());
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public static UnsafeValues getUnsafe() {
        return new UnsafeValues();
    }
}
