// Stand-in for Paper's BukkitTask (not Paper's code).
package org.bukkit.scheduler;

/**
 * Bukkit's interface also has getTaskId, getOwner, isSync and isCancelled.
 */
public interface BukkitTask {
    void cancel();
}
