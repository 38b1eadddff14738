// Stand-in for the Bukkit API: runs tasks on a clock of 20 ticks a second that the Server advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private record Task(Runnable task, long due, long period) {
	}

	private final Map<Integer, Task> queue = new TreeMap<>();
	private long tick;
	private int lastId, running;

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		queue.put(++lastId, new Task(task, tick + delay, period));
		return lastId;
	}

	public void cancelTask(int id) {
		queue.remove(id);
	}

	public boolean isQueued(int id) {
		return queue.containsKey(id);
	}

	public boolean isCurrentlyRunning(int id) {
		return running == id;
	}

	public void tick() {
		tick++;
		for (int id : new ArrayList<>(queue.keySet())) {
			Task t = queue.get(id);
			if (t != null && t.due <= tick) {
				// Period 0 runs once here, where Bukkit repeats such a task every tick.
				if (t.period > 0) {
					queue.put(id, new Task(t.task, tick + t.period, t.period));
				} else {
					queue.remove(id);
				}
				running = id;
				// A task's exception propagates; Bukkit logs it.
				t.task.run();
				running = 0;
			}
		}
	}
}
