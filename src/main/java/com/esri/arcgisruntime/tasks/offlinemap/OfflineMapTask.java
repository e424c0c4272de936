/*
 * Loadable wrapper around a core offline map task that takes an online web map, or the portal item
 * behind one, offline. It returns futures that convert core results into default download and
 * generate parameters, parameter overrides, offline capabilities and the list of preplanned areas.
 * It starts download and generate jobs through wrappers that give each new job the task's
 * credential, request configuration and URI. Loading is delegated to a LoadableImpl whose core
 * requests reach a RequestHandler with this task as the resource. The online map and portal item
 * are cached; when the task starts without a map, the core's map-loaded callback builds the map
 * wrapper.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.internal.loadable.LoadableImpl;
import com.esri.arcgisruntime.internal.request.RequestHandler;
import com.esri.arcgisruntime.internal.util.Preconditions;
import com.esri.arcgisruntime.internal.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.jni.CoreDownloadPreplannedOfflineMapJob;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreGenerateOfflineMapJob;
import com.esri.arcgisruntime.internal.jni.CoreMapLoadedListener;
import com.esri.arcgisruntime.internal.jni.CoreOfflineMapTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;

import java.util.List;

public final class OfflineMapTask implements Loadable, RemoteResource {

  private final RequestHandler mRequestHandler = new RequestHandler();
  private final CoreOfflineMapTask mCoreOfflineMapTask;
  private final LoadableImpl mLoadableInner;

  private ArcGISMap mMap;
  private PortalItem mPortalItem;
  /**
   * Together with mRequestConfiguration, it is copied onto each job when the job is created;
   * changing it later does not touch jobs already returned.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  /**
   * The null check lives in a static helper because the constructor must call this(...) before any
   * statement of its own.
   */
  private static CoreOfflineMapTask createCoreTask(ArcGISMap onlineMap) {
    Preconditions.checkNotNull(onlineMap, "onlineMap");
    return new CoreOfflineMapTask(onlineMap.getInternal());
  }

  public OfflineMapTask(ArcGISMap onlineMap) {
    this(OfflineMapTask.createCoreTask(onlineMap));

    // Caching the caller's map lets getOnlineMap and getUri work from this object rather than from
    // a fresh wrapper of the core map.
    this.mMap = onlineMap;

    // A map whose item is null, or of any other type, fails the instanceof test and is rejected;
    // the core task already exists at this point.
    if (!(onlineMap.getItem() instanceof PortalItem)) {
      throw new IllegalArgumentException("onlineMap must be a web map");
    }

    // The map's own portal item is cached, so getPortalItem returns it without asking the core
    // task.
    this.mPortalItem = (PortalItem) onlineMap.getItem();
  }

  private static CoreOfflineMapTask createCoreTaskFromItem(PortalItem portalItem) {
    Preconditions.checkNotNull(portalItem, "portalItem");
    return new CoreOfflineMapTask(portalItem.getInternal());
  }

  public OfflineMapTask(PortalItem portalItem) {
    this(OfflineMapTask.createCoreTaskFromItem(portalItem));
    // No map is cached here. getOnlineMap builds it from the core task on its first call or when
    // the core reports the map loaded.
    this.mPortalItem = portalItem;
  }

  public ArcGISMap getOnlineMap() {
    // While mMap is null, each call wraps the core task's online map again; the first non-null
    // wrapper is kept.
    if (mMap == null) {
      mMap = ArcGISMap.createFromInternal(mCoreOfflineMapTask.getOnlineMap());
    }

    return mMap;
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
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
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
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    mRequestConfiguration = requestConfiguration;
  }

  @Override
  public String getUri() {
    // Goes through getOnlineMap, so calling this can create and cache the map wrapper as a side
    // effect.
    ArcGISMap onlineMap = getOnlineMap();

    if (onlineMap == null) {
      return null;
    }

    // The URI comes from the map's core object rather than from the public map wrapper.
    return onlineMap.getInternal().getUri();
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

  public ListenableFuture<DownloadPreplannedOfflineMapParameters> createDefaultDownloadPreplannedOfflineMapParametersAsync(PreplannedMapArea preplannedMapArea) {

    // The area must be non-null because its core object is passed straight to the core call.
    Preconditions.checkNotNull(preplannedMapArea, "preplannedMapArea");

    // The core call starts the work, and convertResult unpacks the download parameters from the
    // generic core element when it completes.
    return new CoreElementFuture<DownloadPreplannedOfflineMapParameters>(
        mCoreOfflineMapTask.createDefaultDownloadPreplannedOfflineMapParameters(preplannedMapArea.getInternal())) {
      @Override
      protected DownloadPreplannedOfflineMapParameters convertResult(CoreElement result) {
        return DownloadPreplannedOfflineMapParameters.createFromInternal(
            result.getDownloadPreplannedOfflineMapParameters());
      }
    };
  }

  public ListenableFuture<GenerateOfflineMapParameters> createDefaultGenerateOfflineMapParametersAsync(Geometry geometry) {
    // The null check reports the argument as areaOfInterest, the same name the three-argument
    // overload uses.
    Preconditions.checkNotNull(geometry, "areaOfInterest");

    return new CoreElementFuture<GenerateOfflineMapParameters>(
        mCoreOfflineMapTask.createDefaultGenerateOfflineMapParameters(geometry.getInternal())) {
      @Override
      protected GenerateOfflineMapParameters convertResult(CoreElement result) {
        return GenerateOfflineMapParameters.createFromInternal(
          result.getGenerateOfflineMapParameters());
      }
    };
  }

  /**
   * Create a set of default parameters for offline map generation over a given area of interest with
   * the given min and max scales.
   *
   * @param areaOfInterest the desired area for the offline map
   * @param minScale the minimum map scale for the desired offline map
   * @param maxScale the maximum map scale for the desired offline map
   */
  public ListenableFuture<GenerateOfflineMapParameters> createDefaultGenerateOfflineMapParametersAsync(Geometry areaOfInterest, double minScale, double maxScale) {

    Preconditions.checkNotNull(areaOfInterest, "areaOfInterest");
    Preconditions.checkArgument(minScale, "minScale");
    Preconditions.checkArgument(maxScale, "maxScale");

    // Same conversion as the one-argument overload; only the core call also receives the minimum
    // and maximum scales.
    return new CoreElementFuture<GenerateOfflineMapParameters>(
        mCoreOfflineMapTask.createDefaultGenerateOfflineMapParameters(areaOfInterest.getInternal(), minScale, maxScale)) {
      @Override
      protected GenerateOfflineMapParameters convertResult(CoreElement result) {
        return GenerateOfflineMapParameters.createFromInternal(
          result.getGenerateOfflineMapParameters());
      }
    };
  }

  /**
   * Create a set of parameter overrides for offline map generation from the given parameters.
   *
   * @param parameters the currently defined parameters
   */
  public ListenableFuture<GenerateOfflineMapParameterOverrides> createGenerateOfflineMapParameterOverridesAsync(GenerateOfflineMapParameters parameters) {

    Preconditions.checkNotNull(parameters, "parameters");

    // The core derives the overrides from the given parameters' core object, and the result is
    // wrapped as public overrides.
    return new CoreElementFuture<GenerateOfflineMapParameterOverrides>(
        mCoreOfflineMapTask.createGenerateOfflineMapParameterOverrides(parameters.getInternal())) {
      @Override
      protected GenerateOfflineMapParameterOverrides convertResult(CoreElement result) {
        return GenerateOfflineMapParameterOverrides.createFromInternal(
            result.getGenerateOfflineMapParameterOverrides());
      }
    };
  }

  public ListenableFuture<OfflineMapCapabilities> getOfflineMapCapabilitiesAsync(GenerateOfflineMapParameters parameters) {

    Preconditions.checkNotNull(parameters, "parameters");

    // Capabilities are computed for the given parameters and converted from the core element when
    // the future completes.
    return new CoreElementFuture<OfflineMapCapabilities>(
        mCoreOfflineMapTask.getOfflineMapCapabilities(parameters.getInternal())) {
      @Override
      protected OfflineMapCapabilities convertResult(CoreElement result) {
        return OfflineMapCapabilities.createFromInternal(result.getOfflineMapCapabilities());
      }
    };
  }

  public ListenableFuture<List<PreplannedMapArea>> getPreplannedMapAreasAsync() {

    return new CoreElementFuture<List<PreplannedMapArea>>(
        mCoreOfflineMapTask.getPreplannedMapAreas()) {
      @Override
      protected List<PreplannedMapArea> convertResult(CoreElement result) {
        // The core returns a generic array, and SyncLayerResultUtil.toList turns it into the list
        // of preplanned areas.
        return SyncLayerResultUtil.toList(result.getArray());
      }
    };
  }

  public PortalItem getPortalItem() {
    // Set already by either public constructor; only tasks from createFromInternal reach the core
    // here. While it stays null, each call asks again.
    if (mPortalItem == null) {
      mPortalItem = PortalItem.createFromInternal(mCoreOfflineMapTask.getPortalItem());
    }

    return mPortalItem;
  }

  @Deprecated
  public DownloadPreplannedOfflineMapJob downloadPreplannedOfflineMap(PreplannedMapArea area, String downloadDirectoryPath) {

    // Both deprecated overloads pass the area itself to wrapDownloadJob, so the job wrapper is
    // built with the area rather than with download parameters.
    Preconditions.checkNotNull(area, "area");
    Preconditions.checkNotEmpty(downloadDirectoryPath, "downloadDirectoryPath");

    return wrapDownloadJob(
        mCoreOfflineMapTask.downloadPreplannedOfflineMap(
            area.getInternal(), downloadDirectoryPath), area);
  }

  public DownloadPreplannedOfflineMapJob downloadPreplannedOfflineMap(DownloadPreplannedOfflineMapParameters parameters, String offlineMapDirectory) {

    Preconditions.checkNotNull(parameters, "parameters");
    // Each directory argument in this class is validated under the name downloadDirectoryPath,
    // whatever its parameter is called.
    Preconditions.checkNotEmpty(offlineMapDirectory, "downloadDirectoryPath");

    // Passing the parameters selects the wrapDownloadJob overload that builds the job from
    // download parameters instead of an area.
    return wrapDownloadJob(
        mCoreOfflineMapTask.downloadPreplannedOfflineMap(
            parameters.getInternal(),
            offlineMapDirectory), parameters);
  }

  @Deprecated
  public DownloadPreplannedOfflineMapJob downloadPreplannedOfflineMap(PreplannedMapArea area, String offlineMapDirectory, boolean isPortalItem) {

    Preconditions.checkNotNull(area, "area");
    Preconditions.checkNotEmpty(offlineMapDirectory, "downloadDirectoryPath");

    // isPortalItem is handed to the core unchanged; the job wrapper still receives only the area.
    return wrapDownloadJob(
        mCoreOfflineMapTask.downloadPreplannedOfflineMap(
            area.getInternal(),
            offlineMapDirectory,
            isPortalItem), area);
  }

  public GenerateOfflineMapJob generateOfflineMap(GenerateOfflineMapParameters parameters, String offlineMapDirectory) {

    Preconditions.checkNotNull(parameters, "parameters");
    Preconditions.checkNotEmpty(offlineMapDirectory, "downloadDirectoryPath");

    // No overrides were given, so the job wrapper is created with null overrides.
    return wrapGenerateJob(
        mCoreOfflineMapTask.generateOfflineMap(
            parameters.getInternal(),
            offlineMapDirectory), parameters, null);
  }

  public GenerateOfflineMapJob generateOfflineMap(GenerateOfflineMapParameters parameters, String offlineMapDirectory, GenerateOfflineMapParameterOverrides parameterOverrides) {

    Preconditions.checkNotNull(parameters, "parameters");
    // Unlike the two-argument version, overrides are required here. They go both to the core call
    // and to the job wrapper.
    Preconditions.checkNotNull(parameterOverrides, "parameterOverrides");
    Preconditions.checkNotEmpty(offlineMapDirectory, "downloadDirectoryPath");

    return wrapGenerateJob(
        mCoreOfflineMapTask.generateOfflineMap(
            parameters.getInternal(),
            offlineMapDirectory,
            parameterOverrides.getInternal()), parameters, parameterOverrides);
  }

  private void dispatchRequest(CoreRequest coreRequest) {
    handleRequest(coreRequest);
  }

  private void handleRequest(final CoreRequest coreRequest) {
    mRequestHandler.handleRequest(coreRequest, this);
  }

  private OfflineMapTask(CoreOfflineMapTask coreOfflineMapTask) {
    mCoreOfflineMapTask = coreOfflineMapTask;
    // LoadableImpl gets dispatchRequest as its request callback, so core requests raised during
    // loading go through handleRequest.
    mLoadableInner = new LoadableImpl(this, mCoreOfflineMapTask, this::dispatchRequest);

    // resolve the online map once the core task reports it loaded
    mCoreOfflineMapTask.setMapLoadedCallbackListener(new CoreMapLoadedListener() {
      @Override
      public void onMapLoaded() {
        // The return value is ignored; the call only fills mMap. It has no effect when a
        // constructor already cached the caller's map.
        getOnlineMap();
      }
    });
  }

  public static OfflineMapTask createFromInternal(CoreOfflineMapTask coreOfflineMapTask) {
    // Returns null for a null core task. A task built here has neither map nor portal item cached
    // until it is requested.
    return coreOfflineMapTask != null ? new OfflineMapTask(coreOfflineMapTask) : null;
  }

  private GenerateOfflineMapJob wrapGenerateJob(CoreGenerateOfflineMapJob coreGenerateOfflineMapJob,
                                                GenerateOfflineMapParameters parameters,
                                                GenerateOfflineMapParameterOverrides parameterOverrides) {
    // The job receives this task, the parameters and the overrides. The overrides are null when
    // the two-argument generateOfflineMap started the job.
    GenerateOfflineMapJob job = GenerateOfflineMapJob.createFromInternal(coreGenerateOfflineMapJob, this, parameters, parameterOverrides);

    // Only a non-null job is configured. It gets the task's current credential and request
    // configuration, then a URI from getUri.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      // getUri may create and cache the online map wrapper here, and returns null when no map
      // wrapper exists.
      job.setUri(this.getUri());
    }

    return job;
  }

  private DownloadPreplannedOfflineMapJob wrapDownloadJob(CoreDownloadPreplannedOfflineMapJob coreDownloadPreplannedOfflineMapJob,
                                                          PreplannedMapArea preplannedMapArea) {
    // Used by both deprecated overloads; the job keeps the preplanned area it was started for.
    DownloadPreplannedOfflineMapJob job = DownloadPreplannedOfflineMapJob.createFromInternal(coreDownloadPreplannedOfflineMapJob, this, preplannedMapArea);
    configureJob(job);
    return job;
  }

  private DownloadPreplannedOfflineMapJob wrapDownloadJob(CoreDownloadPreplannedOfflineMapJob coreDownloadPreplannedOfflineMapJob,
                                                          DownloadPreplannedOfflineMapParameters parameters) {
    // Used by the parameters overload; the job keeps the download parameters it was started with.
    DownloadPreplannedOfflineMapJob job = DownloadPreplannedOfflineMapJob.createFromInternal(coreDownloadPreplannedOfflineMapJob, this, parameters);
    configureJob(job);
    return job;
  }

  /**
   * Shared by both download wrappers, it applies the same settings wrapGenerateJob does and leaves
   * a null job untouched.
   */
  private void configureJob(DownloadPreplannedOfflineMapJob job) {
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      // As in wrapGenerateJob, this can build the online map wrapper through getUri.
      job.setUri(this.getUri());
    }
  }
}
