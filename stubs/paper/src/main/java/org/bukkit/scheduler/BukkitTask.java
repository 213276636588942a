// Stand-in for Bukkit's BukkitTask: a task the stand-in scheduler holds.
package org.bukkit.scheduler;

public interface BukkitTask {
}
