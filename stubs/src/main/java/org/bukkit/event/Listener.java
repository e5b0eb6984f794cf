// Stand-in for Paper's Listener (not Paper's code).
package org.bukkit.event;

public interface Listener {
}
