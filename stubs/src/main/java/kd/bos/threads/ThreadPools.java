// Stand-in for the host platform's kd.bos.threads.ThreadPools: creates named pools of daemon threads (fixed or cached)
// and runs one-off tasks; every task (also through the executor services) carries the submitter's RequestContext
// into its worker thread.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    /** Runs up to max(coreSize, maxSize) tasks at once, queues the rest; idle threads end after 60s. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        int size = Math.max(1, Math.max(coreSize, maxSize));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name)) {
            @Override
            public void execute(Runnable task) {
                super.execute(withContext(task));
            }
        };
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        ONCE.execute(withContext(task));
    }

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.set(ctx);
            task.run();
        };
    }

    static <T> Callable<T> withContext(Callable<T> task) {
        return withContext(task, RequestContext.get());
    }

    static <T> Callable<T> withContext(Callable<T> task, RequestContext ctx) {
        return () -> {
            RequestContext.set(ctx);
            return task.call();
        };
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
