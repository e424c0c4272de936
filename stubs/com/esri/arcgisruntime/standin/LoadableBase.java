// Stand-in for the map SDK: the shared load state machine of every Loadable.
package com.esri.arcgisruntime.standin;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class LoadableBase implements Loadable {

  private final List<Runnable> doneListeners = new ArrayList<>();
  private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
  private ArcGISRuntimeException loadError;
  private int attempt;

  /** Does the loading work, on a background thread. */
  protected abstract void onLoad() throws Exception;

  @Override
  public void loadAsync() {
    start(false);
  }

  @Override
  public void retryLoadAsync() {
    start(true);
  }

  private void start(boolean retry) {
    final int thisAttempt;
    synchronized (this) {
      boolean canStart = loadStatus == LoadStatus.NOT_LOADED
          || (retry && loadStatus == LoadStatus.FAILED_TO_LOAD);
      if (!canStart) {
        return;
      }
      loadStatus = LoadStatus.LOADING;
      loadError = null;
      thisAttempt = ++attempt;
    }
    Background.execute(() -> {
      ArcGISRuntimeException error = null;
      try {
        onLoad();
      } catch (Throwable t) {
        error = ArcGISRuntimeException.wrap(t);
      }
      finish(thisAttempt, error);
    });
  }

  @Override
  public void cancelLoad() {
    int current;
    synchronized (this) {
      if (loadStatus != LoadStatus.LOADING) {
        return;
      }
      current = attempt;
    }
    finish(current, new ArcGISRuntimeException(-1, "Load cancelled", null));
  }

  private void finish(int thisAttempt, ArcGISRuntimeException error) {
    List<Runnable> toRun;
    synchronized (this) {
      if (thisAttempt != attempt || loadStatus != LoadStatus.LOADING) {
        return;
      }
      attempt++;
      loadError = error;
      loadStatus = error == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD;
      toRun = new ArrayList<>(doneListeners);
      doneListeners.clear();
      notifyAll();
    }
    // Listeners run on the thread that finishes the load, either the background worker or the
    // caller of cancelLoad. The SDK for Android instead calls done-loading listeners on the UI
    // thread.
    for (Runnable listener : toRun) {
      listener.run();
    }
  }

  /** Marks the resource loaded without loading it (it was made from data already at hand). */
  protected synchronized void setLoaded() {
    loadStatus = LoadStatus.LOADED;
    loadError = null;
  }

  @Override
  public synchronized LoadStatus getLoadStatus() {
    return loadStatus;
  }

  @Override
  public synchronized ArcGISRuntimeException getLoadError() {
    return loadError;
  }

  @Override
  public void addDoneLoadingListener(Runnable listener) {
    synchronized (this) {
      if (loadStatus != LoadStatus.LOADED && loadStatus != LoadStatus.FAILED_TO_LOAD) {
        doneListeners.add(listener);
        return;
      }
    }
    // A resource that has already finished runs the listener at once on the calling thread, rather
    // than on the UI thread as in the SDK.
    listener.run();
  }

  @Override
  public synchronized boolean removeDoneLoadingListener(Runnable listener) {
    return doneListeners.remove(listener);
  }

  /** Loads (if needed) and waits, for background work that needs the loaded state. */
  public void loadAndWait() {
    CountDownLatch latch = new CountDownLatch(1);
    addDoneLoadingListener(latch::countDown);
    loadAsync();
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw ArcGISRuntimeException.wrap(e);
    }
    if (getLoadStatus() != LoadStatus.LOADED) {
      throw getLoadError();
    }
  }
}
