package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.listener.BasemapChangedListenerRunner;
import com.esri.arcgisruntime.impl.listener.ListenerRunner;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestCredentialProvider;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.security.RequestCredential;
import com.esri.arcgisruntime.impl.util.DictionaryMap;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.impl.util.ValidationUtil;
import com.esri.arcgisruntime.impl.util.VectorList;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.jni.CoreBasemap;
import com.esri.arcgisruntime.internal.jni.CoreItem;
import com.esri.arcgisruntime.internal.jni.CorePortalItem;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreScene;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.portal.PortalItem;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A 3D map.
 */
public final class ArcGISScene implements Loadable {

  /**
   * Specifies the tiling scheme for a scene.
   */
  public static enum SceneViewTilingScheme {
    GEOGRAPHIC,

    WEB_MERCATOR
  }

  /**
   * A listener for a basemap changed event.
   */
  public interface BasemapChangedListener {
    void basemapChanged(BasemapChangedEvent event);
  }

  /**
   * Bridges the core basemap-changed callback to the public listeners and reports the basemap that
   * was shown before the change.
   */
  private final class CoreBasemapChangedListener implements com.esri.arcgisruntime.internal.jni.BasemapChangedListener {

    CoreBasemapChangedListener() {
    }

    @Override
    public void basemapChanged(CoreBasemap basemap) {
      Basemap eventBasemap;
      // Until setBasemap has run there is no previous wrapper, so the core basemap passed in is
      // wrapped instead.
      if (mOldBasemap == null) {
        eventBasemap = Basemap.createFromInternal(basemap);
      } else {
        // the previous basemap is already known, so the core one is not needed
        if (basemap != null) {
          // The core basemap is not wrapped on this path, so its handle is released here.
          basemap.release();
        }
        eventBasemap = mOldBasemap;
      }

      // The event object is built only when at least one listener is registered.
      if (!mBasemapChangedRunners.isEmpty()) {
        BasemapChangedEvent event = new BasemapChangedEvent(ArcGISScene.this, eventBasemap);
        // Iterating the copy-on-write list lets a listener add or remove listeners during
        // notification without a ConcurrentModificationException.
        for (ListenerRunner r : mBasemapChangedRunners) {
          r.notifyListener(event);
        }
      }
    }

  }

  /**
   * An event that is raised when a basemap changes.
   */
  public static final class BasemapChangedEvent extends EventObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    private final ArcGISScene mSource;
    private final Basemap mOldBasemap;

    /**
     * Creates a basemap changed event.
     *
     * @param source the scene whose basemap changed
     * @param oldBasemap the basemap that was displayed before the change
     */
    public BasemapChangedEvent(ArcGISScene source, Basemap oldBasemap) {
      super(source);
      mSource = source;
      mOldBasemap = oldBasemap;
    }

    /**
     * Gets the basemap that was displayed before the change.
     *
     * @return the basemap
     */
    public Basemap getOldBasemap() {
      return mOldBasemap;
    }

    /**
     * Gets the scene that raised the event.
     *
     * @return event source
     */
    @Override
    public ArcGISScene getSource() {
      return mSource;
    }
  }

  private final CoreScene mCoreScene;

  private final LoadableImpl mLoadableInner;
  private final RequestHandler mRequestHandler = new RequestHandler();
  private final List<FeatureTable> mTables;
  private final LayerList mOperationalLayers;
  private final BookmarkList mBookmarks;
  private SpatialReference mSpatialReference;
  private Item mItem;
  private Basemap mBasemap;
  private Basemap mOldBasemap;
  private List<TransportationNetworkDataset> mTransportationNetworks;

  private Map<String, Object> mUnsupportedJson;

  private Map<String, Object> mUnknownJson;
  /**
   * Copy-on-write list, so the core callback can iterate while listeners are added or removed on
   * other threads.
   */
  private final List<ListenerRunner> mBasemapChangedRunners = new CopyOnWriteArrayList<>();
  /**
   * A single instance, registered with the core scene in the private constructor.
   */
  private final CoreBasemapChangedListener mCoreBasemapChangedCallbackListener = new CoreBasemapChangedListener();
  private Surface mBaseSurface;
  private LoadSettings mLoadSettings;
  private Viewpoint mInitialViewpoint;

  /**
   * Constructs an empty ArcGISScene.
   */
  public ArcGISScene() {
    this(new CoreScene());
  }

  /**
   * Constructs an ArcGISScene from a basemap.
   * 
   * @param basemap the basemap
   * 
   */
  public ArcGISScene(Basemap basemap) {
    // Assigned after delegation so that getBasemap returns the caller's instance rather than a new
    // wrapper of the core basemap.
    this(createCoreSceneFromBasemap(basemap));
    mBasemap = basemap;
  }


  /**
   * Constructs an ArcGISScene with a basemap and a base surface.
   * 
   * @param basemap a basemap to set as background
   * @param baseSurface the base surface the scene draws on
   * 
   */
  public ArcGISScene(Basemap basemap, Surface baseSurface) {
    this(createCoreSceneFromBasemap(basemap));
    // The basemap null check has already run inside the this() call, so a null basemap is reported
    // before a null surface.
    ValidationUtil.checkNotNull(baseSurface, "baseSurface");
    setBaseSurface(baseSurface);
    mBasemap = basemap;
  }

  /**
   * Constructs an ArcGISScene based on the {@link Basemap.Type} specified.
   * 
   * @param basemapType a {@link Basemap.Type}
   * 
   */
  public ArcGISScene(Basemap.Type basemapType) {
    this(createCoreSceneFromBasemapType(basemapType));
  }

  /**
   * Constructs an empty ArcGISScene with the given tiling scheme.
   * 
   * @param defaultTilingScheme a {@link SceneViewTilingScheme}
   * 
   */
  public ArcGISScene(SceneViewTilingScheme defaultTilingScheme) {
    this(createCoreSceneFromTilingScheme(defaultTilingScheme));
  }

  /**
   * Constructs an ArcGISScene from a portal item.
   * 
   * @param item the portal item
   * 
   */
  public ArcGISScene(PortalItem item) {
    this(createCoreSceneFromPortalItem(item));
    // The caller's portal item is kept so that getItem returns it and handleRequest can use it for
    // credentials.
    mItem = item;
    // Wraps the base surface and basemap now, keeping any wrappers that are already set.
    initSurfaceAndBasemap();
  }

  /**
   * Constructs an ArcGISScene from the URL of a portal item.
   * 
   * @param webSceneUrl the URL of a web scene hosted on a portal
   * @throws IllegalArgumentException if the URL does not refer to a portal item
   * 
   */
  public ArcGISScene(String webSceneUrl) {
    this(createCoreSceneFromUrl(webSceneUrl));
    // The core scene is created before this check, so a URL that does not resolve to a portal item
    // fails only after creation.
    CoreItem item = mCoreScene.getItem();
    if (item instanceof CorePortalItem) {
      mItem = PortalItem.createFromInternal((CorePortalItem)item);
    } else {
      throw new IllegalArgumentException("Unable to instantiate ArcGISScene from this webSceneUrl");
    }
  }

  /**
   * Constructs an ArcGISScene from a {@link BasemapStyle}.
   * 
   * @param basemapStyle the basemap style
   * 
   */
  public ArcGISScene(BasemapStyle basemapStyle) {
    this(createCoreSceneFromBasemapStyle(basemapStyle));
  }

  /**
   * Every public constructor and factory ends here, and the core scene is wired up exactly once.
   */
  private ArcGISScene(CoreScene coreScene) {
    mCoreScene = coreScene;
    // Requests raised by the core scene go through handleRequest, so credentials can be resolved
    // against this scene's portal item.
    mLoadableInner = new LoadableImpl(this, coreScene, new RequestRequiredListener() {
      @Override
      public void requestRequired(CoreRequest coreRequest) {
        handleRequest(coreRequest);
      }
    });
    mLoadableInner.addInternalDoneLoadingListener(new Runnable() {
      @Override
      public void run() {
        // Runs only after a successful load; a failed or cancelled load leaves the wrappers unset.
        if (getLoadStatus() == LoadStatus.LOADED) {
          // Reads mTables, which is assigned below, so this listener relies on being called only
          // after construction has finished.
          initSurfaceAndBasemap();

          // accessing each table creates its wrapper
          for (int i = 0; i < mTables.size(); i++) {
            mTables.get(i);
          }
        }
      }
    });
    // These wrappers are built once over the core collections and returned by their getters.
    mTables = new VectorList<>(coreScene.getTables());
    mOperationalLayers = new LayerList(coreScene.getOperationalLayers());
    mBookmarks = new BookmarkList(coreScene.getBookmarks());
    coreScene.setBasemapChangedCallbackListener(mCoreBasemapChangedCallbackListener);
  }

  /**
   * Creates a core scene from portal item.
   * 
   * @param portalItem the portal item
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromPortalItem(final PortalItem portalItem) {
    ValidationUtil.checkNotNull(portalItem, "portalItem");
    return new CoreScene(portalItem.getInternal());
  }

  /**
   * Creates a core scene from URL.
   * 
   * @param webSceneUrl the web scene URL
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromUrl(String webSceneUrl) {
    ValidationUtil.checkNotEmpty(webSceneUrl, "webSceneUrl");
    return new CoreScene(webSceneUrl);
  }

  /**
   * Creates a core scene from basemap style.
   * 
   * @param basemapStyle the basemap style
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromBasemapStyle(final BasemapStyle basemapStyle) {
    ValidationUtil.checkNotNull(basemapStyle, "basemapStyle");
    return new CoreScene(SyncDirectionUtil.toCoreBasemapStyle(basemapStyle));
  }

  /**
   * Creates a core scene from basemap.
   * 
   * @param basemap the basemap
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromBasemap(final Basemap basemap) {
    ValidationUtil.checkNotNull(basemap, "basemap");
    return new CoreScene(basemap.getInternal());
  }

  /**
   * Creates a core scene from basemap type.
   * 
   * @param basemapType the basemap type
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromBasemapType(final Basemap.Type basemapType) {
    ValidationUtil.checkNotNull(basemapType, "basemapType");
    return new CoreScene(SyncDirectionUtil.toCoreBasemapType(basemapType));
  }

  /**
   * Creates a core scene from tiling scheme.
   * 
   * @param tilingScheme the tiling scheme
   * 
   * @return the core scene
   */
  private static CoreScene createCoreSceneFromTilingScheme(final SceneViewTilingScheme tilingScheme) {

    ValidationUtil.checkNotNull(tilingScheme, "sceneViewTilingScheme");
    return new CoreScene(SyncDirectionUtil.toCoreTilingScheme(tilingScheme));
  }

  /**
   * Creates a {@code ArcGISScene} from the provided core scene.
   * 
   * @param coreMap the core scene
   * 
   * @return the scene, or {@code null} if the core scene is {@code null}
   * 
   */
  public static ArcGISScene createFromInternal(CoreScene coreMap) {
    // A null core scene gives null rather than an exception.
    return coreMap != null ? new ArcGISScene(coreMap) : null;
  }

  /**
   * Creates an ArcGISScene from a web scene represented as JSON.
   * @param json the JSON representation of the web scene
   * @return the scene, or {@code null} if none could be created
   *
   */
  public static ArcGISScene fromJson(String json) {
    // An empty or null string is rejected; JSON that the core cannot parse gives null instead.
    ValidationUtil.checkNotEmpty(json, "json");
    CoreScene coreScene = CoreScene.fromJSON(json);
    ArcGISScene scene = null;
    if (coreScene != null) {
      scene = new ArcGISScene(coreScene);
      // A scene parsed from JSON has its surface and basemap wrapped right away, without waiting
      // for a load.
      scene.initSurfaceAndBasemap();
    }

    return scene;
  }

  /**
   * Adds a basemap changed listener which will be called when the basemap is changed.
   *
   * @param listener the basemap changed listener
   *
   */
  public void addBasemapChangedListener(final BasemapChangedListener listener) {
    ValidationUtil.checkNotNull(listener, "listener");
    mBasemapChangedRunners.add(new BasemapChangedListenerRunner(listener));
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void addDoneLoadingListener(Runnable doneLoadingListener) {
    mLoadableInner.addDoneLoadingListener(doneLoadingListener);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    mLoadableInner.addLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Returns the base surface of the scene.
   * 
   * @return the base surface
   * 
   */
  public Surface getBaseSurface() {
    // Wrapped lazily on the first call and then cached; setBaseSurface replaces the cached
    // wrapper.
    if (mBaseSurface == null) {
      mBaseSurface = Surface.createFromInternal(mCoreScene.getBaseSurface());
    }
    return mBaseSurface;
  }

  /**
   * Gets the basemap used to display data in the 3D scene.
   *
   * @return the basemap
   *
   */
  public Basemap getBasemap() {
    // Wrapped lazily and cached; setBasemap and the constructors that take a basemap fill this
    // field directly.
    if (mBasemap == null) {
      mBasemap = Basemap.createFromInternal(mCoreScene.getBasemap());
    }
    return mBasemap;
  }

  /**
   * Gets the list of bookmarks.
   *
   * @return the list of bookmarks for the scene
   *
   */
  public BookmarkList getBookmarks() {
    return mBookmarks;
  }

  /**
   * Returns the initial viewpoint of the scene. Unless one was set, it is only read once the scene is loaded.
   *
   * @return the initial viewpoint
   *
   */
  public Viewpoint getInitialViewpoint() {

    // The core value is cached only once the scene is loaded, so a read before loading does not
    // freeze a null value. Without a value set by the caller, this returns null until the scene is
    // loaded.
    if (mInitialViewpoint == null && getLoadStatus() == LoadStatus.LOADED) {
      mInitialViewpoint = Viewpoint.createFromInternal(mCoreScene.getInitialViewpoint());
    }
    return mInitialViewpoint;
  }

  /**
   * Gets the internal implementation for access by mapping classes.
   *
   * @return the scene
   */
  public CoreScene getInternal() {
    return mCoreScene;
  }

  /**
   * Gets the item that is the source of this ArcGISScene.
   *
   * @return the associated item, if any
   *
   */
  public Item getItem() {
    if (mItem == null) {
      // Wrapped lazily from the core item on the first call, unless a constructor already set it.
      mItem = SyncDirectionUtil.createItem((mCoreScene.getItem()));
    }
    return mItem;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return mLoadableInner.getLoadError();
  }

  /**
   * Gets the settings to customize loading of scenes.
   * 
   * @return the load settings
   * 
   */
  public LoadSettings getLoadSettings() {
    if (mLoadSettings == null) {
      // Wrapped lazily and cached; setLoadSettings replaces the cached value.
      mLoadSettings = LoadSettings.createFromInternal(mCoreScene.getLoadSettings());
    }
    return mLoadSettings;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Gets the layers in the ArcGISScene.
   *
   * @return the operational layers
   *
   */
  public LayerList getOperationalLayers() {
    return mOperationalLayers;
  }

  /**
   * Gets the tiling scheme of the ArcGISScene.
   * 
   * @return the tiling scheme
   * 
   */
  public SceneViewTilingScheme getSceneViewTilingScheme() {
    // Not cached; each call converts the current core value.
    return SyncDirectionUtil.fromCoreTilingScheme(mCoreScene.getSceneViewTilingScheme());
  }

  /**
   * Gets the spatial reference of the scene.
   *
   * @return the spatial reference of the scene.
   *
   */
  public SpatialReference getSpatialReference() {
    if (mSpatialReference == null) {
      // Wrapped once and cached, so a later change in the core scene is not seen here.
      mSpatialReference = SpatialReference.createFromInternal(mCoreScene.getSpatialReference());
    }
    return mSpatialReference;
  }

  /**
   * Gets all {@link FeatureTable FeatureTables} associated with the ArcGISScene.
   *
   * @return the feature tables
   *
   */
  public List<FeatureTable> getTables() {
    return mTables;
  }

  /**
   * Gets all {@link TransportationNetworkDataset TransportationNetworkDatasets} in the scene.
   *
   * @return the transportation networks
   *
   */
  public List<TransportationNetworkDataset> getTransportationNetworks() {
    if (mTransportationNetworks == null) {
      // Converted once and cached, so later changes in the core list are not reflected.
      mTransportationNetworks = SyncLayerResultUtil.toTransportationNetworkList(mCoreScene.getTransportationNetworks());
    }
    return mTransportationNetworks;
  }

  /**
   * Gets any JSON in the web scene that is not recognized by the ArcGISScene object as a member. The JSON is represented
   * in a map of key-value pairs.
   *
   * @return the unknown JSON map
   *
   */
  public Map<String, Object> getUnknownJson() {
    if (mUnknownJson == null) {
      // Wrapped once and cached as a read-only view; callers cannot change the map.
      mUnknownJson = Collections.unmodifiableMap(new DictionaryMap<>(mCoreScene.getUnknownJSON()));
    }
    return mUnknownJson;
  }

  /**
   * Gets any JSON in the web scene that is not supported by the ArcGISScene object. The JSON is represented in a map of
   * key-value pairs.
   *
   * @return the unsupported JSON map
   *
   */
  public Map<String, Object> getUnsupportedJson() {
    if (mUnsupportedJson == null) {
      mUnsupportedJson = Collections.unmodifiableMap(new DictionaryMap<>(mCoreScene.getUnsupportedJSON()));
    }
    return mUnsupportedJson;
  }

  /**
   * Returns the version of the specification from which the JSON that created the ArcGISScene is derived.
   *
   * @return the version of the JSON specification used to create the ArcGISScene
   *
   */
  public String getVersion() {
    return mCoreScene.getVersion();
  }

  /**
   * Asynchronously load a Loadable element.
   *
   */
  @Override
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  /**
   * Removes a basemap changed listener which was previously added.
   * 
   * @param listener the basemap changed listener
   * @return {@code true} if the listener is removed
   * 
   */
  public boolean removeBasemapChangedListener(final BasemapChangedListener listener) {
    ValidationUtil.checkNotNull(listener, "listener");
    // Matches the listener by identity, and removes only the first runner that wraps it. A
    // listener added twice needs two removals.
    for (ListenerRunner r : mBasemapChangedRunners) {
      if (r.getListener() == listener) {
        return mBasemapChangedRunners.remove(r);
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable doneLoadingListener) {
    return mLoadableInner.removeDoneLoadingListener(doneLoadingListener);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    return mLoadableInner.removeLoadStatusChangedListener(loadStatusChangedListener);
  }

  /**
   * Retries loading the Loadable element.
   *
   */
  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Sets the base surface of the scene.
   * 
   * @param baseSurface the base surface
   * 
   */
  public void setBaseSurface(Surface baseSurface) {
    ValidationUtil.checkNotNull(baseSurface, "baseSurface");
    mCoreScene.setBaseSurface(baseSurface.getInternal());
    mBaseSurface = baseSurface;
  }


  /**
   * Sets the basemap used to display data for the scene.
   *
   * @param basemap the basemap which the scene will display
   *
   * @see #getBasemap()
   *
   */
  public void setBasemap(Basemap basemap) {
    ValidationUtil.checkNotNull(basemap, "basemap");
    // The current wrapper is recorded before the core basemap is replaced, so the changed callback
    // reports it as the old basemap.
    mOldBasemap = mBasemap;
    mBasemap = basemap;
    mCoreScene.setBasemap(mBasemap.getInternal());
  }

  /**
   * Sets the initial viewpoint for the scene.
   * 
   * @param initialViewpoint the viewpoint to set, may be {@code null}
   * 
   * @see #getInitialViewpoint()
   * 
   */
  public void setInitialViewpoint(Viewpoint initialViewpoint) {
    mInitialViewpoint = initialViewpoint;
    // A null viewpoint is passed through to the core scene as null, clearing it there as well.
    mCoreScene.setInitialViewpoint(mInitialViewpoint != null ? mInitialViewpoint.getInternal() : null);
  }

  /**
   * Sets the settings to customize loading of scenes.
   *
   * @param loadSettings the settings
   *
   * @see #getLoadSettings()
   *
   */
  public void setLoadSettings(LoadSettings loadSettings) {
    ValidationUtil.checkNotNull(loadSettings, "loadSettings");
    mLoadSettings = loadSettings;
    mCoreScene.setLoadSettings(loadSettings.getInternal());
  }


  /**
   * Initializes the basemap and base surface.
   */
  private void initSurfaceAndBasemap() {
    // Only fills missing wrappers, so a surface or basemap that a constructor or setter supplied
    // is kept.
    if (mBaseSurface == null) {
      mBaseSurface = Surface.createFromInternal(mCoreScene.getBaseSurface());
    }
    if (mBasemap == null) {
      mBasemap = Basemap.createFromInternal(mCoreScene.getBasemap());
    }
  }

  /**
   * Handle the request.
   *
   * @param coreRequest the request information
   */
  private void handleRequest(CoreRequest coreRequest) {
    PortalItem portalItem = null;
    // Only a portal item supplies credential context; for any other item, or for no item, null is
    // passed.
    if (mItem instanceof PortalItem) {
      portalItem = (PortalItem) mItem;
    }
    RequestCredential credential = RequestCredentialProvider.getCredential(coreRequest, portalItem);
    mRequestHandler.handleWithCredential(coreRequest, credential);
  }
}
