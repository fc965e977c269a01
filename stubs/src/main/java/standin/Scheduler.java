package standin;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy program's scheduler: runAsync runs the task at once on the caller's
 * thread; schedule really delays and repeats; cancel cancels.
 */
public class Scheduler implements TaskScheduler {

    /**
     * One daemon thread runs every scheduled task in turn, so a slow task holds back the rest; the
     * proxy gives each task its own pooled thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private volatile Future<?> future = CompletableFuture.completedFuture(null);

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        public int getId() {
            return id;
        }

        public Plugin getOwner() {
            return owner;
        }

        public Runnable getTask() {
            return task;
        }

        public void cancel() {
            tasks.remove(id);
            future.cancel(false);
        }
    }

    public void cancel(int id) {
        Task task = tasks.get(id);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        // Anything the task throws reaches the caller, and the returned task is never put in
        // tasks, so cancel(plugin) doesn't count it.
        task.run();
        return new Task(owner, task);
    }

    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(owner, task);
        tasks.put(scheduled.id, scheduled);
        Runnable run = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
        scheduled.future = period > 0 ? executor.scheduleAtFixedRate(run, delay, period, unit)
                : executor.schedule(() -> { tasks.remove(scheduled.id); run.run(); }, delay, unit);
        return scheduled;
    }

    public Unsafe unsafe() {
        // Every plug-in gets the same single-thread executor, where the proxy hands each plug-in
        // its own.
        return plugin -> executor;
    }
}
