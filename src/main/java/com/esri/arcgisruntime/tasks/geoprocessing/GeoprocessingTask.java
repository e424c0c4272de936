package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreGeoprocessingTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

/**
 * Represents a geoprocessing service.
 * <p>
 * To create a GeoprocessingTask object, you specify the URL identifying the geoprocessing service and load the
 * object. Once the object has been loaded, you can get information about the geoprocessing service and create
 * default parameters or a geoprocessing job.
 *
 * @see GeoprocessingJob
 * @see GeoprocessingParameters
 */
public final class GeoprocessingTask implements RemoteResource, Loadable {

  /**
   * Each task owns its own handler, so requests from the core object are made with this task's
   * credential and request configuration.
   */
  private final RequestHandler mRequestHandler = new RequestHandler();

  /**
   * Load status, load error, retry, cancel and the load listeners are all delegated to this
   * object.
   */
  private final LoadableImpl mLoadableInner;

  // RequestRequired listener
  private final RequestRequiredListener mCoreRequestRequiredCallbackListener;

  // core interface
  private final CoreGeoprocessingTask mCoreGeoprocessingTask;

  /**
   * Only stored here and read back through the RemoteResource getters. Null means not set.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  private GeoprocessingTaskInfo mGeoprocessingTaskInfo;

  /**
   * Creates a new GeoprocessingTask from a URL.
   *
   * @param url the String containing the URL
   */
  public GeoprocessingTask(String url) {
    // The URL is not checked here and is passed straight to the core object.
    this(new CoreGeoprocessingTask(url));
  }

  /**
   * Constructs the object using the provided core object.
   */
  private GeoprocessingTask(CoreGeoprocessingTask coreGeoprocessingTask) {
    // The listener is created first because the LoadableImpl below takes it. This class does not
    // register it on the core object itself.
    mCoreRequestRequiredCallbackListener = request -> handleRequestRequired(request);
    mCoreGeoprocessingTask = coreGeoprocessingTask;

    // Must run last, once the core object and listener fields are assigned, since both are handed
    // over here.
    mLoadableInner = new LoadableImpl(this, coreGeoprocessingTask, mCoreRequestRequiredCallbackListener);
  }

  /**
   * Creates a GeoprocessingTask from the provided core object.
   *
   * @return the GeoprocessingTask, or null if the core object is null
   */
  public static GeoprocessingTask createFromInternal(CoreGeoprocessingTask coreGeoprocessingTask) {
    // A null core object gives null, not a wrapper around nothing.
    return coreGeoprocessingTask != null ? new GeoprocessingTask(coreGeoprocessingTask) : null;
  }

  /**
   * Called when the core object requires a request to be made.
   */
  private void handleRequestRequired(CoreRequest request) {
    handleRequest(request);
  }

  /**
   * Passes a request to the request handler.
   */
  private void handleRequest(CoreRequest request) {
    mRequestHandler.handleRequest(request, this);
  }

  @Override
  public void addDoneLoadingListener(Runnable runnable) {
    mLoadableInner.addDoneLoadingListener(runnable);
  }

  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
    mLoadableInner.addLoadStatusChangedListener(listener);
  }

  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Asynchronously creates the default parameters of the geoprocessing service.
   *
   * @return a future that provides the default parameters
   * @see GeoprocessingParameters
   */
  public ListenableFuture<GeoprocessingParameters> createDefaultParametersAsync() {
    // Every call starts a new core operation and yields a new parameters object.
    CoreElementFuture<GeoprocessingParameters> future = new CoreElementFuture<GeoprocessingParameters>(
      mCoreGeoprocessingTask.createDefaultParameters()) {
      @Override
      protected GeoprocessingParameters convertResult(CoreElement coreElement) {
        return GeoprocessingParameters.createFromInternal(coreElement.getGeoprocessingParameters());
      }
    };

    return future;
  }

  /**
   * Creates a GeoprocessingJob from GeoprocessingParameters.
   *
   * @param parameters the GeoprocessingParameters
   * @return the GeoprocessingJob
   * @see GeoprocessingParameters
   * @see GeoprocessingJob
   */
  public GeoprocessingJob createJob(GeoprocessingParameters parameters) {
    // Null is rejected before getInternal is called on it.
    Preconditions.checkNotNull(parameters, "parameters");

    // The Java parameters object is passed along with the core job, so the job refers to the same
    // instance the caller built.
    return GeoprocessingJob.createFromInternal(
      mCoreGeoprocessingTask.createJob(parameters.getInternal()), parameters);
  }

  /**
   * Returns the Credential set for the GeoprocessingTask. The Credential is a custom credential.
   *
   * @return the original custom credential
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Returns the GeoprocessingTask URL.
   *
   * @return the GeoprocessingTask URL
   */
  @Override
  public String getUri() {
    // Unlike the parameter classes, which return null, the URI here comes from the core object.
    return mCoreGeoprocessingTask.getUri();
  }

  /**
   * Returns the geoprocessing task metadata. The metadata describes the geoprocessing service associated with this
   * task.
   *
   * @return the GeoprocessingTask metadata
   */
  public GeoprocessingTaskInfo getGeoprocessingTaskInfo() {
    // Cached from the first call that yields a non-null info. While it is null, each call asks the
    // core object again.
    if (mGeoprocessingTaskInfo == null) {
      mGeoprocessingTaskInfo = GeoprocessingTaskInfo.createFromInternal(mCoreGeoprocessingTask.getTaskInfo());
    }
    return mGeoprocessingTaskInfo;
  }

  /**
   * Returns the RequestConfiguration of the GeoprocessingTask.
   *
   * @return the RequestConfiguration, or null if not defined.
   */
  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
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
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  @Override
  public boolean removeDoneLoadingListener(Runnable runnable) {
    return mLoadableInner.removeDoneLoadingListener(runnable);
  }

  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
    return mLoadableInner.removeLoadStatusChangedListener(listener);
  }

  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Provides credential to the geoprocessing task.
   *
   * @param credential associated with the geoprocessing task.
   */
  @Override
  public void setCredential(Credential credential) {
    this.mCredential = credential;
  }

  /**
   * Provides RequestConfiguration to the GeoprocessingTask.
   *
   * @param requestConfiguration the RequestConfiguration to be applied to request made by the GeoprocessingTask.
   */
  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    this.mRequestConfiguration = requestConfiguration;
  }
}
