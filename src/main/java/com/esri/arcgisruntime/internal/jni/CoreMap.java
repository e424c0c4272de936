/*
 * Wraps a native map object held as a long handle. Each constructor creates the native map through
 * a static native call, and each getter wraps the handle it gets back with the matching wrapper's
 * fromHandle. Strings come back as UTF-8 byte arrays and are decoded here. Each listener setter
 * stores a weak reference and registers this instance with the native side, which then calls the
 * protected on* methods. Finalization runs dispose once: it unregisters every callback first, then
 * destroys the native map.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each pair of callback handle and listener fields below goes together: a nonzero handle means a
 * native callback is registered, and its weak reference holds the listener that the matching on*
 * method looks up.
 */
public class CoreMap implements Loadable2, MapLoadable {

  private long mBasemapChangedCallbackHandle;
  private WeakReference<BasemapChangedListener> mBasemapChangedCallbackListener;
  private long mDoneLoadingCallbackHandle;
  private WeakReference<DoneLoadingListener> mDoneLoadingCallbackListener;
  /**
   * Caches the native instance id after the first getInstanceId call; volatile makes the cached
   * value visible to other threads.
   */
  private volatile Long mInstanceId;
  private long mLoadStatusChangedCallbackHandle;
  private WeakReference<LoadStatusChangedListener2> mLoadStatusChangedCallbackListener;
  private long mRequestRequiredCallbackHandle;
  private WeakReference<RequestRequiredListener> mRequestRequiredCallbackListener;

  static {
    // Runs when the class is loaded, so the runtime environment is set up before any native method
    // of this class is called.
    ArcGISRuntimeEnvironment.initialize();
  }

  public CoreMap() {
    handle = nativeCreate();
  }

  public CoreMap(BasemapStyle basemapStyle) {
    // Unlike the object arguments of the other constructors, basemapStyle is dereferenced
    // directly, so passing null throws NullPointerException.
    handle = nativeCreateWithBasemapStyle(basemapStyle.getValue());
  }

  public CoreMap(CoreBasemap basemap) {
    // A null basemap is passed to the native side as handle 0, the same convention every setter
    // here uses for null arguments.
    handle = nativeCreateWithBasemap(basemap != null ? basemap.getHandle() : 0);
  }

  public CoreMap(BasemapCenterSpec basemapCenterSpec, double longitude, double latitude, int levelOfDetail) {
    // Longitude and latitude reach the native side as the initial center X and Y, in that order.
    handle = nativeCreateWithBasemapAndCenter(basemapCenterSpec.getValue(), longitude, latitude, levelOfDetail);
  }

  public CoreMap(CoreItem item) {
    handle = nativeCreateWithItem(item != null ? item.getHandle() : 0);
  }

  public CoreMap(CoreSpatialReference spatialReference) {
    handle = nativeCreateWithSpatialReference(spatialReference != null ? spatialReference.getHandle() : 0);
  }

  public CoreMap(String uri) {
    handle = nativeCreateWithURI(uri);
  }

  /**
   * Returns null for handle 0; otherwise the new wrapper takes the given handle, and its finalizer
   * destroys that native map.
   */
  public static CoreMap fromHandle(long handle) {
    CoreMap object = null;
    if (handle != 0) {
      object = new CoreMap();
      // Replace the native object made by the default constructor with the given one.
      if (object.handle != 0) {
        nativeDestroy(object.handle);
      }
      object.handle = handle;
    }
    return object;
  }

  public static CoreMap fromJson(String json) {
    // If the native parse yields handle 0, fromHandle turns that into a null result instead of a
    // wrapper.
    return CoreMap.fromHandle(nativeFromJSON(json));
  }

  private native static boolean nativeCanSaveWithoutForce(long mapHandle);

  private native static void nativeCancelLoad(long coreMapHandle);

  private native static long nativeClone(long mapHandle);

  private native static long nativeCreate();

  private native static long nativeCreateWithBasemap(long basemapHandle);

  private native static long nativeCreateWithBasemapAndCenter(int basemapType,
                                                              double initialCenterX,
                                                              double initialCenterY,
                                                              int levelOfDetail);

  private native static long nativeCreateWithBasemapStyle(int basemapStyle);

  private native static long nativeCreateWithItem(long itemHandle);

  private native static long nativeCreateWithSpatialReference(long spatialReferenceHandle);

  private native static long nativeCreateWithURI(String uri);

  protected native static void nativeDestroy(long mapHandle);

  private native static void nativeDestroyMapBasemapChangedCallback(long mapHandle, long callbackHandle);

  private native static void nativeDestroyMapDoneLoadingCallback(long mapHandle, long callbackHandle);

  private native static void nativeDestroyMapLoadStatusChangedCallback(
      long mapHandle,
      long callbackHandle);

  private native static void nativeDestroyMapRequestRequiredCallback(long mapHandle, long callbackHandle);

  private native static long nativeFromJSON(String json);

  private native static long nativeGetBackgroundColor(long mapHandle);

  private native static long nativeGetBasemap(long mapHandle);

  private native static long nativeGetBookmarks(long mapHandle);

  private native static long nativeGetInitialViewpoint(long mapHandle);

  private native static long nativeGetInstanceId(long mapHandle);

  private native static long nativeGetItem(long mapHandle);

  private native static long nativeGetLoadError(long mapHandle);

  private native static long nativeGetLoadSettings(long mapHandle);

  private native static int nativeGetLoadStatus(long mapHandle);

  private native static double nativeGetMaxScale(long mapHandle);

  private native static double nativeGetMinScale(long mapHandle);

  private native static long nativeGetNamedTraceConfigurationsFromUtilityNetworkAsync(long mapHandle,
                                                                                      long utilityNetwork);

  private native static long nativeGetOfflineSettings(long mapHandle);

  private native static long nativeGetOperationalLayers(long mapHandle);

  private native static double nativeGetReferenceScale(long mapHandle);

  private native static long nativeGetSpatialReference(long mapHandle);

  private native static long nativeGetTables(long mapHandle);

  private native static long nativeGetTransportationNetworks(long mapHandle);

  private native static byte[] nativeGetURI(long mapHandle);

  private native static long nativeGetUnknownJSON(long mapHandle);

  private native static long nativeGetUnsupportedJSON(long mapHandle);

  private native static long nativeGetUtilityNetworks(long mapHandle);

  private native static byte[] nativeGetVersion(long mapHandle);

  private native static void nativeLoad(long coreMapHandle);

  private native static void nativeRetryLoad(long coreMapHandle);

  private native static void nativeSetBackgroundColor(long mapHandle, long colorHandle);

  private native static void nativeSetBasemap(long mapHandle, long basemapHandle);

  private native static long nativeSetBasemapChangedCallback(long mapHandle, Object callback);

  private native static long nativeSetDoneLoadingCallback(long mapHandle, Object callback);

  private native static void nativeSetInitialViewpoint(long mapHandle, long viewpointHandle);

  private native static void nativeSetItem(long mapHandle, long itemHandle);

  private native static void nativeSetLoadSettings(long mapHandle, long loadSettingsHandle);

  private native static long nativeSetLoadStatusChangedCallback(long mapHandle, Object callback);

  private native static void nativeSetMaxScale(long mapHandle, double maxScale);

  private native static void nativeSetMinScale(long mapHandle, double minScale);

  private native static void nativeSetReferenceScale(long mapHandle, double referenceScale);

  private native static long nativeSetRequestRequiredCallback(long mapHandle, Object callback);

  private native static byte[] nativeToJSON(long mapHandle);

  /**
   * Set once by dispose through compareAndSet, so callbacks are cleared and the native map is
   * destroyed at most once, even if dispose is reached twice.
   */
  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  /**
   * Zero means there is no native object; dispose sets it to 0 after destroying the map.
   */
  protected long handle;

  /**
   * Runs only when a callback is registered, and resets both fields so a later
   * setBasemapChangedListener starts from a clean state.
   */
  private void clearBasemapChangedCallback() {
    if (mBasemapChangedCallbackHandle != 0) {
      nativeDestroyMapBasemapChangedCallback(handle, mBasemapChangedCallbackHandle);
      mBasemapChangedCallbackHandle = 0;
      mBasemapChangedCallbackListener = null;
    }
  }

  /**
   * Unregisters all four callback kinds; dispose calls this before destroying the map.
   */
  private void clearCallbacks() {
    clearBasemapChangedCallback();
    clearDoneLoadingCallback();
    clearLoadStatusChangedCallback();
    clearRequestRequiredCallback();
  }

  private void clearDoneLoadingCallback() {
    if (mDoneLoadingCallbackHandle != 0) {
      nativeDestroyMapDoneLoadingCallback(handle, mDoneLoadingCallbackHandle);
      mDoneLoadingCallbackHandle = 0;
      mDoneLoadingCallbackListener = null;
    }
  }

  private void clearLoadStatusChangedCallback() {
    if (mLoadStatusChangedCallbackHandle != 0) {
      nativeDestroyMapLoadStatusChangedCallback(handle, mLoadStatusChangedCallbackHandle);
      mLoadStatusChangedCallbackHandle = 0;
      mLoadStatusChangedCallbackListener = null;
    }
  }

  private void clearRequestRequiredCallback() {
    if (mRequestRequiredCallbackHandle != 0) {
      nativeDestroyMapRequestRequiredCallback(handle, mRequestRequiredCallbackHandle);
      mRequestRequiredCallbackHandle = 0;
      mRequestRequiredCallbackListener = null;
    }
  }

  /**
   * Callbacks are cleared before nativeDestroy because each clear call passes the map handle,
   * which must still refer to a live native map.
   */
  private void dispose() {
    if (mDisposed.compareAndSet(false, true)) {
      clearCallbacks();
      if (getHandle() != 0) {
        nativeDestroy(getHandle());
      }
      handle = 0;
    }
  }

  public boolean canSaveWithoutForce() {
    return nativeCanSaveWithoutForce(getHandle());
  }

  @Override
  public void cancelLoad() {
    nativeCancelLoad(getHandle());
  }

  @Override
  public CoreMap clone() {
    // The native side returns a new map handle; the result is a separate wrapper that owns that
    // copy, or null if the handle is 0.
    return CoreMap.fromHandle(nativeClone(getHandle()));
  }

  public CoreTask getNamedTraceConfigurationsAsync(CoreUtilityNetwork utilityNetwork) {
    // A null utility network is passed as handle 0; the returned task wraps the native
    // asynchronous operation.
    return CoreTask.fromHandle(
        nativeGetNamedTraceConfigurationsFromUtilityNetworkAsync(getHandle(),
                                                                 utilityNetwork != null ?
                                                                 utilityNetwork.getHandle() :
                                                                 0));
  }

  /**
   * A null byte array from the native side gives a null URI. UTF-8 is a charset every Java
   * platform must support, so the catch branch converts an exception the decode is not expected to
   * raise.
   */
  public String getUri() {
    String uri = null;
    byte[] bytes = nativeGetURI(getHandle());
    if (bytes != null) {
      try {
        uri = new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new ArcGISRuntimeException(ErrorCode.COMMONUSERDEFINEDFAILURE.getValue(),
                                         ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
      }
    }
    return uri;
  }

  public CoreDictionary getUnknownJson() {
    return CoreDictionary.fromHandle(nativeGetUnknownJSON(getHandle()));
  }

  public CoreDictionary getUnsupportedJson() {
    return CoreDictionary.fromHandle(nativeGetUnsupportedJSON(getHandle()));
  }

  public CoreVector getUtilityNetworks() {
    return CoreVector.fromHandle(nativeGetUtilityNetworks(getHandle()));
  }

  /**
   * Decodes the version the same way getUri decodes the URI: null bytes give null, otherwise a
   * UTF-8 string.
   */
  public String getVersion() {
    String version = null;
    byte[] bytes = nativeGetVersion(getHandle());
    if (bytes != null) {
      try {
        version = new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new ArcGISRuntimeException(ErrorCode.COMMONUSERDEFINEDFAILURE.getValue(),
                                         ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
      }
    }
    return version;
  }

  /**
   * Releases the native map when the wrapper is garbage collected; any exception from dispose is
   * printed rather than thrown, and super.finalize runs in every case.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } catch (Exception e) {
      System.err.println("Error - exception thrown in finalizer of CoreMap.\n" + e.getMessage());
      e.printStackTrace();
    } finally {
      super.finalize();
    }
  }

  public CoreColor getBackgroundColor() {
    return CoreColor.fromHandle(nativeGetBackgroundColor(getHandle()));
  }

  public CoreBasemap getBasemap() {
    return CoreBasemap.fromHandle(nativeGetBasemap(getHandle()));
  }

  public CoreVector getBookmarks() {
    return CoreVector.fromHandle(nativeGetBookmarks(getHandle()));
  }

  public CoreViewpoint getInitialViewpoint() {
    return CoreViewpoint.fromHandle(nativeGetInitialViewpoint(getHandle()));
  }

  /**
   * Only the first call queries the native side; later calls return the cached id.
   */
  @Override
  public Long getInstanceId() {
    if (mInstanceId == null) {
      mInstanceId = nativeGetInstanceId(getHandle());
    }
    return mInstanceId;
  }

  public CoreItem getItem() {
    return CoreItem.fromHandle(nativeGetItem(getHandle()));
  }

  @Override
  public CoreError getLoadError() {
    return CoreError.fromHandle(nativeGetLoadError(getHandle()));
  }

  public CoreLoadSettings getLoadSettings() {
    return CoreLoadSettings.fromHandle(nativeGetLoadSettings(getHandle()));
  }

  @Override
  public LoadStatus2 getLoadStatus() {
    // Converts the native integer status to the LoadStatus2 enum through fromValue.
    return LoadStatus2.fromValue(nativeGetLoadStatus(getHandle()));
  }

  public double getMaxScale() {
    return nativeGetMaxScale(getHandle());
  }

  public double getMinScale() {
    return nativeGetMinScale(getHandle());
  }

  public CoreOfflineSettings getOfflineSettings() {
    return CoreOfflineSettings.fromHandle(nativeGetOfflineSettings(getHandle()));
  }

  public CoreVector getOperationalLayers() {
    return CoreVector.fromHandle(nativeGetOperationalLayers(getHandle()));
  }

  public double getReferenceScale() {
    return nativeGetReferenceScale(getHandle());
  }

  public CoreSpatialReference getSpatialReference() {
    return CoreSpatialReference.fromHandle(nativeGetSpatialReference(getHandle()));
  }

  public CoreVector getTables() {
    return CoreVector.fromHandle(nativeGetTables(getHandle()));
  }

  public CoreArray getTransportationNetworks() {
    return CoreArray.fromHandle(nativeGetTransportationNetworks(getHandle()));
  }

  public long getHandle() {
    return handle;
  }

  @Override
  public void load() {
    nativeLoad(getHandle());
  }

  /**
   * Called on the instance registered in setBasemapChangedListener, with a handle to the new
   * basemap. If the listener was never set or has been garbage collected, the wrapped basemap is
   * disposed here so its native object is released. Otherwise the listener receives it and this
   * method does not dispose it.
   */
  protected void onBasemapChanged(long callbackHandle) {
    CoreBasemap newBasemap = CoreBasemap.fromHandle(callbackHandle);
    BasemapChangedListener listener = mBasemapChangedCallbackListener != null ?
        mBasemapChangedCallbackListener.get() :
        null;
    if (listener != null) {
      listener.basemapChanged(newBasemap);
    } else if (newBasemap != null) {
      newBasemap.dispose();
    }
  }

  /**
   * Follows the same pattern as onBasemapChanged: the error wrapper goes to a live listener, or is
   * disposed here when there is none.
   */
  protected void onDoneLoading(long errorHandle) {
    CoreError error = CoreError.fromHandle(errorHandle);
    DoneLoadingListener listener = mDoneLoadingCallbackListener != null ?
        mDoneLoadingCallbackListener.get() :
        null;
    if (listener != null) {
      listener.doneLoading(error);
    } else if (error != null) {
      error.dispose();
    }
  }

  /**
   * Receives only an integer status, so there is nothing to dispose when no listener is alive.
   */
  protected void onLoadStatusChanged(int newLoadStatus) {
    LoadStatusChangedListener2 listener = mLoadStatusChangedCallbackListener != null ?
        mLoadStatusChangedCallbackListener.get() :
        null;
    if (listener != null) {
      listener.loadStatusChanged(LoadStatus2.fromValue(newLoadStatus));
    }
  }

  /**
   * A request with no live listener is disposed immediately; otherwise the listener receives the
   * request wrapper.
   */
  protected void onRequestRequired(long requestHandle) {
    CoreRequest request = CoreRequest.fromHandle(requestHandle);
    RequestRequiredListener listener = mRequestRequiredCallbackListener != null ?
        mRequestRequiredCallbackListener.get() :
        null;
    if (listener != null) {
      listener.requestRequired(request);
    } else if (request != null) {
      request.dispose();
    }
  }

  @Override
  public void retryLoad() {
    nativeRetryLoad(getHandle());
  }

  public void setBackgroundColor(CoreColor backgroundColor) {
    nativeSetBackgroundColor(getHandle(), backgroundColor != null ? backgroundColor.getHandle() : 0);
  }

  public void setBasemap(CoreBasemap basemap) {
    nativeSetBasemap(getHandle(), basemap != null ? basemap.getHandle() : 0);
  }

  /**
   * The previous registration is always removed first, so at most one native basemap callback
   * exists per map, and passing null only unregisters. Only a weak reference is kept, so the
   * caller must hold the listener strongly; once it is collected, events are still delivered but
   * dropped, and their basemaps are disposed.
   */
  public void setBasemapChangedListener(BasemapChangedListener listener) {
    clearBasemapChangedCallback();
    if (listener != null) {
      mBasemapChangedCallbackListener = new WeakReference<>(listener);
      // Passes this so the native side can call onBasemapChanged on this instance; the returned
      // handle is what clearBasemapChangedCallback later uses to unregister.
      mBasemapChangedCallbackHandle = nativeSetBasemapChangedCallback(handle, this);
    }
  }

  @Override
  public void setDoneLoadingListener(DoneLoadingListener listener) {
    // Same replace-then-register sequence as setBasemapChangedListener, with the same
    // weak-reference rule for the listener.
    clearDoneLoadingCallback();
    if (listener != null) {
      mDoneLoadingCallbackListener = new WeakReference<>(listener);
      mDoneLoadingCallbackHandle = nativeSetDoneLoadingCallback(handle, this);
    }
  }

  public void setInitialViewpoint(CoreViewpoint initialViewpoint) {
    // A null viewpoint is passed as handle 0.
    nativeSetInitialViewpoint(getHandle(), initialViewpoint != null ? initialViewpoint.getHandle() : 0);
  }

  public void setItem(CoreItem item) {
    nativeSetItem(getHandle(), item != null ? item.getHandle() : 0);
  }

  public void setLoadSettings(CoreLoadSettings loadSettings) {
    nativeSetLoadSettings(getHandle(), loadSettings != null ? loadSettings.getHandle() : 0);
  }

  @Override
  public void setLoadStatusChangedListener(LoadStatusChangedListener2 listener) {
    // Clearing first keeps at most one native load-status callback per map; a null listener leaves
    // none registered.
    clearLoadStatusChangedCallback();
    if (listener != null) {
      mLoadStatusChangedCallbackListener = new WeakReference<>(listener);
      mLoadStatusChangedCallbackHandle = nativeSetLoadStatusChangedCallback(handle, this);
    }
  }

  public void setMaxScale(double maxScale) {
    // The value is passed unchanged; no range check is done on the Java side, and the same holds
    // for setMinScale and setReferenceScale.
    nativeSetMaxScale(getHandle(), maxScale);
  }

  public void setMinScale(double minScale) {
    nativeSetMinScale(getHandle(), minScale);
  }

  public void setReferenceScale(double referenceScale) {
    nativeSetReferenceScale(getHandle(), referenceScale);
  }

  @Override
  public void setRequestRequiredListener(RequestRequiredListener listener) {
    // Replaces any earlier request callback; each request later delivered to onRequestRequired is
    // handed to this listener while it stays reachable.
    clearRequestRequiredCallback();
    if (listener != null) {
      mRequestRequiredCallbackListener = new WeakReference<>(listener);
      mRequestRequiredCallbackHandle = nativeSetRequestRequiredCallback(handle, this);
    }
  }

  /**
   * Serializes the native map and decodes the UTF-8 bytes; a null byte array gives a null result,
   * and fromJson performs the reverse conversion.
   */
  public String toJson() {
    String json = null;
    byte[] bytes = nativeToJSON(getHandle());
    if (bytes != null) {
      try {
        json = new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new ArcGISRuntimeException(ErrorCode.COMMONUSERDEFINEDFAILURE.getValue(),
                                         ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
      }
    }
    return json;
  }
}
