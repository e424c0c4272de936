package com.esri.arcgisruntime.tasks.geocode;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.apikey.ApiKeyResourceImpl;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.UuidUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.internal.jni.CoreDictionary;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreLocatorTask;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.util.List;
import java.util.Map;

/**
 * A task used to geocode and reverse geocode addresses and referenced locations. Geocoding converts an
 * address to an ArcGIS {@link Point}; reverse geocoding converts an ArcGIS Point to its nearest address.
 * <p>
 * To perform geocoding or reverse geocoding, first instantiate a LocatorTask object using a URI. Then call
 * {@link #loadAsync()} on the object, and wait for {@link #getLoadStatus()} to return {@link LoadStatus#LOADED}.
 * At this point {@link #getLocatorInfo()} is available, and you are ready to request geocode and reverse
 * geocode operations.
 */
public final class LocatorTask implements Loadable, RemoteResource, ApiKeyResource {
  /**
   * All API key handling is delegated to this helper, which wraps the same core task.
   */
  private final ApiKeyResourceImpl mApiKeyResourceImpl;
  private final LoadableImpl mLoadableInner;
  private final CoreLocatorTask mCoreLocatorTask;

  private LocatorInfo mLocatorInfo;

  /**
   * Held in a field so the same listener instance is used for the task's lifetime. As a field
   * initializer it is already set when the constructor body passes it to LoadableImpl.
   */
  private final RequestRequiredListener mCoreRequestRequiredCallbackListener = coreRequest -> LocatorTask.this.onCoreRequest(coreRequest);

  private final RequestHandler mRequestHandler = new RequestHandler();

  private Credential mCredential;

  private RequestConfiguration mRequestConfiguration;

  /**
   * Creates a new instance of LocatorTask using a {@code .loc} file or locator service URI.
   *
   * @param uri of the locator ({@code .loc}) file or service
   */
  public LocatorTask(String uri) {
    // The check has to run in a static helper because this(...) must be the first statement. An
    // empty or null uri fails before any core object is created.
    this(createCoreLocatorTask(uri));
  }

  private LocatorTask(CoreLocatorTask coreLocatorTask) {
    mCoreLocatorTask = coreLocatorTask;
    // mCoreLocatorTask must be assigned before this line, because LoadableImpl and
    // ApiKeyResourceImpl both wrap that core task.
    mLoadableInner = new LoadableImpl(this, mCoreLocatorTask, mCoreRequestRequiredCallbackListener);
    mApiKeyResourceImpl = new ApiKeyResourceImpl(mCoreLocatorTask);
  }

  private static CoreLocatorTask createCoreLocatorTask(String uri) {
    Preconditions.checkNotEmpty(uri, "uri");
    return new CoreLocatorTask(uri);
  }


  private void onCoreRequest(CoreRequest request) {
    dispatchRequest(request);
  }

  private void dispatchRequest(CoreRequest request) {
    // The handler receives this task as the RemoteResource.
    mRequestHandler.handleRequest(request, this);
  }

  /**
   * Creates an instance of LocatorTask from the provided internal LocatorTask instance.
   */
  public static LocatorTask createFromInternal(CoreLocatorTask coreLocatorTask) {
    // A null core task gives null instead of a wrapper.
    return coreLocatorTask != null ? new LocatorTask(coreLocatorTask) : null;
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

  /**
   * Geocodes an address.
   *
   * @param address a single line address to geocode
   * @return a future which will contain a list of geocode results for the address passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> geocodeAsync(String address) {
    // An empty address is rejected here. The error names "searchText", not "address".
    Preconditions.checkNotEmpty(address, "searchText");
    // The returned future converts the core result vector into a List of GeocodeResult when it
    // completes. Every overload below uses the same conversion.
    return new CoreElementFuture<List<GeocodeResult>>(mCoreLocatorTask.geocode(address)) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Geocodes an address using the given parameters.
   *
   * @param address a single line address to geocode
   * @param parameters the options to use to geocode
   * @return a future which will contain a list of geocode results for the address passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> geocodeAsync(String address, GeocodeParameters parameters) {
    // Unlike the one-argument overload, only null is rejected here, so an empty address reaches
    // the core geocode call.
    Preconditions.checkNotNull(address, "searchText");
    Preconditions.checkNotNull(parameters, "parameters");
    return new CoreElementFuture<List<GeocodeResult>>(
        mCoreLocatorTask.geocodeWithParameters(address, parameters.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  @Override
  public String getApiKey() {
    return mApiKeyResourceImpl.getApiKey();
  }

  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Gets the underlying LocatorTask object.
   *
   * @return the underlying LocatorTask
   */
  public CoreLocatorTask getInternal() {
    // The same core instance used for every operation on this task is returned.
    return mCoreLocatorTask;
  }

  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Gets geocoding information specific to the current locator.
   * <p>
   * Load the LocatorTask before accessing this property; until then it returns null.
   *
   * @return LocatorInfo metadata for the locator used in the task
   * @see #loadAsync()
   */
  public LocatorInfo getLocatorInfo() {
    // Only cached once loaded. Before that, null is returned and nothing is stored, so the first
    // call after loading does the conversion.
    if (mLocatorInfo == null && getLoadStatus() == LoadStatus.LOADED) {
      mLocatorInfo = SyncDirectionUtil.toLocatorInfo(mCoreLocatorTask.getLocatorInfo());
    }
    return mLocatorInfo;
  }

  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  @Override
  public String getUri() {
    // Read from the core task on every call, not cached.
    return mCoreLocatorTask.getUri();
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

  /**
   * Performs reverse geocoding from an ArcGIS Point to an address.
   *
   * @param location the point used in reverse geocoding to find its nearest address
   * @return a future containing the geocode results for the point passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> reverseGeocodeAsync(Point location) {
    // A null point is rejected before getInternal() is called on it.
    Preconditions.checkNotNull(location, "location");
    return new CoreElementFuture<List<GeocodeResult>>(
        mCoreLocatorTask.reverseGeocode(location.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Performs reverse geocoding from an ArcGIS Point to an address, using the given parameters.
   *
   * @param location the point used in reverse geocoding to find its nearest address
   * @param parameters the options to use for reverse geocoding
   * @return a future containing the geocode results for the point passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> reverseGeocodeAsync(Point location, ReverseGeocodeParameters parameters) {
    // Both arguments are checked before either getInternal() call, so a null is reported by name
    // rather than as a NullPointerException.
    Preconditions.checkNotNull(location, "location");
    Preconditions.checkNotNull(parameters, "parameters");
    return new CoreElementFuture<List<GeocodeResult>>(
        mCoreLocatorTask.reverseGeocodeWithParameters(location.getInternal(), parameters.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  @Override
  public void setApiKey(String apiKey) {
    mApiKeyResourceImpl.setApiKey(apiKey);
  }

  @Override
  public void setCredential(Credential credential) {
    mCredential = credential;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    mRequestConfiguration = requestConfiguration;
  }

  /**
   * Gets a list of SuggestResults for a specified search string.
   *
   * @param query a single line string that is a partial or complete address or place to find
   *              suggestions for
   * @return a future containing a list of the suggested matches
   */
  public ListenableFuture<List<SuggestResult>> suggestAsync(String query) {
    // Empty or null text is rejected. The error names "searchText".
    Preconditions.checkNotEmpty(query, "searchText");
    return new CoreElementFuture<List<SuggestResult>>(mCoreLocatorTask.suggest(query)) {
      @Override
      protected List<SuggestResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Gets a list of SuggestResults for a specified search string, using the supplied SuggestParameters.
   *
   * @param query a single line string that is a partial or complete address or place to find
   *              suggestions for
   * @param parameters a set of individual parameters to use for the suggest operation
   * @return a future containing a list of the suggested matches
   */
  public ListenableFuture<List<SuggestResult>> suggestAsync(String query, SuggestParameters parameters) {
    // Unlike the two-argument geocodeAsync(String, GeocodeParameters), this overload still rejects
    // empty text, not only null.
    Preconditions.checkNotEmpty(query, "searchText");
    Preconditions.checkNotNull(parameters, "parameters");
    return new CoreElementFuture<List<SuggestResult>>(
        mCoreLocatorTask.suggestWithParameters(query, parameters.getInternal())) {
      @Override
      protected List<SuggestResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Geocodes given attributes of an address.
   *
   * @param addressAttributes attributes describing the address to geocode
   * @return a future containing the geocode results for the address components passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> geocodeAsync(Map<String, String> addressAttributes) {
    // An empty map is rejected along with null. The error names "searchValues".
    Preconditions.checkNotEmptyMap(addressAttributes, "searchValues");
    // The map is copied into a core dictionary with String keys and values before the request
    // starts, so a conversion failure is thrown from this call and does not complete the future.
    CoreDictionary coreAddressAttributes = UuidUtil.toCoreDictionary(addressAttributes, String.class, String.class);
    return new CoreElementFuture<List<GeocodeResult>>(mCoreLocatorTask.geocodeSearchValues(coreAddressAttributes)) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Geocodes given attributes of an address, using the given parameters.
   *
   * @param addressAttributes attributes describing the address to geocode
   * @param parameters the parameters used to refine the geocoding request
   * @return a future containing the geocode results for the address components passed in
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> geocodeAsync(Map<String, String> addressAttributes,
      GeocodeParameters parameters) {
    // The map is checked before parameters, so a call with both invalid reports the map first.
    Preconditions.checkNotEmptyMap(addressAttributes, "searchValues");
    Preconditions.checkNotNull(parameters, "parameters");
    // Built only after both checks pass, so no core dictionary is created for a rejected call.
    CoreDictionary coreAddressAttributes = UuidUtil.toCoreDictionary(addressAttributes, String.class, String.class);
    return new CoreElementFuture<List<GeocodeResult>>(
        mCoreLocatorTask.geocodeSearchValuesWithParameters(coreAddressAttributes, parameters.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Geocodes an address from a SuggestResult.
   * <p>
   * You can obtain SuggestResults using the {@link #suggestAsync(String)} and {@link #suggestAsync(String,
   * SuggestParameters)} methods.
   *
   * @param suggestResult the suggestion to geocode
   * @return a future containing the geocode results for the suggested result
   * @see LocatorInfo#getAddressFields()
   */
  public ListenableFuture<List<GeocodeResult>> geocodeAsync(SuggestResult suggestResult) {
    // The suggestion is passed to the core by its internal object, so it must have come from a
    // suggest call or otherwise wrap a core result.
    Preconditions.checkNotNull(suggestResult, "suggestResult");
    return new CoreElementFuture<List<GeocodeResult>>(
        mCoreLocatorTask.geocodeSuggestResult(suggestResult.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

  /**
   * Geocodes an address from a SuggestResult using GeocodeParameters.
   * <p>
   * You can obtain SuggestResults using the {@link #suggestAsync(String)} and {@link #suggestAsync(String,
   * SuggestParameters)} methods.
   *
   * @param suggestResult the suggestion to geocode
   * @param parameters the parameters used to refine the geocoding request
   * @return a future containing the geocode results for the suggested result
   * @see LocatorInfo#getAddressFields()
   */

  public ListenableFuture<List<GeocodeResult>> geocodeAsync(SuggestResult suggestResult,
      GeocodeParameters parameters) {
    // Both arguments are checked before either is unwrapped.
    Preconditions.checkNotNull(suggestResult, "suggestResult");
    Preconditions.checkNotNull(parameters, "parameters");
    return new CoreElementFuture<List<GeocodeResult>>(mCoreLocatorTask
        .geocodeSuggestResultWithParameters(suggestResult.getInternal(), parameters.getInternal())) {
      @Override
      protected List<GeocodeResult> convert(CoreElement coreResult) {
        return SyncLayerResultUtil.toList(coreResult.getVector());
      }
    };
  }

}
