// Stand-in for Paper's BukkitScheduler (not Paper's code): tasks run on the server thread when it ticks. Any
// thread may add one; a disabled plug-in may not.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final JavaPlugin plugin;
        final Runnable action;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(JavaPlugin plugin, Runnable action, long next, long period) {
            this.plugin = plugin;
            this.action = action;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    /**
     * A period of 0 or less runs the task once here, while Paper turns a period of 0 into 1 and
     * repeats every tick, leaving only negative periods as run-once.
     */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException(plugin.getName() + " is disabled and may not schedule tasks");
        Task added = new Task(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(added);
        return added;
    }

    /** One server tick: runs every task that is due, in the order they were added. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled || !task.plugin.isEnabled());
            due = tasks.stream().filter(task -> task.next <= tick).toList();
            tasks.removeIf(task -> task.next <= tick && task.period <= 0);
            due.forEach(task -> task.next = tick + task.period);
        }
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) continue;
            try {
                task.action.run();
            } catch (RuntimeException ex) {
                task.plugin.getLogger().log(Level.WARNING, "A task threw an exception", ex);
            }
        }
    }
}
