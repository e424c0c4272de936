package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreGeoprocessingDataFile;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;

/**
 * A GeoprocessingDataFile is a parameter in a geoprocessing task that holds a data file. The file can be specified
 * by a URL, by a local input file path or by the identifier of an uploaded file.
 */
public class GeoprocessingDataFile extends GeoprocessingParameter implements RemoteResource {

  /**
   * Each instance owns its own handler. Requests raised by the core object go through it together
   * with this object, so the credential and request configuration set here are the ones applied.
   */
  private final RequestHandler mRequestHandler = new RequestHandler();

  // Core interface
  private final CoreGeoprocessingDataFile mCoreGeoprocessingDataFile;

  // RequestRequired listener
  private final RequestRequiredListener mCoreRequestRequiredCallbackListener;

  /**
   * Both values are only stored here and are read back through the RemoteResource getters. Null
   * means nothing has been set.
   */
  private Credential mCredential;
  private RequestConfiguration mRequestConfiguration;

  /**
   * Creates a new GeoprocessingDataFile.
   */
  public GeoprocessingDataFile() {
    // Starts empty. A URL, input file path or upload id can be given later through the setters.
    this(new CoreGeoprocessingDataFile());
  }

  /**
   * Creates a new GeoprocessingDataFile from an input URL.
   *
   * @param inputUrl the String containing the URL
   */
  public GeoprocessingDataFile(String inputUrl) {
    this(createCoreDataFile(inputUrl));
  }

  private static CoreGeoprocessingDataFile createCoreDataFile(String inputUrl) {
    // The check sits in a static helper because it has to run before the delegated constructor
    // call. Only null is rejected here, while setUrl also rejects an empty string.
    Preconditions.checkNotNull(inputUrl, "inputUrl");

    // Create a new instance of CoreGeoprocessingDataFile from the URL
    return new CoreGeoprocessingDataFile(inputUrl);
  }

  /**
   * Passes a request required by the core object to the request handler.
   */
  private void handleRequestRequired(CoreRequest request) {
    mRequestHandler.handleRequest(request, this);
  }

  /**
   * Constructs the object using the provided core object.
   */
  protected GeoprocessingDataFile(CoreGeoprocessingDataFile coreGeoprocessingDataFile) {
    super(coreGeoprocessingDataFile);

    // The listener is held in a field so it stays reachable for as long as this wrapper exists.
    mCoreRequestRequiredCallbackListener = request -> handleRequestRequired(request);
    mCoreGeoprocessingDataFile = coreGeoprocessingDataFile;
    // Registered only after mCoreGeoprocessingDataFile is assigned. From here on, every request
    // the core object raises goes to handleRequestRequired.
    mCoreGeoprocessingDataFile.setRequestRequiredListener(mCoreRequestRequiredCallbackListener);
  }

  /**
   * Creates a GeoprocessingDataFile from the provided core object.
   *
   * @return the GeoprocessingDataFile, or null if the core object is null
   */
  public static GeoprocessingDataFile createFromInternal(CoreGeoprocessingDataFile coreGeoprocessingDataFile) {
    // A null core object gives null, not a wrapper around nothing.
    return coreGeoprocessingDataFile != null ? new GeoprocessingDataFile(coreGeoprocessingDataFile) : null;
  }

  /**
   * Asynchronously fetches the file.
   *
   * @param fileNameWithPath the file to be fetched
   * @return a future that completes when the file has been fetched
   */
  public ListenableFuture<Void> fetchFileAsync(String fileNameWithPath) {
    Preconditions.checkNotNullOrEmpty(fileNameWithPath, "fileNameWithPath");
    // The core result carries no value, so convertResult returns null and the future only signals
    // completion or failure.
    CoreElementFuture<Void> result = new CoreElementFuture<Void>(mCoreGeoprocessingDataFile.fetchFile(fileNameWithPath)) {
      @Override
      protected Void convertResult(CoreElement coreElement) {
        return null;
      }
    };
    return result;
  }

  /**
   * Returns the Credential set for the GeoprocessingDataFile.
   *
   * @return the custom credential
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Returns the Input File Path for the GeoprocessingDataFile.
   *
   * @return the input file path
   */
  public String getInputFilePath() {
    return mCoreGeoprocessingDataFile.getInputFilePath();
  }

  /**
   * Returns the RequestConfiguration of the GeoprocessingDataFile.
   *
   * @return the RequestConfiguration, or null if not defined.
   */
  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  /**
   * Returns the server identifier of an uploaded data file.
   *
   * @return the server identifier of an uploaded data file
   */
  public String getUploadId() {
    return mCoreGeoprocessingDataFile.getUploadId();
  }

  /**
   * Returns the GeoprocessingDataFile URL.
   *
   * @return the GeoprocessingDataFile URL
   */
  public String getUrl() {
    return mCoreGeoprocessingDataFile.getUrl();
  }

  /**
   * Provides credential to the GeoprocessingDataFile.
   *
   * @param credential associated with the GeoprocessingDataFile.
   */
  @Override
  public void setCredential(Credential credential) {
    this.mCredential = credential;
  }

  /**
   * Sets the Input File Path for the GeoprocessingDataFile.
   */
  public void setInputFilePath(String value) {
    // The setters reject null and empty values, but the getters return whatever the core object
    // holds.
    Preconditions.checkNotNullOrEmpty(value, "inputFilePath");
    mCoreGeoprocessingDataFile.setInputFilePath(value);
  }

  /**
   * Provides RequestConfiguration to the GeoprocessingDataFile.
   *
   * @param requestConfiguration the RequestConfiguration to be applied to request made by the GeoprocessingDataFile.
   */
  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    this.mRequestConfiguration = requestConfiguration;
  }

  /**
   * Sets the uploadId for an uploaded data file.
   */
  public void setUploadId(String value) {
    Preconditions.checkNotNullOrEmpty(value, "uploadId");
    mCoreGeoprocessingDataFile.setUploadId(value);
  }

  /**
   * Sets the GeoprocessingDataFile URL.
   */
  public void setUrl(String value) {
    Preconditions.checkNotNullOrEmpty(value, "url");
    mCoreGeoprocessingDataFile.setUrl(value);
  }

  @Override
  public String getUri() {
    // Always null here. The data's address is read through getUrl instead.
    return null;
  }
}
