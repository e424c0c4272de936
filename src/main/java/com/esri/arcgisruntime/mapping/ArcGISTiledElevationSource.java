package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.util.ValidationUtil;
import com.esri.arcgisruntime.internal.jni.CoreArcGISTiledElevationSource;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.portal.PortalItem;

/**
 * An elevation source that consumes tiles from a remote or local location.
 */
public final class ArcGISTiledElevationSource extends ElevationSource {

  private final CoreArcGISTiledElevationSource mCoreArcGISTiledElevationSource;
  private final RequestHandler mRequestHandler = new RequestHandler();
  private Item mItem;

  /**
   * Static, so it can validate the argument inside the this() call, before the core source is
   * created.
   */
  private static CoreArcGISTiledElevationSource createCoreSourceFromPortalItem(final PortalItem portalItem) {
    ValidationUtil.checkNotNull(portalItem, "portalItem");
    return new CoreArcGISTiledElevationSource(portalItem.getInternal());
  }

  public ArcGISTiledElevationSource(PortalItem portalItem) {
    this(createCoreSourceFromPortalItem(portalItem));
    // Kept so that getItem returns the caller's portal item rather than a new wrapper.
    mItem = portalItem;
  }

  private static CoreArcGISTiledElevationSource createCoreSourceFromUri(final String uri) {

    ValidationUtil.checkNotEmpty(uri, "uri");
    return new CoreArcGISTiledElevationSource(uri);
  }

  /**
   * Creates an ArcGIS tiled elevation source consuming tiles from the location provided in uri.
   * @param uri the URI of the tiled elevation source
   *
   */
  public ArcGISTiledElevationSource(String uri) {
    this(createCoreSourceFromUri(uri));
  }

  /**
   * The public constructors and createFromInternal all end here.
   */
  private ArcGISTiledElevationSource(CoreArcGISTiledElevationSource coreArcGISTiledElevationSource) {
    super(coreArcGISTiledElevationSource);
    mCoreArcGISTiledElevationSource = coreArcGISTiledElevationSource;
  }

  /**
   * Creates an ArcGISTiledElevationSource from the provided core ArcGISTiledElevationSource.
   *
   * @param source the core ArcGISTiledElevationSource
   * @return the elevation source, or {@code null} if the core source is {@code null}
   *
   */
  public static ArcGISTiledElevationSource createFromInternal(CoreArcGISTiledElevationSource source) {
    // A null core source gives null rather than an exception.
    return source != null ? new ArcGISTiledElevationSource(source) : null;
  }

  /**
   * Handles the given request.
   * @param coreRequest the core request to handle
   *
   */
  @Override
  void handleRequest(CoreRequest coreRequest) {
    // The request is handled against this source itself; unlike ArcGISScene, no portal item is
    // looked up for credentials.
    mRequestHandler.handle(coreRequest, this);
  }

  /**
   * Gets the item associated with the elevation source, if any.
   *
   * @return the item associated with the elevation source
   *
   */
  public Item getItem() {
    if (mItem == null) {
      // Wrapped lazily from the core item on the first call, unless the portal item constructor
      // already set it.
      mItem = SyncDirectionUtil.createItem(mCoreArcGISTiledElevationSource.getItem());
    }
    return mItem;
  }

  /**
   * Gets the uri of the ArcGIS tiled source used for this ArcGISTiledElevationSource.
   *
   * @return the tiled elevation source uri
   *
   */
  @Override
  public String getUri() {
    return mCoreArcGISTiledElevationSource.getURI();
  }
}
