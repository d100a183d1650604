// Stand-in for the Bukkit API (stubs/), not the real one: only what WexAuth calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the main thread, counted in ticks (20 a second), and async tasks on threads of their own. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, tick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
        return new BukkitTask(task, 0, 0);
    }

    /** Called by the server's main thread once a tick: runs the tasks that are due. */
    public void tick() {
        tick++;
        for (BukkitTask task : tasks) {
            if (task.cancelled) tasks.remove(task);
            else if (task.nextTick <= tick) {
                // Period 0 runs once here; Bukkit's runTaskTimer repeats it each tick.
                if (task.period > 0) task.nextTick += task.period;
                else tasks.remove(task);
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
