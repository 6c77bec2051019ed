// Stand-in for the host platform's kd.bos.threads.ThreadPool: a named pool running tasks on a real executor; each task
// runs under the RequestContext of the thread that submitted it, or the one given.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(ThreadPools.withContext(task));
    }

    /** Runs the task under the given context instead of the submitter's. */
    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(ThreadPools.withContext(task, ctx));
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(ThreadPools.withContext(task));
    }

    public void execute(Runnable task) {
        executor.execute(ThreadPools.withContext(task));
    }
}
