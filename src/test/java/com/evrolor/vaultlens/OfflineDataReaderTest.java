package com.evrolor.vaultlens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineDataReaderTest {
    @TempDir
    Path dir;
    private final UUID id = UUID.randomUUID();
    private OfflineDataReader reader;
    private Path file;
    private Path backup;

    @BeforeEach
    void save() throws Exception {
        new Server(dir.toFile());
        reader = new OfflineDataReader(1 << 20);
        file = dir.resolve("world/players/data/" + id + ".dat");
        backup = dir.resolve("backups/" + id + "/first.dat");
        Files.createDirectories(file.getParent());
        write(ListBinaryTag.from(Set.of(item(0))));
    }

    private static CompoundBinaryTag item(int slot) {
        return ItemStack.of(Material.DIAMOND).toTag().putByte("Slot", (byte) slot);
    }

    private void write(ListBinaryTag inventory) throws IOException {
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putInt("DataVersion", Bukkit.getUnsafe().getDataVersion())
                .putInt("XpLevel", 30).put("Inventory", inventory).put("EnderItems", ListBinaryTag.from(Set.of(item(3)))).build(),
                file, BinaryTagIO.Compression.GZIP);
    }

    @Test
    void savesKeepOtherTagsAndTheFirstBackup() throws Exception {
        byte[] before = Files.readAllBytes(file);
        OfflineDataReader.RawSnapshot saved = reader.read(id);
        ItemStack[] items = new ItemStack[43];
        items[9] = ItemStack.of(Material.DIAMOND);
        byte[] fingerprint = reader.save(id, saved, ViewKind.INVENTORY, items, backup);
        assertEquals(Set.of(9), reader.read(id).inventory().keySet());
        reader.save(id, new OfflineDataReader.RawSnapshot(null, null, 0, null, fingerprint, 0), ViewKind.INVENTORY, new ItemStack[43], backup);
        assertArrayEquals(before, Files.readAllBytes(backup));
        CompoundBinaryTag after = BinaryTagIO.reader().read(file, BinaryTagIO.Compression.GZIP);
        assertEquals(30, after.getInt("XpLevel"));
        assertEquals(Set.of(3), reader.read(id).enderChest().keySet());
        assertTrue(reader.read(id).inventory().isEmpty());
    }

    @Test
    void refusesAChangedFileAndOneOverTheLimit() throws Exception {
        OfflineDataReader.RawSnapshot saved = reader.read(id);
        write(ListBinaryTag.empty());
        byte[] changed = Files.readAllBytes(file);
        assertThrows(IOException.class, () -> reader.save(id, saved, ViewKind.ENDER, new ItemStack[27], backup));
        assertArrayEquals(changed, Files.readAllBytes(file));
        assertFalse(Files.exists(backup));
        reader.maxBytes(10);
        assertTrue(assertThrows(IOException.class, () -> reader.read(id)).getMessage().contains("max-player-data-mib"));
    }

    @Test
    void readsOlderArmourSlotsIntoTheEquipmentIndices() throws Exception {
        write(ListBinaryTag.from(Set.of(item(100), item(103), item(-106))));
        assertEquals(Set.of(36, 39, 40), reader.read(id).inventory().keySet());
    }
}
