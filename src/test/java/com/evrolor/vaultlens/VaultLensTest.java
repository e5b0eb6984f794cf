package com.evrolor.vaultlens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.nbt.BinaryTagIO;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per feature, each run as staff would run it: through the stand-in server's console
 * lines, with VaultLens loaded from its plugin.yml.
 */
class VaultLensTest {
    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private Server server;
    private VaultLensPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        server = new Server(dir.toFile());
        plugin = (VaultLensPlugin) server.getPluginManager().load(getClass().getClassLoader(), dir.resolve("plugins").toFile());
        plugin.getLogger().setFilter(record -> logs.add(record.getThrown() == null ? record.getMessage() : record.getThrown().getMessage()));
        until(() -> plugin.index().ready());
    }

    @AfterEach
    void stop() {
        server.stop();
        System.setOut(console);
    }

    private void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        for (int tick = 0; tick < 1000 && !done.getAsBoolean(); tick++) {
            server.scheduler.tick();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private void ticks(int count) {
        for (int tick = 0; tick < count; tick++) server.scheduler.tick();
    }

    private static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    private static String view(String name, int slot) {
        return String.valueOf(player(name).getOpenInventory().getTopInventory().getItem(slot));
    }

    private static boolean viewing(String name) {
        return player(name).getOpenInventory().getTopInventory().getHolder(false) instanceof ViewSession;
    }

    private static String slots(String name, int... slots) {
        return Arrays.stream(slots).mapToObj(slot -> String.valueOf(player(name).getInventory().getItem(slot))).toList().toString();
    }

    private Path save(String name) {
        return dir.resolve("world/players/data/" + plugin.index().find(name).orElseThrow() + ".dat");
    }

    /** Opens Bob's saved inventory for Alice, with the extra permissions given, once the save is drawn. */
    private void openSaved(String permissions) throws InterruptedException {
        run("join Bob", "give Bob inv 0 DIAMOND 5", "give Bob inv 39 DIAMOND_HELMET", "give Bob ender 3 ENDER_PEARL 7", "quit Bob",
                "join Alice vaultlens.inventory vaultlens.offline " + permissions, "cmd Alice vaultlens Bob");
        until(() -> view("Alice", 44).contains("OFFLINE"));
    }

    @Test
    void startWritesConfigIndexesSavesAndStopClosesViews() throws Exception {
        run("join Bob", "give Bob inv 0 DIAMOND 5", "quit Bob");
        server.stop();
        start();
        assertTrue(Files.exists(dir.resolve("plugins/VaultLens/config.yml")));
        run("join Alice vaultlens.inventory vaultlens.offline", "cmd Alice vaultlens bob");
        until(() -> view("Alice", 27).equals("DIAMOND x5"));
        server.stop();
        assertFalse(viewing("Alice"));
    }

    @Test
    void opensAnOnlinePlayersInventoryAndEnderChestReadOnly() {
        run("join Bob", "give Bob inv 0 DIAMOND 5", "give Bob ender 3 ENDER_PEARL 7", "join Alice vaultlens.inventory vaultlens.enderchest",
                "cmd Alice vaultlens Bob");
        assertEquals("DIAMOND x5", view("Alice", 27));
        assertTrue(view("Alice", 44).contains("ONLINE - READ ONLY"));
        run("cmd Alice vaultlens Bob ender");
        assertEquals("ENDER_PEARL x7", view("Alice", 3));
    }

    @Test
    void opensSavedPlayersWithTheirTimeAndReportsMissingOrOlderSaves() throws Exception {
        openSaved("vaultlens.edit.inventory vaultlens.enderchest");
        assertEquals("DIAMOND x5", view("Alice", 27));
        assertEquals("DIAMOND_HELMET x1", view("Alice", 36));
        assertTrue(view("Alice", 44).contains("OFFLINE - EDITING | Saved: "));
        run("cmd Alice vaultlens Bob ender");
        until(() -> view("Alice", 3).equals("ENDER_PEARL x7"));
        run("cmd Alice vaultlens " + UUID.randomUUID());
        until(() -> out.toString().contains("No saved player data exists here"));
        BinaryTagIO.writer().write(BinaryTagIO.reader().read(save("Bob"), BinaryTagIO.Compression.GZIP).putInt("DataVersion", 3000),
                save("Bob"), BinaryTagIO.Compression.GZIP);
        run("cmd Alice vaultlens Bob");
        until(() -> view("Alice", 44).contains("OFFLINE - READ ONLY"));
        assertTrue(out.toString().contains("this older save needs the player to join"));
    }

    @Test
    void editsAnOnlinePlayerByClicksAndDragsAndLogsTheEdit() {
        run("join Bob", "give Bob inv 0 DIAMOND 5", "join Alice vaultlens.inventory vaultlens.edit.inventory", "cmd Alice vaultlens Bob",
                "click Alice 27 LEFT", "drag Alice EVEN 0 1 54");
        assertEquals("[null, DIAMOND x1, DIAMOND x1]", slots("Bob", 0, 9, 10));
        assertEquals("[DIAMOND x1]", slots("Alice", 9));
        assertEquals("DIAMOND x2", String.valueOf(player("Alice").getItemOnCursor()));
        assertTrue(logs.contains("Alice edited " + player("Bob").getUniqueId() + " INVENTORY [online]"));
    }

    @Test
    void editsASavedPlayerWithABackupAndHoldsTheirLoginUntilClosed() throws Exception {
        openSaved("vaultlens.edit.inventory");
        byte[] before = Files.readAllBytes(save("Bob"));
        run("click Alice 27 LEFT", "click Alice 0 LEFT", "join Bob");
        assertTrue(out.toString().contains("Bob may not log in"));
        try (var backups = Files.list(dir.resolve("plugins/VaultLens/backups/" + plugin.index().find("Bob").orElseThrow()))) {
            assertArrayEquals(before, Files.readAllBytes(backups.findFirst().orElseThrow()));
        }
        run("close Alice", "join Bob");
        assertEquals("[null, DIAMOND x5]", slots("Bob", 0, 9));
        run("quit Bob", "cmd Alice vaultlens Bob");
        until(() -> view("Alice", 44).contains("OFFLINE - EDITING"));
        run("join Carol", "quit Carol");
        Files.copy(save("Carol"), save("Bob"), StandardCopyOption.REPLACE_EXISTING);
        run("click Alice 0 LEFT");
        ticks(1);
        assertTrue(out.toString().contains("Edit was not applied: The saved file changed since it was read"));
        assertFalse(viewing("Alice"));
    }

    @Test
    void aSecondEditorGetsTheViewReadOnly() {
        run("join Bob", "join Alice vaultlens.inventory vaultlens.edit.inventory", "join Dan vaultlens.inventory vaultlens.edit.inventory",
                "cmd Alice vaultlens Bob", "cmd Dan vaultlens Bob");
        assertTrue(view("Alice", 44).contains("ONLINE - EDITING"));
        assertTrue(view("Dan", 44).contains("ONLINE - READ ONLY"));
        assertTrue(out.toString().contains("[to Dan] [VaultLens] Opened read-only: another editor"));
    }

    @Test
    void buttonsSwitchRefreshAndCloseOncePerHalfSecond() throws Exception {
        run("join Bob", "join Alice vaultlens.inventory vaultlens.enderchest", "cmd Alice vaultlens Bob", "click Alice 45 LEFT");
        ticks(1);
        assertTrue(view("Alice", 31).contains("All 27 ender chest slots"));
        run("give Bob ender 0 DIAMOND", "click Alice 32 LEFT", "click Alice 35 LEFT");
        ticks(1);
        assertEquals("DIAMOND x1", view("Alice", 0));
        Thread.sleep(500);
        run("click Alice 35 LEFT");
        ticks(1);
        assertFalse(viewing("Alice"));
    }

    @Test
    void liveViewsRefreshAndCloseWhenThePermissionGoes() {
        run("join Bob", "join Alice vaultlens.inventory", "cmd Alice vaultlens Bob", "give Bob inv 9 DIAMOND");
        ticks(10);
        assertEquals("DIAMOND x1", view("Alice", 0));
        run("perm Alice -vaultlens.inventory");
        ticks(10);
        assertFalse(viewing("Alice"));
        assertTrue(out.toString().contains("Your permission to inspect this inventory has changed."));
    }

    @Test
    void viewsCloseOnLoginLogoutAndDeathAndReadOnlyDropsAndSwapsAreCancelled() throws Exception {
        run("join Bob", "join Alice vaultlens.inventory vaultlens.offline", "cmd Alice vaultlens Bob", "swap Alice", "drop Alice",
                "quit Bob");
        assertEquals(2, out.toString().split("Event cancelled").length - 1);
        assertFalse(viewing("Alice"));
        run("cmd Alice vaultlens Bob");
        until(() -> view("Alice", 44).contains("OFFLINE"));
        run("join Bob");
        assertFalse(viewing("Alice"));
        assertTrue(out.toString().contains("That player has logged out.") && out.toString().contains("That player has logged in."));
        run("cmd Alice vaultlens Bob");
        assertTrue(viewing("Alice"));
        run("die Alice");
        assertFalse(viewing("Alice"));
    }

    @Test
    void reloadRereadsTheSettings() throws Exception {
        Files.writeString(dir.resolve("plugins/VaultLens/config.yml"), "max-player-data-mib: 1\nrefresh-ticks: 200\nlog-inspections: false\n");
        run("join Bob", "quit Bob", "cmd console vaultlens reload");
        Files.write(save("Bob"), new byte[2 << 20]);
        run("join Alice vaultlens.inventory vaultlens.offline", "cmd Alice vaultlens Bob");
        until(() -> logs.stream().anyMatch(line -> line.contains("is larger than max-player-data-mib allows")));
        run("join Carol", "cmd Alice vaultlens Carol", "give Carol inv 9 DIAMOND");
        ticks(20);
        assertEquals("null", view("Alice", 0));
        assertTrue(logs.stream().noneMatch(line -> line.contains("viewed")));
    }

    @Test
    void tabCompletesReloadNamesAndViewKinds() {
        run("join Bob", "join Alice", "tab Alice vaultlens ", "tab Alice vaultlens Bob e");
        assertTrue(out.toString().contains("Completions: [Alice, Bob, reload]\nCompletions: [ender]"));
    }

    @Test
    void theCommandFindsPlayersByNameOrUuidAndReportsWhatItCannotOpen() {
        run("join Bob", "join Alice vaultlens.enderchest");
        run("cmd Alice vaultlens " + player("Bob").getUniqueId() + " ec");
        assertTrue(viewing("Alice"));
        run("close Alice", "cmd Alice vaultlens Nobody", "cmd Alice vaultlens Bob chest", "cmd console vaultlens Bob", "cmd Alice vaultlens Bob");
        assertFalse(viewing("Alice"));
        assertTrue(out.toString().contains("""
                [to Alice] [VaultLens] No player named Nobody is known here.
                [to Alice] [VaultLens] Unknown view: chest. Use inventory or ender.
                [to console] [VaultLens] Only a player can open a view.
                [to Alice] [VaultLens] You need permission: vaultlens.inventory"""));
    }
}
