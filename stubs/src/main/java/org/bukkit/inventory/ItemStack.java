// Stand-in for Paper's ItemStack (not Paper's code): a material, an amount and the item's components as NBT.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {
    private final Material type;
    private final int amount;
    private CompoundBinaryTag components;

    private ItemStack(Material type, int amount, CompoundBinaryTag components) {
        this.type = type;
        this.amount = amount;
        this.components = components;
    }

    public static ItemStack of(Material type) {
        return new ItemStack(type, 1, CompoundBinaryTag.empty());
    }

    public boolean isEmpty() {
        return type == Material.AIR || amount <= 0;
    }

    @Override
    public ItemStack clone() {
        return asQuantity(amount);
    }

    public int getAmount() {
        return amount;
    }

    public ItemStack asQuantity(int quantity) {
        return new ItemStack(type, quantity, components);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && components.equals(other.components);
    }

    public int getMaxStackSize() {
        // Only the material's limit is used; Paper also honours a max_stack_size component on the
        // item.
        return type.maxStackSize;
    }

    /**
     * Always returns true, even for air, whereas Paper returns false when the item has no meta to
     * edit.
     */
    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        ItemMeta meta = new ItemMeta(components);
        editor.accept(meta);
        components = meta.components();
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, components);
    }

    /** One item compound, as the server's saved player files hold it. */
    public CompoundBinaryTag toTag() {
        CompoundBinaryTag tag = CompoundBinaryTag.builder().putString("id", "minecraft:" + type.name().toLowerCase(Locale.ROOT))
                .putInt("count", amount).build();
        return components.isEmpty() ? tag : tag.put("components", components);
    }

    public static ItemStack fromTag(CompoundBinaryTag tag) {
        Material type = Material.valueOf(tag.getString("id").replace("minecraft:", "").toUpperCase(Locale.ROOT));
        return new ItemStack(type, tag.getInt("count"), tag.getCompound("components"));
    }

    public byte[] serializeAsBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(toTag().putInt("DataVersion", UnsafeValues.DATA_VERSION), out, BinaryTagIO.Compression.GZIP);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            // The DataVersion that serializeAsBytes writes is never read, so older data is not
            // upgraded as Paper's data converters would do.
            return fromTag(BinaryTagIO.reader().read(new ByteArrayInputStream(bytes), BinaryTagIO.Compression.GZIP));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String toString() {
        String text = type + " x" + amount;
        if (components.contains("minecraft:custom_name")) text += " \"" + components.getString("minecraft:custom_name") + "\"";
        for (BinaryTag line : components.getList("minecraft:lore")) text += " | " + ((StringBinaryTag) line).value();
        return text;
    }
}
