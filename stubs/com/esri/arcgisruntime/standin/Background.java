// Stand-in for the map SDK: runs its asynchronous work on a background executor.
package com.esri.arcgisruntime.standin;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class Background {

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "map-sdk-stand-in");
    thread.setDaemon(true);
    return thread;
  });

  private Background() {
  }

  public static void execute(Runnable runnable) {
    EXECUTOR.execute(runnable);
  }

  /** Runs the work in the background; a failure is reported as an ArcGISRuntimeException. */
  public static <V> ListenableFuture<V> submit(Callable<V> work) {
    Task<V> task = new Task<>(work);
    EXECUTOR.execute(task);
    return task;
  }

  /** A future that is already done with the given value. */
  public static <V> ListenableFuture<V> done(V value) {
    Task<V> task = new Task<>(() -> value);
    task.run();
    return task;
  }

  private static final class Task<V> extends FutureTask<V> implements ListenableFuture<V> {

    private final List<Runnable> listeners = new ArrayList<>();

    Task(Callable<V> work) {
      super(() -> {
        try {
          return work.call();
        } catch (Throwable t) {
          throw ArcGISRuntimeException.wrap(t);
        }
      });
    }

    @Override
    public void addDoneListener(Runnable listener) {
      synchronized (listeners) {
        if (!isDone()) {
          listeners.add(listener);
          return;
        }
      }
      listener.run();
    }

    @Override
    public boolean removeDoneListener(Runnable listener) {
      synchronized (listeners) {
        return listeners.remove(listener);
      }
    }

    /**
     * Done listeners run on the thread that completes the task, or on the caller's own thread when
     * addDoneListener comes after completion. In the map SDK on Android, done listeners are called
     * on the main thread instead.
     */
    @Override
    protected void done() {
      List<Runnable> toRun;
      synchronized (listeners) {
        toRun = new ArrayList<>(listeners);
        listeners.clear();
      }
      for (Runnable listener : toRun) {
        listener.run();
      }
    }
  }

  /** Waits for a future inside background work, unwrapping its failure. */
  public static <V> V await(ListenableFuture<V> future) throws Exception {
    try {
      return future.get();
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      throw cause instanceof Exception ? (Exception) cause : e;
    }
  }
}
