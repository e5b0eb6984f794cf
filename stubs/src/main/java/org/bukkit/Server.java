/*
 * Stand-in for the Paper 26.2 server (not Paper's or Minecraft's code; neither is rebuilt here). It loads the
 * plug-ins in plugins/ from their plugin.yml, logs players in and out with their saved files, ticks the
 * scheduler 20 times a second and takes its players' actions from console lines (README.md lists them).
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.DragType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    /** The saved file's equipment keys for player indices 36-40. */
    private static final String[] EQUIPMENT = {"feet", "legs", "chest", "head", "offhand"};

    final Map<UUID, Player> players = new LinkedHashMap<>();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final File root;
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "console";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(Component message) {
            System.out.println("[to console] " + plain(message));
        }
    };

    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public File getWorldContainer() {
        return root;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s %4$s] %5$s%6$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"));
        File plugins = new File(server.root, "plugins");
        for (File jar : Objects.requireNonNullElse(plugins.listFiles((dir, name) -> name.endsWith(".jar")), new File[0])) {
            server.pluginManager.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), plugins);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // Unreadable input ends like the end of input: with a stop.
            }
            lines.add("stop");
        });
        input.setDaemon(true);
        input.start();
        for (int waiting = 0; ; waiting = Math.max(0, waiting - 1)) {
            long end = System.nanoTime() + 50_000_000L;
            for (String line; waiting == 0 && (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                if (line.strip().equals("stop")) {
                    server.stop();
                    return;
                }
                waiting = server.run(line);
            }
            server.scheduler.tick();
            Thread.sleep(Math.max(0, (end - System.nanoTime()) / 1_000_000));
        }
    }

    /** Carries out one console line; returns the number of ticks to wait before the next one. */
    public int run(String line) {
        String[] words = line.strip().split("\\s+");
        String[] head = line.stripLeading().split("\\s+", 3);
        try {
            Player player = words.length < 2 || words[0].matches("join|wait") || words[1].equals("console") ? null : online(words[1]);
            switch (words[0]) {
                case "join" -> join(words[1], Arrays.copyOfRange(words, 2, words.length));
                case "quit" -> quit(player);
                case "perm" -> Arrays.stream(words, 2, words.length).forEach(change -> {
                    if (change.startsWith("+")) player.permissions.add(change.substring(1));
                    else player.permissions.remove(change.substring(1));
                });
                case "give" -> (words[2].equals("ender") ? player.getEnderChest() : player.getInventory()).setItem(
                        Integer.parseInt(words[3]), ItemStack.of(Material.valueOf(words[4]))
                                .asQuantity(words.length > 5 ? Integer.parseInt(words[5]) : 1));
                case "cmd" -> command(player == null ? console : player, head[2].strip(), false);
                case "tab" -> command(player, head[2], true);
                case "click" -> report(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]),
                        ClickType.valueOf(words[3]), words.length > 4 ? Integer.parseInt(words[4]) : -1));
                // As with clicks, an uncancelled drag moves nothing here, while Paper would spread
                // the cursor stack over the dragged slots.
                case "drag" -> report(new InventoryDragEvent(player.getOpenInventory(), DragType.valueOf(words[2]),
                        Arrays.stream(words, 3, words.length).map(Integer::valueOf).collect(Collectors.toSet())));
                case "close" -> player.closeInventory();
                case "drop" -> {
                    if (!report(new PlayerDropItemEvent(player))) player.setItemOnCursor(null);
                }
                case "swap" -> {
                    if (!report(new PlayerSwapHandItemsEvent(player))) {
                        // The stand-in's players always hold hotbar slot 0.
                        Inventory inventory = player.getInventory();
                        ItemStack main = inventory.getItem(0);
                        inventory.setItem(0, inventory.getItem(40));
                        inventory.setItem(40, main);
                    }
                }
                // Unlike Paper, death here only fires the event: no items drop, the inventories
                // stay as they are, and cancelling it changes nothing.
                case "die" -> pluginManager.callEvent(new PlayerDeathEvent(player));
                case "show" -> show(player);
                case "wait" -> {
                    return Integer.parseInt(words[1]);
                }
                default -> System.out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException ex) {
            System.out.println("Could not do that: " + ex);
        }
        return 0;
    }

    public void stop() {
        List.copyOf(pluginManager.plugins).forEach(pluginManager::disablePlugin);
        players.values().forEach(this::save);
        System.out.println("Server stopped");
    }

    private Player online(String name) {
        return Objects.requireNonNull(Bukkit.getPlayerExact(name), () -> name + " is not online");
    }

    private void join(String name, String[] permissions) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A second login under a name already online is refused here, whereas Paper kicks the
        // player already online and lets the new login in.
        if (players.containsKey(id)) throw new IllegalStateException(name + " is online already");
        Player player = new Player(name, id, new HashSet<>(List.of(permissions)));
        // The pre-login event runs on the console loop's thread here, unlike Paper, where it runs
        // off the main thread before the player exists.
        AsyncPlayerPreLoginEvent login = pluginManager.callEvent(new AsyncPlayerPreLoginEvent(id, () -> player.connected));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            player.connected = false;
            System.out.println(name + " may not log in: " + plain(login.kickMessage()));
            return;
        }
        load(player);
        players.put(id, player);
        System.out.println(name + " joined (" + id + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        save(player);
        players.remove(player.getUniqueId());
        player.connected = false;
        System.out.println(player.getName() + " left");
    }

    private void command(CommandSender sender, String line, boolean complete) {
        String[] parts = line.split(" +", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = pluginManager.plugins.stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(parts[0])).filter(Objects::nonNull).findFirst().orElse(null);
        if (command == null) System.out.println("Unknown command: " + parts[0]);
        else if (complete) System.out.println("Completions: " + command.tabComplete(sender, parts[0], args));
        else command.execute(sender, parts[0], args);
    }

    private boolean report(Event event) {
        pluginManager.callEvent(event);
        System.out.println(event.getClass().getSimpleName() + (event.isCancelled() ? " cancelled" : " not cancelled"));
        return event.isCancelled();
    }

    private void show(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println(player.getName() + (top.title == null ? " has no view open" : " views " + plain(top.title)));
        if (top.title != null) print("view", top);
        print("own", player.getInventory());
        System.out.println("  cursor: " + player.getItemOnCursor());
    }

    private static void print(String label, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) System.out.println("  " + label + " " + slot + ": " + inventory.getItem(slot));
        }
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    private static Path file(Player player) {
        return MinecraftServer.getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUniqueId() + ".dat");
    }

    private static void load(Player player) {
        try {
            if (!Files.exists(file(player))) return;
            CompoundBinaryTag saved = BinaryTagIO.unlimitedReader().read(file(player), BinaryTagIO.Compression.GZIP);
            fill(player.getInventory(), saved.getList("Inventory"));
            for (int slot = 0; slot < EQUIPMENT.length; slot++) {
                if (saved.getCompound("equipment").get(EQUIPMENT[slot]) instanceof CompoundBinaryTag item)
                    player.getInventory().setItem(36 + slot, ItemStack.fromTag(item));
            }
            fill(player.getEnderChest(), saved.getList("EnderItems"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void fill(Inventory inventory, ListBinaryTag items) {
        for (BinaryTag tag : items) {
            CompoundBinaryTag item = (CompoundBinaryTag) tag;
            inventory.setItem(item.getByte("Slot"), ItemStack.fromTag(item));
        }
    }

    /** Rewrites the inventories in the player's file and keeps every other tag in it. */
    private void save(Player player) {
        try {
            Path file = file(player);
            CompoundBinaryTag saved = Files.exists(file)
                    ? BinaryTagIO.unlimitedReader().read(file, BinaryTagIO.Compression.GZIP) : CompoundBinaryTag.empty();
            CompoundBinaryTag.Builder equipment = CompoundBinaryTag.builder();
            for (int slot = 0; slot < EQUIPMENT.length; slot++) {
                ItemStack item = player.getInventory().getItem(36 + slot);
                if (item != null) equipment.put(EQUIPMENT[slot], item.toTag());
            }
            saved = saved.putInt("DataVersion", UnsafeValues.DATA_VERSION).put("Inventory", list(player.getInventory(), 36))
                    .put("equipment", equipment.build()).put("EnderItems", list(player.getEnderChest(), 27))
                    .put("bukkit", saved.getCompound("bukkit").putString("lastKnownName", player.getName()));
            Files.createDirectories(file.getParent());
            BinaryTagIO.writer().write(saved, file, BinaryTagIO.Compression.GZIP);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static ListBinaryTag list(Inventory inventory, int slots) {
        ListBinaryTag.Builder<CompoundBinaryTag> list = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) list.add(item.toTag().putByte("Slot", (byte) slot));
        }
        return list.build();
    }
}
