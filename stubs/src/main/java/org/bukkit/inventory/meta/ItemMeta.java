// Stand-in for Paper's ItemMeta (not Paper's code): names and lore are kept as plain text in the item's components.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ItemMeta {
    private CompoundBinaryTag components;

    public ItemMeta(CompoundBinaryTag components) {
        this.components = components;
    }

    public CompoundBinaryTag components() {
        return components;
    }

    public void displayName(Component name) {
        components = components.putString("minecraft:custom_name", plain(name));
    }

    /**
     * A null list throws here, whereas Paper treats null as removing the lore.
     */
    public void lore(List<? extends Component> lines) {
        components = components.put("minecraft:lore",
                ListBinaryTag.from(lines.stream().map(line -> StringBinaryTag.stringBinaryTag(plain(line))).toList()));
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }
}
