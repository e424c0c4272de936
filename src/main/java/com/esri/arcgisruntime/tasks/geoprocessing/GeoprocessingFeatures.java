package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureSet;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreGeoprocessingFeatures;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;

/**
 * Provides features to be used as input to or output from a {@link GeoprocessingTask}.
 * The input features can be specified using one of the following:
 * - A {@link FeatureSet}.
 * - The URL string of a feature service.
 */

public final class GeoprocessingFeatures extends GeoprocessingParameter implements RemoteResource {

  /**
   * Each instance owns its own handler, so requests from the core object are made with this
   * object's credential and request configuration.
   */
  private final RequestHandler mRequestHandler = new RequestHandler();

  // Core interface
  private final CoreGeoprocessingFeatures mCoreGeoprocessingFeatures;

  // Features set by the user or taken from the core object
  private FeatureSet mFeatures;

  // RequestRequired listener
  private final RequestRequiredListener mCoreRequestRequiredCallbackListener;

  /**
   * Only stored here and read back through the RemoteResource getters. Null means not set.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  /**
   * Creates a new GeoprocessingFeatures.
   */
  public GeoprocessingFeatures() {
    this(new CoreGeoprocessingFeatures());
  }

  /**
   * Creates a new GeoprocessingFeatures from a FeatureSet Object.
   *
   * @param features the FeatureSet
   */
  public GeoprocessingFeatures(FeatureSet features) {
    this(createCoreFeatures(features));
    // Set after delegation so that getFeatures returns the caller's own FeatureSet rather than one
    // built from the core output.
    mFeatures = features;
  }

  /**
   * Creates the core object from a FeatureSet Object.
   *
   * @param features the FeatureSet
   */
  private static CoreGeoprocessingFeatures createCoreFeatures(FeatureSet features) {
    // Null is rejected before the feature set is converted for the core object.
    Preconditions.checkNotNull(features, "featureSet");

    // Create a new instance of CoreGeoprocessingFeatures from the feature set
    return new CoreGeoprocessingFeatures(SyncDirectionUtil.toCoreFeatureSet(features));
  }

  /**
   * Creates a new GeoprocessingFeatures from an input URL.
   *
   * @param url the String containing the URL
   */
  public GeoprocessingFeatures(String url) {
    this(createCoreFeaturesFromUrl(url));
  }

  private static CoreGeoprocessingFeatures createCoreFeaturesFromUrl(String url) {
    // Unlike the data-file URL constructor, an empty string is rejected here as well as null.
    Preconditions.checkNotNullOrEmpty(url, "url");

    // Create a new instance of CoreGeoprocessingFeatures with the URL
    return new CoreGeoprocessingFeatures(url);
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

  /**
   * Constructs the object using the provided core object.
   */
  private GeoprocessingFeatures(CoreGeoprocessingFeatures coreGeoprocessingFeatures) {
    super(coreGeoprocessingFeatures);

    // The listener is held in a field so it stays reachable for as long as this wrapper exists.
    mCoreRequestRequiredCallbackListener = request -> handleRequestRequired(request);
    mCoreGeoprocessingFeatures = coreGeoprocessingFeatures;
    // Registered only after mCoreGeoprocessingFeatures is assigned.
    mCoreGeoprocessingFeatures.setRequestRequiredListener(mCoreRequestRequiredCallbackListener);
  }

  /**
   * Creates a GeoprocessingFeatures from the provided core object.
   *
   * @return the GeoprocessingFeatures, or null if the core object is null
   */
  public static GeoprocessingFeatures createFromInternal(CoreGeoprocessingFeatures coreGeoprocessingFeatures) {
    return coreGeoprocessingFeatures != null ? new GeoprocessingFeatures(coreGeoprocessingFeatures) : null;
  }

  /**
   * Determines whether output features can be fetched.
   */
  public boolean canFetchOutputFeatures() {
    return mCoreGeoprocessingFeatures.canFetchOutputFeatures();
  }

  /**
   * Asynchronously fetches the output features.
   *
   * @return a future that completes when the output features have been fetched
   * @see FeatureSet
   */
  public ListenableFuture<Void> fetchOutputFeaturesAsync() {
    // The core result carries no value. The future only signals completion or failure, and fetched
    // features are read through getFeatures.
    CoreElementFuture<Void> result = new CoreElementFuture<Void>(mCoreGeoprocessingFeatures.fetchOutputFeatures()) {
      @Override
      protected Void convertResult(CoreElement coreElement) {
        return null;
      }
    };
    return result;
  }

  /**
   * Returns the Credential set for the GeoprocessingFeatures. The Credential is a custom credential.
   *
   * @return the custom credential
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Returns the features. If none have been set, the output features of the core object are used, if there are any.
   *
   * @return the features, or null if there are none
   */
  public FeatureSet getFeatures() {
    // The core output is read only while mFeatures is null. Once a constructor, setFeatures or an
    // earlier call has set it, fetched output is no longer picked up.
    if (mFeatures == null) {
      CoreElement coreElement = mCoreGeoprocessingFeatures.getOutputFeatures();
      // With no output, mFeatures stays null and the core object is asked again on the next call.
      if (coreElement != null) {
        mFeatures = GeoprocessingFeatureSet.createFromInternal(coreElement.getGeoprocessingFeatureSet());
        // The element is disposed once its feature set has been taken out. The wrapper holds that
        // feature set, not the element.
        coreElement.dispose();
      }
    }

    return mFeatures;
  }

  /**
   * Returns the RequestConfiguration of the GeoprocessingFeatures.
   *
   * @return the RequestConfiguration, or null if not defined.
   */
  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  /**
   * Returns the GeoprocessingFeatures URL.
   *
   * @return the GeoprocessingFeatures URL
   */
  public String getUrl() {
    return mCoreGeoprocessingFeatures.getUrl();
  }

  /**
   * Provides credential to the GeoprocessingFeatures.
   *
   * @param credential associated with the GeoprocessingFeatures.
   */
  @Override
  public void setCredential(Credential credential) {
    this.mCredential = credential;
  }

  /**
   * Sets the input feature set for the GeoprocessingFeatures.
   */
  public void setFeatures(FeatureSet value) {
    Preconditions.checkNotNull(value, "features");

    // The core object is updated before the field. If the conversion throws, mFeatures keeps its
    // previous value.
    mCoreGeoprocessingFeatures.setFeatures(SyncDirectionUtil.toCoreFeatureSet(value));
    mFeatures = value;
  }

  /**
   * Provides RequestConfiguration to the GeoprocessingFeatures.
   *
   * @param requestConfiguration the RequestConfiguration to be applied to request made by the GeoprocessingFeatures.
   */
  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    this.mRequestConfiguration = requestConfiguration;
  }

  /**
   * Sets the URL of the features.
   */
  public void setUrl(String value) {
    Preconditions.checkNotNullOrEmpty(value, "url");
    // mFeatures is left unchanged, so getFeatures keeps returning any feature set held before the
    // URL changed.
    mCoreGeoprocessingFeatures.setUrl(value);
  }

  @Override
  public String getUri() {
    // Always null here. The address is read through getUrl instead.
    return null;
  }
}
