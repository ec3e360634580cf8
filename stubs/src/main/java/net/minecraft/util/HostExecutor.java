// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A side's main thread (the client's render thread, the server thread): tasks from other threads
 * queue on it; a task from the thread itself runs at once, as the game's event loops do.
 */
public class HostExecutor {
    private final AtomicReference<Thread> thread = new AtomicReference<>();
    private final ThreadPoolExecutor executor;

    public HostExecutor(String name) {
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            thread.set(t);
            return t;
        });
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread.get();
    }

    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /** True when no task is queued or running. */
    public boolean isIdle() {
        return executor.getQueue().isEmpty() && executor.getActiveCount() == 0;
    }

    /** Waits for every task queued before this call. */
    public void flush() {
        if (isSameThread()) return;
        try {
            executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
