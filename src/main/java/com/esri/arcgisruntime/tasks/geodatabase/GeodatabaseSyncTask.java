package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.a.a.a;
import com.esri.arcgisruntime.a.h.c;
import com.esri.arcgisruntime.a.m.b;
import com.esri.arcgisruntime.a.q.f;
import com.esri.arcgisruntime.a.q.i;
import com.esri.arcgisruntime.a.q.i0;
import com.esri.arcgisruntime.a.q.j;
import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureServiceInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreGeodatabaseSyncTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.util.List;
import java.util.UUID;

/** Performs geodatabase synchronization between tables in a feature service and tables in a
 * {@link com.esri.arcgisruntime.data.Geodatabase Geodatabase}.
 *
 * <p>Geodatabases can be generated from a GeodatabaseSyncTask and the local contents of a Geodatabase can be
 * synchronized with their web features through the {@link #syncGeodatabase(SyncGeodatabaseParameters,
 * Geodatabase)} method.
 */
public final class GeodatabaseSyncTask implements Loadable, RemoteResource, ApiKeyResource {

  /**
   * The core task is fixed for the life of this object. The URI, the feature service info and
   * every core operation come from it.
   */
  private final CoreGeodatabaseSyncTask mCoreGeodatabaseSyncTask;
  /**
   * The API key is held by this helper, built on the same core task, and not in a field of this
   * class.
   */
  private final a mApiKeyResourceImpl;
  /**
   * All Loadable methods delegate to this helper. Its load status and error are the only state
   * behind them.
   */
  private final c mLoadableInner;

  private ArcGISFeatureServiceInfo mFeatureServiceInfo;
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;
  /**
   * This is initialized at its declaration and not in the constructor, so it is already set when
   * the constructor hands the request callback to the loadable helper.
   */
  private final b mRequestHandler = new b();

  /**
   * Constructs a GeodatabaseSyncTask using the provided URL of feature service to generate data from.
   *
   * @param url the URL of the feature service
   */
  public GeodatabaseSyncTask(String url) {
    // The core task is built in a static helper because this(...) must be the first statement. The
    // url argument is handled before the core task exists.
    this(createCoreTask(url));
  }

  /**
   * Creates a new core geodatabase task.
   *
   * @param url the URL of the feature service
   * @return created core geodatabase task
   */
  private static CoreGeodatabaseSyncTask createCoreTask(String url) {
    f.a(url, "url");
    return new CoreGeodatabaseSyncTask(url);
  }

  /**
   * Dispatches the given request through the task's request handler.
   *
   * @param jobRequest the request object representing the request to be dispatched
   */
  private void dispatchRequest(CoreRequest jobRequest) {
    mRequestHandler.a(jobRequest, this);
  }

  /**
   * Constructs a GeodatabaseSyncTask backed by the given core task.
   *
   * @param coreValue internal value
   */
  private GeodatabaseSyncTask(CoreGeodatabaseSyncTask coreValue) {
    mCoreGeodatabaseSyncTask = coreValue;
    mApiKeyResourceImpl = new a(coreValue);
    // The loadable helper gets a callback that sends each core request through handleRequest to
    // mRequestHandler, with this task passed along. mRequestHandler is set by its field
    // initializer, which runs before this constructor body, so it exists before any callback can
    // fire.
    mLoadableInner = new c(this, coreValue, request -> GeodatabaseSyncTask.this.handleRequest(request));
  }

  /**
   * Handles a request.
   *
   * @param request the task's request object
   */
  private void handleRequest(CoreRequest request) {
    this.dispatchRequest(request);
  }

  /**
   * Creates a GeodatabaseSyncTask from a CoreGeodatabaseSyncTask.
   *
   * <p> This function is intended for internal use only.
   *
   * @param coreElement element to back the new GeodatabaseSyncTask instance
   * @return the new GeodatabaseSyncTask instance, or null if coreElement is null
   */
  public static GeodatabaseSyncTask createFromInternal(CoreGeodatabaseSyncTask coreElement) {
    // A null core element gives a null task, not a wrapper around null.
    if (coreElement == null) {
      return null;
    } else {
      return new GeodatabaseSyncTask(coreElement);
    }
  }

  /**
   * Converts local edits in from a mobile geodatabase to the format used for incrementally updating a remote service.
   *
   * @param geodatabase the geodatabase containing local edits
   * @param outputPath  the location to put the geodatabase delta file
   * @return the results of export delta operation
   */
  public static ListenableFuture<Boolean> exportDeltaAsync(Geodatabase geodatabase, String outputPath) {

    f.b(geodatabase, "geodatabase");
    f.a(outputPath, "outputPath");

    // This is static and uses no task state. The task's credential, request configuration and URI
    // play no part in it. The future's value is the Boolean read from the core element.
    return new com.esri.arcgisruntime.a.c.b<Boolean>(

        CoreGeodatabaseSyncTask.a(geodatabase.getInternal(), outputPath)) {
      @Override
      protected Boolean a(CoreElement coreElement) {
        return coreElement.n();
      }
    };
  }

  /**
   * Merges changes from a remote service that was created by a call to the export delta method back into a local
   * Geodatabase.
   *
   * @param geodatabase the local mobile geodatabase
   * @param inputPath   the location of the geodatabase delta file
   * @return list of results for the specified import delta operation
   */
  public static ListenableFuture<List<SyncLayerResult>> importDeltaAsync(Geodatabase geodatabase, String inputPath) {

    f.b(geodatabase, "geodatabase");
    f.a(inputPath, "inputPath");

    // This is static, unlike the deprecated importGeodatabaseDeltaAsync, which calls the instance
    // core task. Both map the result through i0.a in the same way.
    return new com.esri.arcgisruntime.a.c.b<List<SyncLayerResult>>(
        CoreGeodatabaseSyncTask.b(geodatabase.getInternal(), inputPath)) {
      @Override
      protected List<SyncLayerResult> a(CoreElement coreElement) {
        return i0.a(coreElement.j());
      }
    };
  }

  /**
   * Adds a listener for DoneLoading event.
   *
   * @param runnable callback method
   */
  @Override
  public void addDoneLoadingListener(Runnable runnable) {
    mLoadableInner.addDoneLoadingListener(runnable);
  }

  /**
   * Adds a listener for LoadStatusChanged event.
   *
   * @param loadStatusChangedListener callback method
   */
  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    mLoadableInner.addLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * Cancels the current load operation.
   */
  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Creates GenerateGeodatabaseParameters with default values from the feature service being synchronized. The default
   * parameters can be modified locally before being sent to the server for processing.
   *
   * @param extent envelope to clip features with; may be null
   * @return default parameters from the feature service
   */
  public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(
      Geometry extent) {

    return new com.esri.arcgisruntime.a.c.b<GenerateGeodatabaseParameters>(

        mCoreGeodatabaseSyncTask.a(extent != null ? extent.getInternal() : null)) {

      @Override
      protected GenerateGeodatabaseParameters a(CoreElement coreElement) {
        return GenerateGeodatabaseParameters.createFromInternal(coreElement.c0());
      }
    };
  }

  /**
   * Creates SyncGeodatabaseParameters from the values currently set on the Geodatabase. The values of each parameter
   * can be modified locally before being sent to the server for processing.
   *
   * @param geodatabase the Geodatabase to be synchronized
   * @return parameters read from the current state of the Geodatabase
   */
  public ListenableFuture<SyncGeodatabaseParameters> createDefaultSyncGeodatabaseParametersAsync(
      Geodatabase geodatabase) {

    f.b(geodatabase, "geodatabase");

    return new com.esri.arcgisruntime.a.c.b<SyncGeodatabaseParameters>(
        mCoreGeodatabaseSyncTask.a(geodatabase.getInternal())) {
      @Override
      protected SyncGeodatabaseParameters a(CoreElement coreElement) {
        return SyncGeodatabaseParameters.createFromInternal(coreElement.a2());
      }
    };
  }

  /**
   * Creates SyncGeodatabaseParameters based on the Geodatabase. The values of each parameter can be modified
   * locally before being sent to the server for processing.
   *
   * @param geodatabase       the Geodatabase to be synchronized
   * @param preferredSyncDirection the {@link SyncGeodatabaseParameters.SyncDirection} to prioritize
   * @return the SyncGeodatabaseParameters read from the Geodatabase
   */
  public ListenableFuture<SyncGeodatabaseParameters> createDefaultSyncGeodatabaseParametersAsync(
      Geodatabase geodatabase,
      SyncGeodatabaseParameters.SyncDirection preferredSyncDirection) {

    f.b(geodatabase, "geodatabase");
    f.b(preferredSyncDirection, "syncDirection");

    // This is the same as the one-argument overload, plus the preferred direction passed through
    // j.a. Both read their result with a2().
    return new com.esri.arcgisruntime.a.c.b<SyncGeodatabaseParameters>(
        mCoreGeodatabaseSyncTask.a(geodatabase.getInternal(),
            j.a(preferredSyncDirection))) {
      @Override
      protected SyncGeodatabaseParameters a(CoreElement coreElement) {
        return SyncGeodatabaseParameters.createFromInternal(coreElement.a2());
      }
    };
  }

  /**
   * Creates a job that generates a geodatabase from the specified GenerateGeodatabaseParameters and
   * downloads it to the supplied path.
   *
   * @param params          the GenerateGeodatabaseParameters to use for the operation.
   * @param fileNameWithPath the name of the file to download to local storage.
   * @return the GenerateGeodatabaseJob
   */
  public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters params, String fileNameWithPath) {

    f.b(params, "params");
    f.a(fileNameWithPath, "fileNameWithPath");

    GenerateGeodatabaseJob job = GenerateGeodatabaseJob.createFromInternal(
        mCoreGeodatabaseSyncTask.a(params.getInternal(), fileNameWithPath));

    // Set inheritable properties on the job.
    if (job != null) {
      // The task's credential, request configuration and URI are handed to the job only here, at
      // creation. The task's setters only assign fields, so setting them later does not reach jobs
      // already returned.
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreGeodatabaseSyncTask.k());
    }

    return job;
  }

  /**
   * @param params the GenerateGeodatabaseParameters to use for the operation.
   * @param fileNameWithPath the name of the file to download to local storage.
   * @return the GenerateGeodatabaseJob
   * @see #generateGeodatabase(GenerateGeodatabaseParameters, String)
   * @deprecated use {@link #generateGeodatabase(GenerateGeodatabaseParameters, String)} instead.
   */
  @Deprecated
  public GenerateGeodatabaseJob generateGeodatabaseAsync(GenerateGeodatabaseParameters params, String fileNameWithPath) {
    f.b(params, "params");
    f.a(fileNameWithPath, "fileNameWithPath");

    // This body matches generateGeodatabase, so the two must be changed together to keep the same
    // behaviour.
    GenerateGeodatabaseJob job = GenerateGeodatabaseJob.createFromInternal(
        mCoreGeodatabaseSyncTask.a(params.getInternal(), fileNameWithPath));

    // Set inheritable properties on the job.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreGeodatabaseSyncTask.k());
    }

    return job;
  }

  /**
   * Gets the application's API key.
   *
   * @return the API key
   */
  @Override
  public String getApiKey() {
    return mApiKeyResourceImpl.getApiKey();
  }

  /**
   * Gets the credentials for web resource authentication.
   *
   * @return the current credentials
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Gets feature service information for the task's service.
   *
   * @return feature service info
   */
  public ArcGISFeatureServiceInfo getFeatureServiceInfo() {

    // The info is built on the first call and then cached. A null result is not cached, so later
    // calls try again. There is no synchronization, so two threads making the first call at the
    // same time may each build an instance, and the last write wins.
    if (mFeatureServiceInfo == null) {
      mFeatureServiceInfo = ArcGISFeatureServiceInfo.createFromInternal(mCoreGeodatabaseSyncTask.h());
    }

    return mFeatureServiceInfo;
  }

  /**
   * Returns an error if one occurred during loading or null if one has not yet occurred.
   *
   * @return an error if one occurred during loading or null if one has not yet occurred.
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  /**
   * Returns the load status of the object.
   *
   * @return the load status of the object.
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Gets the RequestConfiguration being used for this task
   * (see the {@link #setRequestConfiguration} docs for details).
   *
   * @return the RequestConfiguration being used for this resource
   */
  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  /**
   * Gets the URI of the connected resource.
   *
   * @return the URI of the resource
   */
  @Override
  public String getUri() {
    // Jobs receive this same value as their URI when they are created.
    return mCoreGeodatabaseSyncTask.k();
  }

  /**
   * Merges changes from the Geodatabase delta file located at <code>deltaFilePath</code> into <code>geodatabase</code>.
   *
   * @param geodatabase      Geodatabase where edits from the delta will be merged
   * @param deltaFilePath the location of the geodatabase delta file
   * @return the list of {@link SyncLayerResult}s for the specified import delta operation
   * @see #exportDeltaAsync
   * @deprecated use {@link #importDeltaAsync} instead.
   */
  @Deprecated
  public ListenableFuture<List<SyncLayerResult>> importGeodatabaseDeltaAsync(
      Geodatabase geodatabase,
      String deltaFilePath) {

    f.b(geodatabase, "geodatabase");
    f.a(deltaFilePath, "deltaFilePath");

    // This goes through this task's core instance rather than the static core call used by
    // importDeltaAsync.
    return new com.esri.arcgisruntime.a.c.b<List<SyncLayerResult>>(
        mCoreGeodatabaseSyncTask.c(geodatabase.getInternal(), deltaFilePath)) {
      @Override
      protected List<SyncLayerResult> a(CoreElement coreElement) {
        return i0.a(coreElement.j());
      }
    };
  }

  /**
   * Asynchronously loads the object.
   */
  @Override
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  /**
   * Registers a geodatabase to the feature service for synchronization.
   *
   * @param geodatabase the geodatabase to register
   * @return the result of the register geodatabase operation
   */
  public ListenableFuture<Void> registerSyncEnabledGeodatabaseAsync(
      Geodatabase geodatabase) {

    f.b(geodatabase, "geodatabase");

    return new com.esri.arcgisruntime.a.c.b<Void>(
        mCoreGeodatabaseSyncTask.b(geodatabase.getInternal())) {
      @Override
      protected Void a(CoreElement element) {
        // The future's value is always null. Only whether it completes or fails carries
        // information.
        return null;
      }
    };
  }

  /**
   * Removes a previously added LoadDoneListener.
   *
   * @param runnable callback method
   * @return true if the listener was successfully removed; false if not found.
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable runnable) {
    return mLoadableInner.removeDoneLoadingListener(runnable);
  }

  /**
   * Removes a previously added LoadStatusChangedListener.
   *
   * @param loadStatusChangedListener callback method that was previously set
   * @return true if the listener was successfully removed; false if not found.
   */
  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    return mLoadableInner.removeLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * Retries the asynchronous load operation.
   */
  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Sets the resource's API key.
   *
   * @param apiKey the API key to set
   */
  @Override
  public void setApiKey(String apiKey) {
    mApiKeyResourceImpl.setApiKey(apiKey);
  }

  /**
   * Sets the credentials for web resource authentication.
   *
   * @param credential credentials for access to the resource
   */
  @Override
  public void setCredential(Credential credential) {
    // This only stores the credential. Jobs created after this call receive it. Jobs already
    // created keep the one they were given.
    mCredential = credential;
  }

  /**
   * Sets the RequestConfiguration for this task (see the {@link RequestConfiguration} docs for details).
   *
   * @param requestConfiguration the new request configuration for this task
   */
  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    // This only stores the configuration. Jobs created after this call receive it. Jobs already
    // created keep the one they were given.
    mRequestConfiguration = requestConfiguration;
  }

  /**
   * Synchronizes a Geodatabase with the feature service from which it was created.
   *
   * @param direction  the direction of synchronization
   * @param syncAll    flag passed on to the synchronization operation
   * @param geodatabase the geodatabase to synchronize
   * @return the SyncGeodatabaseJob used for getting the results of the synchronization
   */
  public SyncGeodatabaseJob syncGeodatabase(
      SyncGeodatabaseParameters.SyncDirection direction,
      boolean syncAll,
      Geodatabase geodatabase) {

    f.b(direction, "syncDirection");
    f.b(geodatabase, "geodatabase");

    // Direction and syncAll go straight to the core call. No SyncGeodatabaseParameters object is
    // built here. The job gets the same inherited properties as the parameter-based overload.
    SyncGeodatabaseJob job = SyncGeodatabaseJob.createFromInternal(
        mCoreGeodatabaseSyncTask.a(j.a(direction), syncAll, geodatabase.getInternal()));

    // Set inheritable properties on job.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreGeodatabaseSyncTask.k());
    }

    return job;
  }

  /**
   * Synchronizes a Geodatabase with the feature service from which it was created.
   *
   * @param params      parameters for the geodatabase to be synced
   * @param geodatabase geodatabase to sync
   * @return the SyncGeodatabaseJob used for getting the results of the synchronization
   * @deprecated use {@link #syncGeodatabase(SyncGeodatabaseParameters, Geodatabase)} instead.
   */
  @Deprecated
  public SyncGeodatabaseJob syncGeodatabaseAsync(SyncGeodatabaseParameters params, Geodatabase geodatabase) {

    f.b(params, "params");
    f.b(geodatabase, "geodatabase");

    // This body matches syncGeodatabase(SyncGeodatabaseParameters, Geodatabase), so the two must
    // be changed together to keep the same behaviour.
    SyncGeodatabaseJob job = SyncGeodatabaseJob.createFromInternal(
        mCoreGeodatabaseSyncTask.a(params.getInternal(), geodatabase.getInternal()));

    // Set inheritable properties on job.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreGeodatabaseSyncTask.k());
    }

    return job;
  }

  /**
   * Unregister a geodatabase from synchronizing.
   *
   * @param geodatabase the geodatabase to unregister
   * @return the result of the unregister operation
   */
  public ListenableFuture<Void> unregisterGeodatabaseAsync(
      Geodatabase geodatabase) {

    f.b(geodatabase, "geodatabase");

    return new com.esri.arcgisruntime.a.c.b<Void>(

        mCoreGeodatabaseSyncTask.c(geodatabase.getInternal())) {
      @Override
      protected Void a(CoreElement element) {
        // The future's value is always null. Only whether it completes or fails carries
        // information.
        return null;
      }
    };
  }

  /**
   * Unregisters a previously registered geodatabase based on the syncId supplied.
   *
   * @param syncId the syncId of the previously registered geodatabase; cannot be null
   * @return the result of the unregister operation
   */
  public ListenableFuture<Void> unregisterGeodatabaseAsync(UUID syncId) {

    f.b(syncId, "syncId");

    return new com.esri.arcgisruntime.a.c.b<Void>(
        mCoreGeodatabaseSyncTask.a(i.a(syncId))) {
      @Override
      protected Void a(CoreElement element) {
        // i.a gets the same syncId again inside the result conversion; its result is not used here.
        i.a(syncId);
        return null;
      }
    };
  }

  /**
   * Synchronizes a Geodatabase with the feature service from which it was created.
   *
   * @param params      parameters for the geodatabase to be synced
   * @param geodatabase geodatabase to sync
   * @return the SyncGeodatabaseJob used for getting the results of the synchronization
   */
  public SyncGeodatabaseJob syncGeodatabase(SyncGeodatabaseParameters params, Geodatabase geodatabase) {

    f.b(params, "params");
    f.b(geodatabase, "geodatabase");

    SyncGeodatabaseJob job = SyncGeodatabaseJob.createFromInternal(
        mCoreGeodatabaseSyncTask.a(params.getInternal(), geodatabase.getInternal()));

    // Set inheritable properties on job.
    if (job != null) {
      job.setCredential(mCredential);
      job.setRequestConfiguration(mRequestConfiguration);
      job.setUri(mCoreGeodatabaseSyncTask.k());
    }

    return job;
  }
}
