/*
 * Lets permitted players view, and with edit permission change, another player's inventory or
 * ender chest, whether that player is online or exists only as a saved data file. Opening builds a
 * ViewSession, shows a loading menu, then fills it from the live player or from a worker-thread
 * read of the save, whose result is handed back to the server thread before any session is
 * touched. Clicks and drags in an editable view are replayed on an EditTransaction copy and
 * committed to the live player or written to the save, guarded by an EditLocks lease. A repeating
 * task refreshes live views and drops stale sessions, and the stopping flag makes late callbacks
 * do nothing during shutdown.
 */
package com.evrolor.vaultlens;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VaultLensPlugin extends JavaPlugin {
    /**
     * Filled from online players at enable, from joins, from the background scan of saved files
     * and from each offline read.
     */
    private final PlayerIndex index = new PlayerIndex();
    /**
     * At most one session per viewer; current() compares by identity, so a session replaced by a
     * newer one for the same viewer counts as stale.
     */
    private final Map<UUID, ViewSession> sessions = new HashMap<>();
    private OfflineDataReader reader;
    private ThreadPoolExecutor workers;
    private BukkitTask refreshTask;
    /**
     * Written on the server thread in onDisable but read by the indexing worker and by
     * onServerThread, so it is volatile to be seen across threads.
     */
    private volatile boolean stopping;
    /**
     * Cached from log-inspections in applySettings; gates both inspection and edit logging.
     */
    private boolean audit;
    private final EditLocks editLocks = new EditLocks();

    public EditLocks editLocks() {
        return editLocks;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // If the reader cannot be built the plugin disables itself before workers exist, which is
        // why onDisable checks workers for null.
        try {
            reader = new OfflineDataReader(maxBytes());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            getLogger().log(Level.SEVERE, "Cannot initialise the Paper 26.2 saved-player reader. VaultLens is disabled.", ex);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Two fixed daemon threads named VaultLens-IO-0 and VaultLens-IO-1 with a queue of 64;
        // when both are busy and 64 tasks wait, AbortPolicy throws RejectedExecutionException,
        // which load reports to the viewer.
        workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
                Thread.ofPlatform().daemon().name("VaultLens-IO-", 0).factory(), new ThreadPoolExecutor.AbortPolicy());

        VaultLensCommand command = new VaultLensCommand(this);
        Objects.requireNonNull(getCommand("vaultlens")).setExecutor(command);
        Objects.requireNonNull(getCommand("vaultlens")).setTabCompleter(command);
        getServer().getPluginManager().registerEvents(new ViewListener(this), this);
        // Online players are remembered before the scan starts, so they can be found by name at
        // once.
        Bukkit.getOnlinePlayers().forEach(this::remember);
        applySettings();
        // The scan holds one of the two worker threads until it finishes, leaving one for offline
        // reads.
        workers.execute(this::indexSavedPlayers);
        getLogger().info("VaultLens enabled. Inventory editing is permission-controlled.");
    }

    private long maxBytes() {
        // The MiB value is clamped to 1..256 before multiplying as long: the default 32 gives
        // 33,554,432 bytes, and 0 becomes 1 MiB.
        return Math.clamp(getConfig().getInt("max-player-data-mib", 32), 1, 256) * 1024L * 1024L;
    }

    /**
     * Requires a successful onEnable, since it pushes the new limit into the existing reader
     * before restarting the refresh timer.
     */
    public void reloadSettings() {
        reloadConfig();
        reader.maxBytes(maxBytes());
        applySettings();
    }

    private void applySettings() {
        audit = getConfig().getBoolean("log-inspections", true);
        // Cancelling the old timer keeps a reload from leaving two refresh timers running.
        if (refreshTask != null) refreshTask.cancel();
        // The default 10 ticks stays 10; 1 becomes 2 and 500 becomes 200.
        int ticks = Math.clamp(getConfig().getInt("refresh-ticks", 10), 2, 200);
        refreshTask = Bukkit.getScheduler().runTaskTimer(this, this::refreshViews, ticks, ticks);
    }

    /**
     * Runs on a worker. Each *.dat name minus its four-character suffix is parsed as a UUID;
     * non-UUID names are skipped and unreadable files only counted. The finally block marks the
     * index ready in every outcome, including a missing directory, an early stop and a failed
     * directory stream.
     */
    private void indexSavedPlayers() {
        int failed = 0;
        try {
            if (!Files.isDirectory(reader.playerDirectory())) return;
            try (var files = Files.newDirectoryStream(reader.playerDirectory(), "*.dat")) {
                for (var file : files) {
                    // shutdownNow interrupts the worker and onDisable sets stopping, so either
                    // ends the scan between files.
                    if (stopping || Thread.currentThread().isInterrupted()) return;
                    String filename = file.getFileName().toString();
                    var id = PlayerIndex.parseUuid(filename.substring(0, filename.length() - 4));
                    if (id.isEmpty()) continue;
                    try {
                        index.seed(id.get(), reader.readName(file));
                    } catch (Exception ex) {
                        failed++;
                    }
                }
            }
        } catch (Exception ex) {
            getLogger().log(Level.WARNING, "Could not finish indexing saved names. UUID lookup still works.", ex);
        } finally {
            index.ready(true);
            if (failed > 0) getLogger().warning("Skipped " + failed + " unreadable saves while indexing names. UUID lookup will report any read error.");
        }
    }

    public PlayerIndex index() {
        return index;
    }

    public void remember(Player player) {
        index.remember(player.getUniqueId(), player.getName());
    }

    public static void message(CommandSender sender, String text) {
        sender.sendMessage(Component.text("[VaultLens] ", NamedTextColor.AQUA).append(Component.text(text, NamedTextColor.GRAY)));
    }

    /**
     * Checks the view permission first and only then vaultlens.offline for a target not online, so
     * only the first missing permission is named: a viewer lacking both is told only about the
     * view permission.
     */
    public boolean allowed(Player viewer, PlayerTarget target, ViewKind kind, boolean explain) {
        String missing = !viewer.hasPermission(kind.permission) ? kind.permission
                : (Bukkit.getPlayer(target.id()) == null && !viewer.hasPermission("vaultlens.offline") ? "vaultlens.offline" : null);
        if (missing == null) return true;
        if (explain) message(viewer, "You need permission: " + missing);
        return false;
    }

    public void open(Player viewer, PlayerTarget target, ViewKind kind) {
        if (!allowed(viewer, target, kind, true)) return;
        // Closing first fires the close event for any earlier view, which forgets that session and
        // releases its lease.
        viewer.closeInventory();
        ViewSession session = new ViewSession(viewer.getUniqueId(), target, kind);
        // A lease is sought only with edit permission, and never for one's own inventory; the
        // second argument tells EditLocks whether the target is offline. A null lease leaves the
        // view read-only.
        if (viewer.hasPermission(kind.editPermission())
                && (kind != ViewKind.INVENTORY || !viewer.getUniqueId().equals(target.id()))) {
            session.lease = editLocks.acquire(target.id(), Bukkit.getPlayer(target.id()) == null);
            if (session.lease == null) {
                message(viewer, "Opened read-only: another editor or a login is using this player. Reopen shortly to edit.");
            }
        }
        // Each open gets its own backup path, backups/<target UUID>/<millis>-<random UUID>.dat, so
        // two opens never share a backup file.
        session.backup = getDataFolder().toPath().resolve("backups")
                .resolve(target.id().toString())
                .resolve(System.currentTimeMillis() + "-" + UUID.randomUUID() + ".dat");
        MenuRenderer.loading(session);
        viewer.openInventory(session.getInventory());
        // If the opened inventory is not this session's, the open did not take effect; the lease
        // is released and the session never registered, since no close event would later forget
        // it.
        if (viewer.getOpenInventory().getTopInventory().getHolder(false) != session) {
            editLocks.release(target.id(), session.lease);
            return;
        }
        // Registered before load because load's current() check needs this map entry.
        sessions.put(viewer.getUniqueId(), session);
        load(session, true);
    }

    /**
     * An online target is rendered straight from the live player; otherwise a read is queued. The
     * loading flag stops a second read while one is in flight, for example from the refresh
     * button.
     */
    public void load(ViewSession session, boolean log) {
        Player viewer = Bukkit.getPlayer(session.viewer);
        if (viewer == null || !current(session)) return;
        if (!allowed(viewer, session.target, session.kind, true)) {
            viewer.closeInventory();
            return;
        }
        Player target = Bukkit.getPlayer(session.target.id());
        if (target != null) {
            MenuRenderer.live(session, target);
            if (log) logInspection(viewer, session);
            return;
        }
        if (session.loading) return;
        session.loading = true;
        session.offline = true;
        try {
            workers.execute(() -> {
                OfflineDataReader.RawSnapshot raw = null;
                Exception failure = null;
                try {
                    raw = reader.read(session.target.id());
                } catch (Exception ex) {
                    failure = ex;
                }
                // Copied into effectively final locals so the server-thread lambda can capture
                // them.
                OfflineDataReader.RawSnapshot result = raw;
                Exception error = failure;
                onServerThread(() -> {
                    // Everything is checked again after the read: the viewer may have closed the
                    // view, lost permission, or the target may have joined, in which case load
                    // takes the live path.
                    if (!current(session)) return;
                    session.loading = false;
                    Player activeViewer = Bukkit.getPlayer(session.viewer);
                    if (activeViewer == null) return;
                    if (!allowed(activeViewer, session.target, session.kind, true)) {
                        activeViewer.closeInventory();
                        return;
                    }
                    if (Bukkit.getPlayer(session.target.id()) != null) {
                        load(session, log);
                        return;
                    }
                    if (error != null) {
                        fail(activeViewer, session, error);
                        return;
                    }
                    try {
                        // An editable session whose save the reader cannot edit gives up its lease
                        // and continues read-only.
                        if (session.editable() && !reader.canEdit(result)) {
                            editLocks.release(session.target.id(), session.lease);
                            session.lease = null;
                            message(activeViewer, "Opened read-only: this older save needs the player to join this server version once before editing.");
                        }
                        MenuRenderer.offline(session, result);
                        index.remember(session.target.id(), result.name());
                        if (log) logInspection(activeViewer, session);
                    } catch (RuntimeException ex) {
                        fail(activeViewer, session, ex);
                    }
                });
            });
        } catch (RejectedExecutionException ex) {
            // Reset so a later refresh can try again.
            session.loading = false;
            viewer.closeInventory();
            message(viewer, "Too many offline inspections are loading. Please try again shortly.");
        }
    }

    private void fail(Player viewer, ViewSession session, Exception error) {
        viewer.closeInventory();
        // A missing file means no save exists for that UUID; any other error is logged with its
        // stack trace.
        if (error instanceof NoSuchFileException) {
            message(viewer, "No saved player data exists here for " + session.target.label()
                    + ". They must have joined this server.");
        } else {
            message(viewer, "Could not read that saved inventory. The console has details; the save was not changed.");
            getLogger().log(Level.WARNING, "Cannot inspect saved player " + session.target.id(), error);
        }
    }

    private void logInspection(Player viewer, ViewSession session) {
        if (audit) getLogger().info(viewer.getName() + " (" + viewer.getUniqueId() + ") viewed "
                + session.target.label() + " (" + session.target.id() + ") " + session.kind
                + (session.offline ? " [offline]" : " [online]")
                + (session.editable() ? " [editor]" : " [read-only]"));
    }

    /**
     * Runs the action on a later tick. stopping is checked both when scheduling and when running,
     * so actions queued before onDisable do nothing; runTask throws IllegalPluginAccessException
     * once the plugin is disabled.
     */
    public void onServerThread(Runnable action) {
        if (stopping) return;
        try {
            Bukkit.getScheduler().runTask(this, () -> {
                if (!stopping) action.run();
            });
        } catch (IllegalPluginAccessException ignored) {
            // Shutdown raced with an async completion.
        }
    }

    /**
     * True only while the session is the one registered for its viewer and is still the holder of
     * that viewer's open top inventory.
     */
    public boolean current(ViewSession session) {
        Player viewer = Bukkit.getPlayer(session.viewer);
        return sessions.get(session.viewer) == session && viewer != null
                && viewer.getOpenInventory().getTopInventory().getHolder(false) == session;
    }

    public void forget(ViewSession session) {
        // remove(key, value) removes only this exact session, so forgetting an old session never
        // drops a newer one for the same viewer.
        sessions.remove(session.viewer, session);
        editLocks.release(session.target.id(), session.lease);
    }

    /**
     * Returns null to ignore the event. Losing edit permission, view permission or the lease
     * closes the view on the next tick, as does the target joining or leaving since load. For an
     * online target the stored contents must still match the live ones; otherwise the view is
     * redrawn and the move refused, so no edit is computed against stale items.
     */
    private EditTransaction transaction(Player viewer, ViewSession session) {
        if (!session.editable() || session.loading || session.contents == null || !current(session)) return null;
        if (!viewer.hasPermission(session.kind.editPermission())
                || !allowed(viewer, session.target, session.kind, false)
                || !editLocks.owns(session.target.id(), session.lease)) {
            closeNextTick(viewer, session);
            return null;
        }
        Player target = Bukkit.getPlayer(session.target.id());
        if ((target == null) != session.offline) {
            closeNextTick(viewer, session);
            return null;
        }
        if (target != null) {
            ItemStack[] live = session.kind == ViewKind.INVENTORY
                    ? target.getInventory().getContents() : target.getEnderChest().getContents();
            if (!EditTransaction.same(session.contents, live)) {
                MenuRenderer.live(session, target);
                message(viewer, "The player changed their items. The view has refreshed; try that move again.");
                return null;
            }
        }
        return new EditTransaction(session.kind, session.contents,
                viewer.getInventory().getContents(), viewer.getItemOnCursor());
    }

    /**
     * Maps a top-menu raw slot to a target slot, or -1. For the ender chest raw 0..26 map one to
     * one and 27..35, the button row, give -1; the inventory layout comes from SlotLayout.
     */
    private int targetSlot(ViewSession session, int raw) {
        if (raw < 0 || raw >= session.kind.size) return -1;
        if (session.kind == ViewKind.INVENTORY) return SlotLayout.guiToInventory(raw);
        return raw < 27 ? raw : -1;
    }

    public void editClick(Player viewer, ViewSession session, InventoryClickEvent event) {
        EditTransaction change = transaction(viewer, session);
        if (change == null) return;
        int raw = event.getRawSlot();
        boolean top = raw < session.kind.size;
        int slot = top ? targetSlot(session, raw) : event.getView().convertSlot(raw);
        // Only the viewer's first 36 slots are accepted below the menu; in a 54-slot view raw
        // 54..89 pass and raw 90 or more is refused.
        if (slot < 0 || (!top && (slot >= 36 || raw >= session.kind.size + 36))) return;
        if (change.click(top, slot, event.getClick(), event.getHotbarButton())) commit(viewer, session, change);
    }

    public void editDrag(Player viewer, ViewSession session, InventoryDragEvent event) {
        EditTransaction change = transaction(viewer, session);
        if (change == null) return;
        // Top slots keep their target index and bottom slots are offset by 100, so the viewer's
        // slot 5 (key 105) never collides with target slot 5. Raw slots are sorted for a fixed
        // order, and any slot out of range abandons the whole drag, which the listener has already
        // cancelled.
        Map<Integer, Boolean> slots = new LinkedHashMap<>();
        for (int raw : event.getRawSlots().stream().sorted().toList()) {
            boolean top = raw < session.kind.size;
            int slot = top ? targetSlot(session, raw) : event.getView().convertSlot(raw);
            if (slot < 0 || (!top && (slot >= 36 || raw >= session.kind.size + 36))) return;
            slots.put(top ? slot : slot + 100, top);
        }
        if (change.drag(slots, event.getType() == DragType.SINGLE)) commit(viewer, session, change);
    }

    /**
     * The target is written first; the viewer's inventory and cursor are changed only after that
     * succeeds, so a failed save moves nothing.
     */
    private void commit(Player viewer, ViewSession session, EditTransaction change) {
        boolean targetChanged = !EditTransaction.same(session.contents, change.target);
        if (targetChanged && session.offline) {
            try {
                byte[] fingerprint = reader.save(session.target.id(), session.saved, session.kind,
                        change.target, session.backup);
                // Keeps the earlier item data but records the new fingerprint and save time, which
                // the next save passes back to the reader.
                OfflineDataReader.RawSnapshot old = session.saved;
                session.saved = new OfflineDataReader.RawSnapshot(old.inventory(), old.enderChest(),
                        System.currentTimeMillis(), old.name(), fingerprint, old.dataVersion());
            } catch (Exception ex) {
                // Marking the session as loading makes transaction() refuse any further edit until
                // the view is reopened.
                session.loading = true;
                message(viewer, "Edit was not applied: " + rootMessage(ex) + " Close and reopen the editor.");
                getLogger().log(Level.WARNING, "Offline edit rejected for " + session.target.id(), ex);
                closeNextTick(viewer, session);
                viewer.updateInventory();
                return;
            }
        } else if (targetChanged) {
            // transaction() confirmed this tick that the target is online, matching
            // session.offline being false.
            Player target = Objects.requireNonNull(Bukkit.getPlayer(session.target.id()));
            if (session.kind == ViewKind.INVENTORY) target.getInventory().setContents(change.target);
            else target.getEnderChest().setContents(change.target);
        }
        viewer.getInventory().setContents(change.viewer);
        viewer.setItemOnCursor(change.cursor);
        MenuRenderer.edited(session, change.target);
        viewer.updateInventory();
        if (targetChanged && audit) {
            getLogger().info(viewer.getName() + " edited " + session.target.id() + " "
                    + session.kind + (session.offline ? " [saved offline]" : " [online]"));
        }
    }

    /**
     * Walks to the innermost cause and uses its message, with a fixed text when that message is
     * null.
     */
    private static String rootMessage(Exception ex) {
        Throwable root = ex;
        while (root.getCause() != null) root = root.getCause();
        return root.getMessage() == null ? "Could not save player data." : root.getMessage();
    }

    /**
     * Closing is moved out of the click or drag handler into a scheduled task, and skipped if the
     * view has changed by then.
     */
    private void closeNextTick(Player viewer, ViewSession session) {
        onServerThread(() -> {
            if (current(session)) viewer.closeInventory();
        });
    }

    /**
     * Works on a copy because forget and the close events from closeInventory both change the map.
     * Every view of the target closes, since its online or offline mode no longer matches.
     */
    public void statusChanged(UUID target, String reason) {
        for (ViewSession session : List.copyOf(sessions.values())) {
            if (!session.target.id().equals(target)) continue;
            Player viewer = Bukkit.getPlayer(session.viewer);
            if (viewer != null) {
                viewer.closeInventory();
                message(viewer, reason + " Reopen the view to see their current contents.");
            }
            forget(session);
        }
    }

    /**
     * Each period prunes expired locks, forgets stale sessions, closes views whose permissions
     * changed (the close event then forgets them) and redraws live views unless a load is pending.
     */
    private void refreshViews() {
        editLocks.prune();
        for (ViewSession session : List.copyOf(sessions.values())) {
            if (!current(session)) {
                forget(session);
                continue;
            }
            Player viewer = Bukkit.getPlayer(session.viewer);
            if (!allowed(viewer, session.target, session.kind, false)
                    || (session.editable() && !viewer.hasPermission(session.kind.editPermission()))) {
                viewer.closeInventory();
                message(viewer, "Your permission to inspect this inventory has changed.");
                continue;
            }
            Player target = Bukkit.getPlayer(session.target.id());
            if (target != null && !session.loading) MenuRenderer.live(session, target);
        }
    }

    @Override
    public void onDisable() {
        // Set first so that callbacks already queued become no-ops.
        stopping = true;
        if (refreshTask != null) refreshTask.cancel();
        for (ViewSession session : List.copyOf(sessions.values())) {
            Player viewer = Bukkit.getPlayer(session.viewer);
            if (viewer != null && viewer.getOpenInventory().getTopInventory().getHolder(false) == session) viewer.closeInventory();
        }
        sessions.clear();
        // shutdownNow interrupts the workers, which the indexing loop checks between files.
        if (workers != null) workers.shutdownNow();
    }
}
