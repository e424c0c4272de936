package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.apikey.ApiKeyResourceImpl;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.arcgisservices.ArcGISMapServiceInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreExportTileCacheTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreTask;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;

/**
 * Exports offline tile cache packages.
 */
public final class ExportTileCacheTask implements Loadable, RemoteResource, ApiKeyResource {
  /**
   * The message contained in the IllegalArgumentException that is thrown if areaOfInterest is neither an Envelope
   * nor a Polygon.
   */
  public static final String MSG_ILLEGAL_AREA_OF_INTEREST = "areaOfInterest must be an Envelope or Polygon";
  private final CoreExportTileCacheTask mCoreExportTileCacheTask;
  private final LoadableImpl mLoadableInner;
  private final ApiKeyResourceImpl mApiKeyResourceImpl;

  private final RequestHandler mRequestHandler = new RequestHandler();
  private ArcGISMapServiceInfo mMapServiceInfo;
  /**
   * The credential and request configuration live only in these fields. They reach the core only
   * through the jobs this task creates.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  /**
   * @param url URL of a web service endpoint (MapServer), e.g:
   *     https://server.example/arcgis/rest/services/MyMapService/MapServer
   */
  public ExportTileCacheTask(String url) {
    this(createCoreTask(url));
  }

  private static CoreExportTileCacheTask createCoreTask(String url) {
    // An empty URL fails here, before any core task is built.
    Preconditions.checkNotEmpty(url, "url");
    return new CoreExportTileCacheTask(url);
  }

  /**
   * Loads the resource's state asynchronously.
   *
   * @see #getLoadStatus
   * @see #addDoneLoadingListener
   */
  @Override
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  /**
   * Adds a Runnable to the list of components that listen for the Loadable to finish loading.
   *
   * @param doneLoadingListener the Runnable
   * @see #removeDoneLoadingListener
   * @see #getLoadStatus
   * @see #loadAsync
   */
  @Override
  public void addDoneLoadingListener(Runnable doneLoadingListener) {
    mLoadableInner.addDoneLoadingListener(doneLoadingListener);
  }

  /**
   * Returns the load error in the event that the resource failed to load.
   *
   * @see #getLoadStatus
   * @see #loadAsync
   * @see #retryLoadAsync
   * @see #addLoadStatusChangedListener
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  /**
   * Returns the {@code LoadStatus} of this resource.
   *
   * @see #getLoadError
   * @see #loadAsync
   * @see #retryLoadAsync
   * @see #addLoadStatusChangedListener
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Retries a failed load.
   *
   * @see #loadAsync
   * @see #getLoadError
   * @see #addDoneLoadingListener
   * @see #addLoadStatusChangedListener
   */
  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Cancels a load.
   *
   * @see #loadAsync
   * @see #getLoadError
   * @see #addDoneLoadingListener
   */
  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Removes the specified Runnable from the list of components that listen for the Loadable to finish loading.
   *
   * @param doneLoadingListener the runnable to remove
   * @return {@code true} if the specified Runnable is removed from the listeners, {@code false} if the specified
   *     Runnable does not exist in the listeners
   * @see #addDoneLoadingListener
   * @see #loadAsync
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable doneLoadingListener) {
    return mLoadableInner.removeDoneLoadingListener(doneLoadingListener);
  }

  /**
   * Removes the specified LoadStatusChangedListener.
   *
   * @param loadStatusChangedListener the load status changed listener
   * @return {@code true} if the specified LoadStatusChangedListener is removed from the listeners, {@code false} if
   *     the specified LoadStatusChangedListener does not exist in the listeners
   * @see #addLoadStatusChangedListener
   * @see #getLoadStatus
   * @see #loadAsync
   */
  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    return mLoadableInner.removeLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * Adds a LoadStatusChangedListener to the list of components that listen to the changes to the LoadStatus of this
   * resource.
   *
   * @param loadStatusChangedListener the load status changed listener
   * @see #getLoadStatus
   * @see #removeLoadStatusChangedListener
   * @see #loadAsync
   */
  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    mLoadableInner.addLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * Gets an estimate of the tile cache size for the specified export parameters.
   *
   * @param parameters user provided parameters for the estimation calculations
   * @return a new EstimateTileCacheSizeJob job
   */
  public EstimateTileCacheSizeJob estimateTileCacheSize(ExportTileCacheParameters parameters) {
    Preconditions.checkNotNull(parameters, "exportTileCacheParameters");
    EstimateTileCacheSizeJob job = EstimateTileCacheSizeJob
        .createFromInternal(mCoreExportTileCacheTask.estimateTileCacheSize(parameters.getInternal()));
    // If no job is created, null is returned with nothing set on it.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
    }
    return job;
  }

  /**
   * Gets an estimate of the tile cache size for the specified export parameters.
   *
   * @param parameters user provided parameters for the estimation calculations
   * @return a new EstimateTileCacheSizeJob job
   * @deprecated use {@link #estimateTileCacheSize(ExportTileCacheParameters)} instead
   */
  @Deprecated
  public EstimateTileCacheSizeJob estimateTileCacheSizeAsync(ExportTileCacheParameters parameters) {
    Preconditions.checkNotNull(parameters, "exportTileCacheParameters");
    // Same behaviour as estimateTileCacheSize, which has no extra checks.
    EstimateTileCacheSizeJob job = EstimateTileCacheSizeJob
        .createFromInternal(mCoreExportTileCacheTask.estimateTileCacheSize(parameters.getInternal()));
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
    }
    return job;
  }

  /**
   * Create default parameters for the specified area of interest.
   *
   * @param areaOfInterest either an {@link Envelope} or a {@link Polygon}; must not be null
   * @param scale first scale value passed to the service
   * @param pixelBufferSize second scale value passed to the service
   * @return a future for the default ExportTileCacheParameters
   * @throws IllegalArgumentException if areaOfInterest is neither an Envelope nor a Polygon
   */
  public ListenableFuture<ExportTileCacheParameters> createDefaultExportTileCacheParametersAsync(
      Geometry areaOfInterest, double scale, double pixelBufferSize) {
    Preconditions.checkNotNull(areaOfInterest, "areaOfInterest");
    // The type check runs after the null check, so null fails in checkNotNull rather than with
    // MSG_ILLEGAL_AREA_OF_INTEREST. A Point, for example, throws IllegalArgumentException with
    // that message.
    if (!(areaOfInterest instanceof Envelope || areaOfInterest instanceof Polygon)) {
      throw new IllegalArgumentException(MSG_ILLEGAL_AREA_OF_INTEREST);
    }
    // scale and pixelBufferSize go to the core unchanged, with no range check here.
    CoreTask task = mCoreExportTileCacheTask.createDefaultExportTileCacheParameters(areaOfInterest.getInternal(),
        scale, pixelBufferSize);
    return new CoreElementFuture<ExportTileCacheParameters>(task) {
      @Override
      protected ExportTileCacheParameters convertElement(CoreElement element) {
        return ExportTileCacheParameters.createFromInternal(element.getExportTileCacheParameters());
      }
    };
  }

  /**
   * Exports a new offline tile cache package using the specified parameters.
   *
   * @param parameters user provided parameters to customize the exported tile cache
   * @param tileCachePath full file path of the exported tile cache
   * @return a new ExportTileCacheJob job
   */
  public ExportTileCacheJob exportTileCache(ExportTileCacheParameters parameters, String tileCachePath) {
    // The path is checked before the parameters. When both are null, the exception names
    // fileNameWithPath.
    Preconditions.checkNotNull(tileCachePath, "fileNameWithPath");
    Preconditions.checkNotNull(parameters, "exportTileCacheParameters");
    ExportTileCacheJob job = ExportTileCacheJob
        .createFromInternal(mCoreExportTileCacheTask.exportTileCache(parameters.getInternal(), tileCachePath));
    if (job != null) {
      // The job takes the task's current credential and configuration when it is created.
      // Replacing them on the task afterwards does not reach jobs that already exist.
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      // Export jobs also receive the service URI. Estimate jobs do not.
      job.setUri(mCoreExportTileCacheTask.getUri());
    }
    return job;
  }

  /**
   * Exports a new offline tile cache package using the specified parameters. The path must end with ".tpk".
   *
   * @param parameters user provided parameters to customize the exported tile cache
   * @param tileCachePath full file path of the exported tile cache
   * @return a new ExportTileCacheJob job
   * @deprecated use {@link #exportTileCache(ExportTileCacheParameters, String)} instead
   */
  @Deprecated
  public ExportTileCacheJob exportTileCacheAsync(ExportTileCacheParameters parameters, String tileCachePath) {
    Preconditions.checkNotNull(tileCachePath, "fileNameWithPath");
    Preconditions.checkNotNull(parameters, "exportTileCacheParameters");
    // Only this deprecated variant enforces the ".tpk" extension. exportTileCache accepts any
    // non-null path.
    Preconditions.checkFileExtension(tileCachePath, ".tpk", "fileNameWithPath");
    ExportTileCacheJob job = ExportTileCacheJob
        .createFromInternal(mCoreExportTileCacheTask.exportTileCache(parameters.getInternal(), tileCachePath));
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreExportTileCacheTask.getUri());
    }
    return job;
  }

  /**
   * Returns the resource's API key.
   *
   * @see #setApiKey(String)
   */
  @Override
  public String getApiKey() {
    return mApiKeyResourceImpl.getApiKey();
  }

  /**
   * Returns the credential.
   *
   * @see #setCredential
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Get an ArcGISMapServiceInfo describing this service.
   *
   * @return ArcGISMapServiceInfo object
   */
  public ArcGISMapServiceInfo getMapServiceInfo() {
    // Converted from the core on first call and cached. Later calls return the same object.
    if (mMapServiceInfo == null) {
      mMapServiceInfo = ArcGISMapServiceInfo.createFromInternal(mCoreExportTileCacheTask.getMapServiceInfo());
    }
    return mMapServiceInfo;
  }

  /**
   * Returns the {@link RequestConfiguration} set on this Task; it is also set on the jobs this Task creates.
   *
   * @see #setRequestConfiguration(RequestConfiguration)
   */
  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  /**
   * Returns the service (MapServer) URL.
   *
   * @return URL
   */
  @Override
  public String getUri() {
    return mCoreExportTileCacheTask.getUri();
  }

  /**
   * Sets the resource's API key.
   *
   * @param apiKey the input string
   * @see #getApiKey()
   */
  @Override
  public void setApiKey(String apiKey) {
    // Unlike the credential, the API key is held through mApiKeyResourceImpl, which wraps the core
    // task.
    mApiKeyResourceImpl.setApiKey(apiKey);
  }

  /**
   * Sets the Credential.
   *
   * @see #getCredential()
   */
  @Override
  public void setCredential(Credential credential) {
    mCredential = credential;
  }

  /**
   * Sets a {@link RequestConfiguration} on this Task; it is also set on the jobs this Task creates.
   *
   * @see #getRequestConfiguration()
   */
  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    mRequestConfiguration = requestConfiguration;
  }

  private ExportTileCacheTask(CoreExportTileCacheTask coreExportTileCacheTask) {
    mCoreExportTileCacheTask = coreExportTileCacheTask;
    // The core task is assigned first, and the helpers below wrap that same core object.
    mApiKeyResourceImpl = new ApiKeyResourceImpl(coreExportTileCacheTask);
    mLoadableInner = new LoadableImpl(this, coreExportTileCacheTask, this::handleRequest);
  }

  private void handleRequest(CoreRequest coreRequest) {
    dispatchRequest(coreRequest);
  }

  private void dispatchRequest(CoreRequest coreRequest) {
    // The task itself is passed as the RemoteResource for load requests. Its URI, credential and
    // request configuration are therefore what the handler can consult.
    mRequestHandler.handleRequest(coreRequest, this);
  }

  /**
   * Null in, null out. Otherwise a new wrapper is made, which starts with no credential or
   * configuration.
   */
  public static ExportTileCacheTask createFromInternal(CoreExportTileCacheTask coreExportTileCacheTask) {
    if (coreExportTileCacheTask == null) {
      return null;
    }
    return new ExportTileCacheTask(coreExportTileCacheTask);
  }
}
