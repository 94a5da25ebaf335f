package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks run on the server's main thread when their tick comes. */
public class BukkitScheduler {

    private record Task(long dueTick, Runnable runnable) { }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * Bukkit returns a BukkitTask that can cancel it, while this returns nothing and tasks cannot
     * be cancelled.
     */
    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        tasks.add(new Task(currentTick + Math.max(1, delayTicks), task));
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
        }
        due.forEach(task -> task.runnable().run());
    }
}
