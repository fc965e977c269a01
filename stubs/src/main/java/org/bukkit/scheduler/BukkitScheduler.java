package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the game server's scheduler: runs the task at once, on the caller's thread. */
public class BukkitScheduler {

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        task.run();
    }
}
