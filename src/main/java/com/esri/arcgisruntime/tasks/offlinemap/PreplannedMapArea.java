package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.impl.io.RemoteResourceImpl;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.impl.util.UuidUtil;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.jni.CoreArrayObservable;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreElementAddedCallbackListener;
import com.esri.arcgisruntime.internal.jni.CorePreplannedMapArea;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A preplanned map area, backed by a portal item.
 */
public final class PreplannedMapArea implements Loadable {
  private final CorePreplannedMapArea mCorePreplannedMapArea;
  private final CoreArrayObservable mCoreCachedContentItems;
  private final ArrayList<PortalItem> mCachedContentItems = new ArrayList<>();
  private final LoadableImpl mLoadableInner;
  private final RequestHandler  mRequestHandler = new RequestHandler();
  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * private constructor registers it with the core array.
   */
  private final CoreElementAddedCallbackListener mCoreCachedContentItemAddedCallbackListener =
      new CoreElementAddedCallbackListener() {

    @Override
    public void onElementAdded(long index, CoreElement element) {
      addCachedContentItem(element);
    }
  };
  private final PortalItem mPortalItem;
  private Geometry mAreaOfInterest;
  private OfflineMapUpdateCapabilities mOfflineMapUpdateCapabilities;

  /**
   * Constructs a PreplannedMapArea with specified PortalItem.
   *
   * @param portalItem the portal item
   */
  public PreplannedMapArea(PortalItem portalItem) {
    // createCoreMapArea runs as an argument to this(...), which is the only place a check can run
    // before delegating. A null portalItem therefore throws before any core object is created.
    this(createCoreMapArea(portalItem), portalItem);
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
   * @param runnable the Runnable
   * @see #removeDoneLoadingListener
   * @see #loadAsync
   */
  @Override
  public void addDoneLoadingListener(Runnable runnable) {
    mLoadableInner.addDoneLoadingListener(runnable);
  }

  /**
   * Returns the load error in the event that the resource failed to load.
   *
   * @return the load error
   * @see #getLoadStatus
   * @see #loadAsync
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  /**
   * Returns the {@code LoadStatus} of this resource.
   *
   * @see #loadAsync
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Retries a failed load.
   *
   * @see #addDoneLoadingListener
   * @see #loadAsync
   */
  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Cancels a load.
   *
   * @see #loadAsync
   */
  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Removes the specified Runnable from the list of components that listen for the Loadable to finish loading.
   *
   * @param runnable the runnable to remove
   * @return {@code true} if the specified Runnable is removed from the listeners, {@code false} if the specified
   * Runnable does not exist in the listeners
   * @see #addDoneLoadingListener
   * @see #loadAsync
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable runnable) {
    return mLoadableInner.removeDoneLoadingListener(runnable);
  }

  /**
   * Removes the specified LoadStatusChangedListener.
   *
   * @param loadStatusChangedListener the load status changed listener
   * @return {@code true} if the specified LoadStatusChangedListener is removed from the listeners, {@code false} if
   * the specified LoadStatusChangedListener does not exist in the listeners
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
   * Gets the PortalItems representing the content items of this PreplannedMapArea asynchronously.
   *
   * @return a future for the list of PortalItems
   */
  public ListenableFuture<List<PortalItem>> getContentItemsAsync() {
    // Each call starts a new fetch from the core. The result array is converted to a list of
    // PortalItems when the future completes.
    return new CoreElementFuture<List<PortalItem>>(mCorePreplannedMapArea.fetchContentItemsAsync()) {

      @Override
      protected List<PortalItem> convertElement(CoreElement element) {
        return SyncLayerResultUtil.toList(element.getArray());
      }
    };
  }

  /**
   * Gets the area of interest associated with this PreplannedMapArea.
   *
   * @return the area of interest.
   */
  public Geometry getAreaOfInterest() {
    // Converted on first call and cached. Later calls return the same Geometry even if the core
    // value changes.
    if (mAreaOfInterest == null) {
      mAreaOfInterest = SyncDirectionUtil.toGeometry(mCorePreplannedMapArea.getAreaOfInterest());
    }
    return mAreaOfInterest;
  }

  /**
   * Gets the PortalItem for this PreplannedMapArea.
   *
   * @return the PortalItem.
   */
  public PortalItem getPortalItem() {
    return mPortalItem;
  }

  /**
   * Gets the packaging status of this PreplannedMapArea.
   *
   * @return the packaging status.
   */
  public PreplannedPackagingStatus getPackagingStatus() {
    // Not cached, so each call converts the core's current status.
    return SyncDirectionUtil.toPackagingStatus(mCorePreplannedMapArea.getPackagingStatus());
  }

  /**
   * Gets the update capabilities of this PreplannedMapArea.
   *
   * @return the update capabilities.
   */
  public OfflineMapUpdateCapabilities getUpdateCapabilities() {
    // Cached after the first call in the same way as the area of interest.
    if (mOfflineMapUpdateCapabilities == null) {
      mOfflineMapUpdateCapabilities = OfflineMapUpdateCapabilities
          .createFromInternal(mCorePreplannedMapArea.getUpdateCapabilities());
    }
    return mOfflineMapUpdateCapabilities;
  }

  private void dispatchRequest(CoreRequest request) {
    // The request is wrapped in a RemoteResourceImpl built from its own URI, with null for the
    // other two arguments. This object is not passed because this class is not a RemoteResource.
    mRequestHandler.handleRequest(request, new RemoteResourceImpl(request.getUri(), null, null));
  }

  private void handleRequest(CoreRequest request) {
    dispatchRequest(request);
  }

  public CorePreplannedMapArea getInternal() {
    return mCorePreplannedMapArea;
  }

  private static CorePreplannedMapArea createCoreMapArea(PortalItem portalItem) {
    Preconditions.checkNotNull(portalItem, "portalItem");
    return new CorePreplannedMapArea(portalItem.getInternal());
  }

  private PreplannedMapArea(CorePreplannedMapArea corePreplannedMapArea, PortalItem portalItem) {
    this.mCorePreplannedMapArea = corePreplannedMapArea;
    // Only createFromInternal passes null here, because the public constructor has already
    // rejected null. In that case the portal item is rebuilt from the core area.
    if (portalItem == null) {
      this.mPortalItem = PortalItem.createFromInternal(corePreplannedMapArea.getPortalItem());
    } else {
      this.mPortalItem = portalItem;
    }
    // Requests that the core raises while loading are routed to handleRequest.
    this.mLoadableInner = new LoadableImpl(this, corePreplannedMapArea, this::handleRequest);
    this.mCoreCachedContentItems = corePreplannedMapArea.getCachedContentItems();
    // Register the callback before copying the current items. Elements the core adds after this
    // line arrive through the callback, and the loop below picks up the ones that were already
    // there.
    this.mCoreCachedContentItems.setElementAddedCallbackListener(mCoreCachedContentItemAddedCallbackListener);
    // take over the items already present in the core array
    for (int i = 0; i < mCoreCachedContentItems.size(); i++) {
      addCachedContentItem(mCoreCachedContentItems.get(i));
    }
  }

  private void addCachedContentItem(CoreElement element) {
    // The cast fails with a ClassCastException if the element does not map to a PortalItem.
    PortalItem portalItem = (PortalItem) UuidUtil.fromCoreElement(element);
    // Items are added both from the constructor loop and from the core callback, so additions lock
    // on the list itself. Any code that reads the list must lock the same object.
    synchronized (mCachedContentItems) {
      mCachedContentItems.add(portalItem);
    }
  }

  /**
   * Creates PreplannedMapArea from the internal implementation object.
   */
  public static PreplannedMapArea createFromInternal(CorePreplannedMapArea corePreplannedMapArea) {
    // Null in, null out, so callers can pass an absent core area through without a check.
    if (corePreplannedMapArea == null) {
      return null;
    } else {
      return new PreplannedMapArea(corePreplannedMapArea, null);
    }
  }

}
