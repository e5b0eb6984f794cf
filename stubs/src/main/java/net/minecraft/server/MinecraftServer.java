// Stand-in for Minecraft's MinecraftServer (not Minecraft's code): where the world folder of the running server is.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;

import org.bukkit.Bukkit;

public final class MinecraftServer {
    private static final MinecraftServer SERVER = new MinecraftServer();

    public static MinecraftServer getServer() {
        return SERVER;
    }

    public Path getWorldPath(LevelResource resource) {
        // Always "world" here; Minecraft follows level-name.
        return Bukkit.getServer().getWorldContainer().toPath().resolve("world").resolve(resource.id());
    }
}
