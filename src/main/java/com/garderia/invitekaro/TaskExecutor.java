/*
 * Runs tasks on a shared scheduled pool, with an optional delay, and lets at most one task per key
 * be dispatched at a time. enqueue submits a task when no dispatched task holds its key, and
 * otherwise leaves it waiting in pendingTasks. When a keyed task finishes, it removes itself and
 * enqueues the next waiting task with the same key, with its delay shortened by the time already
 * waited. The list is only touched while holding the TaskExecutor class lock.
 */
package com.garderia.invitekaro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskExecutor {

    /**
     * Twice the processor count; because this is a scheduled pool, delayed submissions are
     * accepted.
     */
    public static final Executor threadPool =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    private static Executor executor = threadPool;

    private TaskExecutor() {
    }

    /**
     * A positive delay needs a ScheduledExecutorService; a plain Executor returns no Future.
     */
    private static Future<?> submitTask(Runnable runnable, long delay)
    {
        if (delay > 0)
        {
            if (!(executor instanceof ScheduledExecutorService))
            {
                throw new IllegalArgumentException(
                        "The executor set does not support scheduling");
            }
            return ((ScheduledExecutorService) executor).schedule(runnable, delay, TimeUnit.MILLISECONDS);
        }
        else
        {
            if (executor instanceof ExecutorService)
            {
                return ((ExecutorService) executor).submit(runnable);
            }
            else
            {
                executor.execute(runnable);
                return null;
            }
        }
    }

    public static abstract class DelayedTask implements Runnable {
        private AtomicBoolean executed = new AtomicBoolean();
        private String name;
        private long delay;
        private long deadline;
        private String key;
        private Future<?> future;
        private boolean dispatched;

        public DelayedTask(String name, long delay, String key) {

            // Empty strings leave the field null, so only a real name or key counts in the checks
            // below.
            if (!"".equals(name)) this.name = name;

            if (delay > 0) {
                this.delay = delay;
                // The absolute deadline lets a waiting task's delay be recomputed when it is
                // finally dispatched.
                deadline = System.currentTimeMillis() + delay;
            }

            if (!"".equals(key)) this.key = key;
        }

        private void finishTask()
        {
            // A task with neither name nor key was never added to pendingTasks, so there is
            // nothing to release.
            if (name == null && key == null)
            {
                return;
            }

            currentTaskName.set(null);

            synchronized (TaskExecutor.class)
            {
                pendingTasks.remove(this);
                if (key != null)
                {
                    DelayedTask next = takeTask(key);
                    if (next != null)
                    {
                        if (next.delay != 0)
                        {
                            // Example: a 5000 ms task enqueued at t=0 and released at t=3000 runs
                            // after 2000 ms; released after its deadline, it runs at once.
                            next.delay = Math.max(0,
                                    next.deadline - System.currentTimeMillis());
                        }
                        enqueue(next);
                    }
                }
            }
        }

        public abstract void doWork();

        @Override
        public void run()
        {
            // Makes the body run at most once, even if the same task is submitted more than once.
            if (executed.getAndSet(true)) return;

            try
            {
                // Records on this thread which key is being worked on; finishTask clears it.
                currentTaskName.set(key);
                doWork();
            }
            finally
            {
                finishTask();
            }
        }
    }

    private static final List<DelayedTask> pendingTasks = new ArrayList<>();

    private static final ThreadLocal<String> currentTaskName = new ThreadLocal<>();

    public static synchronized void enqueue(DelayedTask task)
    {
        Future<?> future = null;
        boolean ranBefore = task.executed.get();

        // A task without a key is always submitted straight away.
        if (task.key == null || !hasActiveTask(task.key))
        {
            //no active task with the same key,
            //enqueue the task.
            task.dispatched = true;
            future = submitTask(task, task.delay);
        }

        // A task that had already run before this call is not added, so it cannot linger in the
        // list. One that starts on the pool meanwhile is added: it holds its key until it finishes.
        if ((task.name != null || task.key != null)
                && !ranBefore)
        {
            task.future = future;
            pendingTasks.add(task);
        }
    }

    /**
     * Only dispatched tasks count, so waiting tasks never block their own key.
     */
    private static boolean hasActiveTask(String key)
    {
        for (DelayedTask task : pendingTasks)
        {
            if (task.dispatched && key.equals(task.key))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the earliest-added task with this key, so waiting tasks run in the order they were
     * enqueued.
     */
    private static DelayedTask takeTask(String key)
    {
        int count = pendingTasks.size();

        for (int i = 0; i < count; i++)
        {
            if (key.equals(pendingTasks.get(i).key))
            {
                return pendingTasks.remove(i);
            }
        }
        return null;
    }
}
