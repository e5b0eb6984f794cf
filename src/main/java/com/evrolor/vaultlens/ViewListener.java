/*
 * Connects server events to the plugin: cancels every click and drag in a VaultLens menu and
 * passes them on for button handling or editing, blocks drops and hand swaps, turns away logins
 * that EditLocks refuses, and forgets or closes sessions when views close, players join or quit,
 * or a viewer dies.
 */
package com.evrolor.vaultlens;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public final class ViewListener implements Listener {
    private final VaultLensPlugin plugin;

    public ViewListener(VaultLensPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every click in a VaultLens menu is cancelled so the server never moves items itself; clicks
     * an earlier listener cancelled are ignored, and only the session's own viewer can act.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder(false) instanceof ViewSession session)) return;
        boolean alreadyCancelled = event.isCancelled();
        event.setCancelled(true);
        if (alreadyCancelled || !(event.getWhoClicked() instanceof Player viewer)
                || !viewer.getUniqueId().equals(session.viewer)) return;
        if (!plugin.current(session)) return;
        if (!plugin.allowed(viewer, session.target, session.kind, false)) {
            plugin.onServerThread(viewer::closeInventory);
            return;
        }
        int slot = event.getRawSlot();
        if (slot == session.kind.switchSlot || slot == session.kind.refreshSlot || slot == session.kind.closeSlot) {
            // Buttons answer only plain left and right clicks, at most once per 500,000,000 ns
            // (half a second), and act on a later tick after checking the view is still current.
            if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) return;
            long now = System.nanoTime();
            if (now < session.nextButtonAt) return;
            session.nextButtonAt = now + 500_000_000L;
            plugin.onServerThread(() -> {
                if (!plugin.current(session)) return;
                if (slot == session.kind.closeSlot) viewer.closeInventory();
                else if (slot == session.kind.switchSlot) plugin.open(viewer, session.target, session.kind.other());
                else plugin.load(session, false);
            });
            return;
        }
        // Read-only views and creative-mode clicks never reach editing.
        if (!session.editable() || event instanceof InventoryCreativeEvent) return;
        plugin.editClick(viewer, session, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder(false) instanceof ViewSession session)) return;
        boolean alreadyCancelled = event.isCancelled();
        event.setCancelled(true);
        // Same gates as clicks: the drag is always cancelled and passed on only if not already
        // cancelled and made by the session's viewer.
        if (!alreadyCancelled && event.getWhoClicked() instanceof Player viewer
                && session.viewer.equals(viewer.getUniqueId())) plugin.editDrag(viewer, session, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void preLogin(AsyncPlayerPreLoginEvent event) {
        // The login is refused when admitLogin returns false; it is given a check of whether the
        // connection is still open.
        if (!plugin.editLocks().admitLogin(event.getUniqueId(), event.getConnection()::isConnected)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text("A staff member is editing your saved inventory. Please try again shortly."));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drop(PlayerDropItemEvent event) {
        // Drops are blocked only while a read-only view is open.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder(false) instanceof ViewSession session
                && !session.editable()) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void swap(PlayerSwapHandItemsEvent event) {
        // Hand swaps are blocked in every VaultLens view.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder(false) instanceof ViewSession)
            event.setCancelled(true);
    }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        // Forgetting removes the session and releases its lease.
        if (event.getInventory().getHolder(false) instanceof ViewSession session) plugin.forget(session);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        // Records the current name, then closes every view of the joining player.
        plugin.remember(event.getPlayer());
        plugin.statusChanged(event.getPlayer().getUniqueId(), "That player has logged in.");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        // The quitting player's own view is forgotten first, then every view of them is closed.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder(false) instanceof ViewSession session)
            plugin.forget(session);
        plugin.statusChanged(event.getPlayer().getUniqueId(), "That player has logged out.");
    }

    @EventHandler
    public void death(PlayerDeathEvent event) {
        // The open view is closed when its viewer dies.
        if (event.getPlayer().getOpenInventory().getTopInventory().getHolder(false) instanceof ViewSession)
            event.getPlayer().closeInventory();
    }
}
