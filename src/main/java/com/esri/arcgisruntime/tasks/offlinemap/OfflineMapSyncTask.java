/*
 * Loadable wrapper around a core offline map sync task for a map that has already been taken
 * offline. Loading is delegated to a LoadableImpl, whose request callback sends core requests
 * through a RequestHandler with this task as the resource. Update checks and default sync
 * parameters return futures that convert the core result into public types. syncOfflineMap returns
 * a job preset with the task's credential and request configuration. Portal items the core adds to
 * the task are wrapped and given the same settings when they appear, and the map and update
 * capabilities are built lazily and cached.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.internal.loadable.LoadableImpl;
import com.esri.arcgisruntime.internal.request.RequestHandler;
import com.esri.arcgisruntime.internal.util.Preconditions;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreArrayObservable;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreElementAddedListener;
import com.esri.arcgisruntime.internal.jni.CoreOfflineMapSyncTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;

import java.util.ArrayList;

public final class OfflineMapSyncTask implements Loadable, RemoteResource {

  private final RequestHandler mRequestHandler = new RequestHandler();
  private final CoreOfflineMapSyncTask mCoreOfflineMapSyncTask;
  private final LoadableImpl mLoadableInner;

  /**
   * Wrappers of the portal items the core adds to this task, appended while holding this list's
   * lock.
   */
  private final ArrayList<PortalItem> mPortalItems = new ArrayList<>();
  private final CoreElementAddedListener mCorePortalItemAddedCallbackListener = this::onPortalItemAdded;

  private ArcGISMap mMap;
  private OfflineMapUpdateCapabilities mOfflineMapUpdateCapabilities;
  /**
   * Read when a portal item appears and when syncOfflineMap creates a job, so a value set later
   * does not reach objects already configured.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  /**
   * The null check sits in a static helper because the public constructor must call this(...) as
   * its first statement.
   */
  private static CoreOfflineMapSyncTask createCoreTask(ArcGISMap map) {
    Preconditions.checkNotNull(map, "map");
    return new CoreOfflineMapSyncTask(map.getInternal());
  }

  public OfflineMapSyncTask(ArcGISMap map) {
    this(OfflineMapSyncTask.createCoreTask(map));
    // Caching the caller's map lets getMap return that same object instead of a new wrapper around
    // the core map.
    this.mMap = map;
  }

  @Override
  public void addDoneLoadingListener(Runnable listener) {
    mLoadableInner.addDoneLoadingListener(listener);
  }

  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
    mLoadableInner.addLoadStatusChangedListener(listener);
  }

  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  @Override
  public Credential getCredential() {
    return mCredential;
  }

  @Override
  public void setCredential(Credential credential) {
    mCredential = credential;
  }

  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  public ArcGISMap getMap() {
    // Only tasks built through createFromInternal reach this with no map. While mMap is null, each
    // call wraps the core task's map again.
    if (mMap == null) {
      mMap = ArcGISMap.createFromInternal(mCoreOfflineMapSyncTask.getMap());
    }

    return mMap;
  }

  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    mRequestConfiguration = requestConfiguration;
  }

  @Override
  public String getUri() {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  @Override
  public boolean removeDoneLoadingListener(Runnable listener) {
    return mLoadableInner.removeDoneLoadingListener(listener);
  }

  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
    return mLoadableInner.removeLoadStatusChangedListener(listener);
  }

  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  public ListenableFuture<OfflineMapUpdatesInfo> checkForUpdatesAsync() {
    // The core call starts the check. The future completes with convertResult's value, which pulls
    // the updates info out of the generic core element.
    return new CoreElementFuture<OfflineMapUpdatesInfo>(
        mCoreOfflineMapSyncTask.checkForUpdates()) {
      @Override
      protected OfflineMapUpdatesInfo convertResult(CoreElement result) {
        return OfflineMapUpdatesInfo.createFromInternal(result.getOfflineMapUpdatesInfo());
      }
    };
  }

  public ListenableFuture<OfflineMapSyncParameters> createDefaultOfflineMapSyncParametersAsync() {
    // Same pattern as checkForUpdatesAsync: the core element is unpacked into public sync
    // parameters when the future completes.
    return new CoreElementFuture<OfflineMapSyncParameters>(
        mCoreOfflineMapSyncTask.createDefaultOfflineMapSyncParameters()) {
      @Override
      protected OfflineMapSyncParameters convertResult(CoreElement result) {
        return OfflineMapSyncParameters.createFromInternal(result.getOfflineMapSyncParameters());
      }
    };
  }

  public OfflineMapUpdateCapabilities getUpdateCapabilities() {

    // Only a non-null value is cached; until then, every call asks the core task again.
    if (mOfflineMapUpdateCapabilities == null) {
      mOfflineMapUpdateCapabilities =
          OfflineMapUpdateCapabilities.createFromInternal(mCoreOfflineMapSyncTask.getUpdateCapabilities());
    }

    return mOfflineMapUpdateCapabilities;
  }

  public OfflineMapSyncJob syncOfflineMap(OfflineMapSyncParameters parameters) {

    // Rejects null parameters before any core call, because parameters.getInternal() is needed for
    // the sync.
    Preconditions.checkNotNull(parameters, "parameters");

    // A null core job produces a null wrapper, so the settings below are applied only when a job
    // exists.
    OfflineMapSyncJob job =
        OfflineMapSyncJob.createFromInternal(mCoreOfflineMapSyncTask.syncOfflineMap(parameters.getInternal()));

    if (job != null) {
      // The task's credential and request configuration at this moment are copied onto the job.
      // The task's setters do not reach jobs already returned from here.
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
    }
    return job;
  }

  private void onPortalItemAdded(long index, CoreElement coreElement) {
    // The core element carries a portal item, which is wrapped before it is stored and configured.
    PortalItem portalItem = PortalItem.createFromInternal(coreElement.getPortalItem());

    synchronized (mPortalItems) {
      mPortalItems.add(portalItem);
    }

    Portal portal = portalItem.getPortal();

    // The request configuration is applied even when null, while a null credential is skipped so
    // the portal keeps its own.
    portal.setRequestConfiguration(mRequestConfiguration);

    if (mCredential != null) {
      portal.setCredential(mCredential);
    }

  }

  private void handleRequest(final CoreRequest coreRequest) {
    // Passes the core request to this task's RequestHandler, together with this task as the
    // resource the request belongs to.
    mRequestHandler.handleRequest(coreRequest, this);
  }

  private OfflineMapSyncTask(CoreOfflineMapSyncTask coreOfflineMapSyncTask) {
    mCoreOfflineMapSyncTask = coreOfflineMapSyncTask;
    // LoadableImpl gets dispatchRequest as its request callback, so requests the core raises
    // during loading end up in handleRequest.
    mLoadableInner = new LoadableImpl(this, mCoreOfflineMapSyncTask, this::dispatchRequest);

    CoreArrayObservable portalItemsObservable =
        mCoreOfflineMapSyncTask.getPortalItems();

    // Items present before the listener is registered would never be wrapped or configured, so a
    // non-empty array is treated as an internal error.
    if (!portalItemsObservable.isEmpty()) {
      throw new IllegalStateException("Internal error: OfflineMapSyncTask " +
          "constructor expected array of portal items to be empty");
    }

    // mCorePortalItemAddedCallbackListener was set by its field initializer before this
    // constructor body ran, so a real listener is registered here.
    portalItemsObservable.setElementAddedCallbackListener(mCorePortalItemAddedCallbackListener);
  }

  public static OfflineMapSyncTask createFromInternal(CoreOfflineMapSyncTask coreOfflineMapSyncTask) {
    // Returns null for a null core task. A task made here starts with no cached map, so getMap
    // builds one on demand.
    return coreOfflineMapSyncTask != null ? new OfflineMapSyncTask(coreOfflineMapSyncTask) : null;
  }

  /**
   * The method reference handed to LoadableImpl; it simply forwards to handleRequest.
   */
  private void dispatchRequest(CoreRequest coreRequest) {
    handleRequest(coreRequest);
  }
}
