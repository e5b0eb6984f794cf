package com.evrolor.vaultlens;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class VaultLensCommand implements CommandExecutor, TabCompleter {
    private final VaultLensPlugin plugin;

    public VaultLensCommand(VaultLensPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("vaultlens.reload")) {
                VaultLensPlugin.message(sender, "You need permission: vaultlens.reload");
                return true;
            }
            plugin.reloadSettings();
            VaultLensPlugin.message(sender, "Settings reloaded from config.yml.");
            return true;
        }
        if (args.length < 1 || args.length > 2) {
            VaultLensPlugin.message(sender, "Usage: /" + label + " <player|uuid> [inventory|ender] or /" + label + " reload");
            return true;
        }
        if (!(sender instanceof Player viewer)) {
            VaultLensPlugin.message(sender, "Only a player can open a view.");
            return true;
        }
        ViewKind kind = args.length == 2 ? ViewKind.parse(args[1]) : ViewKind.INVENTORY;
        if (kind == null) {
            VaultLensPlugin.message(sender, "Unknown view: " + args[1] + ". Use inventory or ender.");
            return true;
        }
        PlayerTarget target = target(args[0]);
        if (target != null) plugin.open(viewer, target, kind);
        else if (!plugin.index().ready()) {
            VaultLensPlugin.message(sender, "Saved player names are still being indexed. Wait a moment or use the UUID.");
        } else VaultLensPlugin.message(sender, "No player named " + args[0] + " is known here.");
        return true;
    }

    /**
     * Online names first, then a UUID, then a saved player's name from the index.
     */
    private PlayerTarget target(String text) {
        Player online = Bukkit.getPlayerExact(text);
        if (online != null) return new PlayerTarget(online.getUniqueId(), online.getName());
        UUID id = PlayerIndex.parseUuid(text).or(() -> plugin.index().find(text)).orElse(null);
        if (id == null) return null;
        Player player = Bukkit.getPlayer(id);
        return new PlayerTarget(id, player != null ? player.getName() : plugin.index().name(id));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Stream<String> options = switch (args.length) {
            case 1 -> Stream.concat(Stream.of("reload"), plugin.index().names().stream());
            case 2 -> Stream.of("inventory", "ender");
            default -> Stream.empty();
        };
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).distinct().sorted().toList();
    }
}
