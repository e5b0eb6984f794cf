// Stand-in for Paper's Event (not Paper's code): what the server hands its listeners, and whether one cancelled it.
package org.bukkit.event;

/**
 * Unlike Bukkit, every event here can be cancelled.
 */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
