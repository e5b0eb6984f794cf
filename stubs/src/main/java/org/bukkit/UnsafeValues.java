// Stand-in for Paper's UnsafeValues (not Paper's code): only the data version this stand-in writes its saves with.
package org.bukkit;

public final class UnsafeValues {
    public static final int DATA_VERSION = 4790;

    public int getDataVersion() {
        return DATA_VERSION;
    }
}
