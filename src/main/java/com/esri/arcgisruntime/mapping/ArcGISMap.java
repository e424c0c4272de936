/*
 * Wraps a native CoreMap as a loadable, JSON-serializable map. Its basemap, operational layers,
 * tables, bookmarks and utility networks are exposed as Java objects built from the core map's
 * collections. Every public constructor routes through one private constructor. That constructor
 * builds these wrappers, hooks load completion and core basemap-change callbacks, and optionally
 * registers the instance in WRAPPER_CACHE. Loading is delegated to mLoadableInner. Once loaded,
 * the map can be saved back to its existing PortalItem or as a new web map item, with the string
 * from toJson as content. Several getters build their wrapper on first call and keep it in a
 * field.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.a.c.j;
import com.esri.arcgisruntime.a.h.c;
import com.esri.arcgisruntime.a.h.d;
import com.esri.arcgisruntime.a.i.a;
import com.esri.arcgisruntime.a.m.b;
import com.esri.arcgisruntime.a.q.f;
import com.esri.arcgisruntime.a.q.i;
import com.esri.arcgisruntime.a.q.i0;
import com.esri.arcgisruntime.a.q.k0;
import com.esri.arcgisruntime.a.q.m;
import com.esri.arcgisruntime.a.q.v;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.jni.CoreBasemap;
import com.esri.arcgisruntime.internal.jni.CoreColor;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreItem;
import com.esri.arcgisruntime.internal.jni.CoreMap;
import com.esri.arcgisruntime.internal.jni.CorePortalItem;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.s7;
import com.esri.arcgisruntime.internal.jni.t;
import com.esri.arcgisruntime.io.JsonSerializable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.portal.PortalFolder;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.portal.PortalItemContentParameters;
import com.esri.arcgisruntime.util.ListenableList;
import com.esri.arcgisruntime.utilitynetworks.UtilityNamedTraceConfiguration;
import com.esri.arcgisruntime.utilitynetworks.UtilityNetwork;

import java.io.IOException;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class ArcGISMap implements Loadable, JsonSerializable {
    private static final String EXCEPTION_MSG_INVALID_LOD_ARG = "levelOfDetail must not be less than zero";
    private static final String EXCEPTION_MSG_MAP_ITEM_MUST_BE_A_PORTALITEM = "Map must have a PortalItem object before calling save()";
    private static final String EXCEPTION_MSG_MAP_MUST_BE_LOADED = "Map must be loaded before calling this method";
    // Wrappers created for core maps found in the cache are not added to the cache a second time
    private static final j.a<CoreMap, ArcGISMap> WRAPPER_CALLBACK = new j.a<CoreMap, ArcGISMap>() {
        @Override
        public ArcGISMap a(CoreMap coreMap) {
            return new ArcGISMap(coreMap, null, false);
        }
    };
    private static final j<CoreMap, ArcGISMap> WRAPPER_CACHE = new j<>(WRAPPER_CALLBACK);
    private Basemap mBasemap;
    /**
     * Holds the wrapped listeners; as a copy-on-write list it lets the core basemap callback
     * iterate while listeners are added or removed on other threads.
     */
    private final List<a> mBasemapChangedListeners;
    private final t mCoreBasemapChangedCallbackListener;
    private final CoreMap mCoreMap;
    private Viewpoint mInitialViewpoint;
    private Item mItem;
    private LoadSettings mLoadSettings;
    /**
     * Set by setBasemap to the basemap being replaced; when non-null it is what
     * BasemapChangedEvent reports as the old basemap.
     */
    private Basemap mOldBasemap;
    private final c mLoadableInner;
    private final LayerList mOperationalLayers;
    private final b mRequestHandler;
    private SpatialReference mSpatialReference;
    private final List<FeatureTable> mTables;
    private Map<String, Object> mUnknownJson;
    private Map<String, Object> mUnsupportedJson;
    private final BookmarkList mBookmarks;
    private List<TransportationNetworkDataset> mTransportationNetworks;
    private final k0<UtilityNetwork> mUtilityNetworks;

    public interface BasemapChangedListener {
        void basemapChanged(BasemapChangedEvent basemapChangedEvent);
    }

    /**
     * Null in gives null out; otherwise the core map is handed to WRAPPER_CACHE.a, whose cache was
     * constructed with WRAPPER_CALLBACK, and its result is returned.
     */
    public static ArcGISMap createFromInternal(CoreMap coreMap) {
        if (coreMap != null) {
            return WRAPPER_CACHE.a(coreMap);
        }
        return null;
    }

    /**
     * The given basemap is kept as mBasemap directly, so loadBasemap never has to build a wrapper
     * for it.
     */
    public ArcGISMap(Basemap basemap) {
        this(new CoreMap(getBasemapInternal(basemap)), basemap, true);
    }

    /**
     * Zero and above pass through unchanged; for example 0 is returned as is while -1 throws
     * IllegalArgumentException, and because this runs in the constructor argument list, no CoreMap
     * is built for a bad value.
     */
    private static int validateLevelOfDetail(int levelOfDetail) {
        if (levelOfDetail >= 0) {
            return levelOfDetail;
        }
        throw new IllegalArgumentException(EXCEPTION_MSG_INVALID_LOD_ARG);
    }

    public ArcGISMap(Basemap.Type basemapType, double latitude, double longitude, int levelOfDetail) {
        // Basemap type, latitude, longitude and validated level all go to the core map;
        // loadBasemap then wraps whatever basemap the core map reports.
        this(new CoreMap(com.esri.arcgisruntime.a.q.j.a(basemapType), latitude, longitude, validateLevelOfDetail(levelOfDetail)), null, true);
        loadBasemap();
    }

    private static CoreMap createCoreMapFromUrl(String webMapUrl) {
        f.a(webMapUrl, "webMapUrl");
        return new CoreMap(webMapUrl);
    }

    /**
     * The core map is built from the URL first; the constructor then requires the core map's
     * CoreItem to be a CorePortalItem, wraps it as mItem, and otherwise throws
     * IllegalArgumentException.
     */
    public ArcGISMap(String webMapUrl) {
        this(createCoreMapFromUrl(webMapUrl), null, true);
        CoreItem item = this.mCoreMap.q();
        if (item instanceof CorePortalItem) {
            this.mItem = PortalItem.createFromInternal((CorePortalItem) item);
            loadBasemap();
            return;
        }
        throw new IllegalArgumentException("Unable to instantiate ArcGISMap from this webMapUrl");
    }

    private static CoreMap createCoreMapFromPortalItem(PortalItem portalItem) {
        f.b(portalItem, "portalItem");
        return new CoreMap(portalItem.getInternal());
    }

    /**
     * The caller's PortalItem becomes mItem itself, so getItem returns that same instance instead
     * of converting the core item.
     */
    public ArcGISMap(PortalItem portalItem) {
        this(createCoreMapFromPortalItem(portalItem), null, true);
        this.mItem = portalItem;
        loadBasemap();
    }

    private static CoreMap createCoreMapFromStyle(BasemapStyle basemapStyle) {
        f.b(basemapStyle, "basemapStyle");
        return new CoreMap(com.esri.arcgisruntime.a.q.j.a(basemapStyle));
    }

    /**
     * Unlike the basemap-type, URL, portal-item and spatial-reference constructors, this one does
     * not call loadBasemap; getBasemap builds the wrapper on its first call, as it also does for
     * the no-argument constructor.
     */
    public ArcGISMap(BasemapStyle basemapStyle) {
        this(createCoreMapFromStyle(basemapStyle), null, true);
    }

    /**
     * A null reference passes null to the core map; the given reference is kept so
     * getSpatialReference returns it without asking the core map.
     */
    public ArcGISMap(SpatialReference spatialReference) {
        this(new CoreMap(spatialReference != null ? spatialReference.getInternal() : null), null, true);
        this.mSpatialReference = spatialReference;
        loadBasemap();
    }

    public ArcGISMap() {
        this(new CoreMap(), null, true);
    }

    /**
     * Returns null when CoreMap.a yields null for the JSON; otherwise the new wrapper is
     * registered in the cache and its basemap wrapped.
     */
    public static ArcGISMap fromJson(String json) {
        f.a(json, "json");
        CoreMap fromJson = CoreMap.a(json);
        if (fromJson == null) {
            return null;
        }
        ArcGISMap map = new ArcGISMap(fromJson, null, true);
        map.loadBasemap();
        return map;
    }

    private static CoreBasemap getBasemapInternal(Basemap basemap) {
        f.b(basemap, "basemap");
        return basemap.getInternal();
    }

    /**
     * Builds mBasemap from the core map's basemap only while the field is null, so repeated calls
     * and a basemap set through setBasemap are kept.
     */
    private void loadBasemap() {
        if (this.mBasemap == null) {
            this.mBasemap = Basemap.createFromInternal(this.mCoreMap.m());
        }
    }

    /**
     * Shared by all constructors: it creates the request and listener plumbing, wires the loadable
     * helper, wraps the core collections, subscribes to core basemap changes, and lets addToCache
     * decide whether the wrapper goes into WRAPPER_CACHE.
     */
    private ArcGISMap(CoreMap coreMap, Basemap basemap, boolean addToCache) {
        this.mRequestHandler = new b();
        this.mTransportationNetworks = null;
        this.mBasemapChangedListeners = new CopyOnWriteArrayList();
        this.mCoreBasemapChangedCallbackListener = new t() {
            @Override
            public void a(CoreBasemap coreBasemap) {
                // A basemap saved by setBasemap takes precedence as the event's old basemap; only
                // without one is the CoreBasemap passed in wrapped instead.
                Basemap basemap2 = ArcGISMap.this.mOldBasemap;
                if (basemap2 == null) {
                    basemap2 = Basemap.createFromInternal(coreBasemap);
                } else if (coreBasemap != null) {
                    coreBasemap.c();
                }
                BasemapChangedEvent basemapChangedEvent = new BasemapChangedEvent(ArcGISMap.this, basemap2);
                // The copy-on-write list iterates over a snapshot, so listeners added or removed
                // during dispatch do not change who receives this event.
                for (a listenerWrapper : ArcGISMap.this.mBasemapChangedListeners) {
                    listenerWrapper.a(basemapChangedEvent);
                }
            }
        };
        this.mCoreMap = coreMap;
        this.mBasemap = basemap;
        // Core requests raised through the loadable helper are routed to handleRequest, which
        // supplies the map's portal item when it has one.
        this.mLoadableInner = new c(this, this.mCoreMap, new s7() {
            @Override
            public void a(CoreRequest coreRequest) {
                ArcGISMap.this.handleRequest(coreRequest);
            }
        });
        // Once loaded, make sure the basemap, layers, utility networks and tables are created
        this.mLoadableInner.a(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // The status check restricts this setup to a map whose load succeeded.
                if (ArcGISMap.this.getLoadStatus() == LoadStatus.LOADED) {
                    ArcGISMap.this.loadBasemap();
                    ArcGISMap.this.mBasemap.a();
                    ArcGISMap.this.mOperationalLayers.a();
                    ArcGISMap.this.mUtilityNetworks.a();
                    // The value returned by get is discarded; only retrieving each table matters
                    // here.
                    for (int i = 0; i < ArcGISMap.this.mTables.size(); i++) {
                        ArcGISMap.this.mTables.get(i);
                    }
                }
            }
        });
        // These fields are assigned after the load runnable is registered; that runnable reads
        // them when it runs, not when it is created.
        this.mOperationalLayers = new LayerList(coreMap.v());
        this.mTables = new v<>(coreMap.y());
        this.mBookmarks = new BookmarkList(coreMap.n());
        this.mUtilityNetworks = new k0<>(coreMap.D());
        this.mCoreMap.a(this.mCoreBasemapChangedCallbackListener);
        if (addToCache) {
            WRAPPER_CACHE.a(this, coreMap);
        }
    }

    public String getVersion() {
        return this.mCoreMap.E();
    }

    /**
     * Returns the reference given to the constructor when there was one; otherwise the core map's
     * reference is wrapped on the first call and kept.
     */
    public SpatialReference getSpatialReference() {
        if (this.mSpatialReference == null) {
            this.mSpatialReference = SpatialReference.createFromInternal(this.mCoreMap.x());
        }
        return this.mSpatialReference;
    }

    public double getReferenceScale() {
        return this.mCoreMap.w();
    }

    public void setReferenceScale(double d) {
        f.b(d, "referenceScale");
        this.mCoreMap.c(d);
    }

    public double getMinScale() {
        return this.mCoreMap.t();
    }

    public void setMinScale(double d) {
        f.b(d, "minScale");
        this.mCoreMap.b(d);
    }

    public double getMaxScale() {
        return this.mCoreMap.s();
    }

    public void setMaxScale(double d) {
        f.b(d, "maxScale");
        this.mCoreMap.a(d);
    }

    /**
     * Builds the wrapper lazily for constructors that did not supply a basemap.
     */
    public Basemap getBasemap() {
        loadBasemap();
        return this.mBasemap;
    }

    public void setBasemap(Basemap basemap) {
        f.b(basemap, "basemap");
        // The previous basemap is remembered before the core map changes, so the basemap-changed
        // callback can report it as the old basemap.
        this.mOldBasemap = this.mBasemap;
        this.mBasemap = basemap;
        this.mCoreMap.a(basemap.getInternal());
    }

    public OfflineSettings getOfflineSettings() {
        return OfflineSettings.createFromInternal(this.mCoreMap.u());
    }

    public LayerList getOperationalLayers() {
        return this.mOperationalLayers;
    }

    /**
     * Null when the core map has no background color; otherwise the CoreColor is converted to an
     * Integer.
     */
    public Integer getBackgroundColor() {
        CoreColor backgroundColor = this.mCoreMap.l();
        if (backgroundColor != null) {
            return Integer.valueOf(com.esri.arcgisruntime.a.q.j.a(backgroundColor));
        }
        return null;
    }

    /**
     * A null color passes null to the core map instead of converting a value.
     */
    public void setBackgroundColor(Integer color) {
        this.mCoreMap.a(color != null ? com.esri.arcgisruntime.a.q.j.a(color.intValue()) : null);
    }

    public LoadSettings getLoadSettings() {
        if (this.mLoadSettings == null) {
            this.mLoadSettings = LoadSettings.createFromInternal(this.mCoreMap.r());
        }
        return this.mLoadSettings;
    }

    public void setLoadSettings(LoadSettings loadSettings) {
        f.b(loadSettings, "loadSettings");
        this.mLoadSettings = loadSettings;
        this.mCoreMap.a(loadSettings.getInternal());
    }

    /**
     * The core viewpoint is read only after a successful load; before that, this returns whatever
     * setInitialViewpoint stored, or null.
     */
    public Viewpoint getInitialViewpoint() {
        if (this.mInitialViewpoint == null && getLoadStatus() == LoadStatus.LOADED) {
            this.mInitialViewpoint = Viewpoint.createFromInternal(this.mCoreMap.p());
        }
        return this.mInitialViewpoint;
    }

    /**
     * Stored both locally and in the core map, so the getter sees the value even before the map is
     * loaded.
     */
    public void setInitialViewpoint(Viewpoint viewpoint) {
        this.mInitialViewpoint = viewpoint;
        this.mCoreMap.a(viewpoint != null ? viewpoint.getInternal() : null);
    }

    public List<FeatureTable> getTables() {
        return this.mTables;
    }

    public BookmarkList getBookmarks() {
        return this.mBookmarks;
    }

    /**
     * Built from the core map on the first call and then reused.
     */
    public List<TransportationNetworkDataset> getTransportationNetworks() {
        if (this.mTransportationNetworks == null) {
            this.mTransportationNetworks = i0.a(this.mCoreMap.z());
        }
        return this.mTransportationNetworks;
    }

    public ListenableList<UtilityNetwork> getUtilityNetworks() {
        return this.mUtilityNetworks;
    }

    /**
     * When no item was given at construction, the core map's item is converted on the first call
     * and kept.
     */
    public Item getItem() {
        if (this.mItem == null) {
            this.mItem = com.esri.arcgisruntime.a.q.j.a(this.mCoreMap.q());
        }
        return this.mItem;
    }

    /**
     * Clones the core map and wraps the clone through createFromInternal, so the copy has its own
     * CoreMap.
     */
    public ArcGISMap copy() {
        return createFromInternal(this.mCoreMap.clone());
    }

    /**
     * An unloaded map is rejected with IllegalStateException before anything is scheduled;
     * otherwise a Callable running saveAsInternal is executed on the shared executor and returned
     * as the future.
     */
    public ListenableFuture<PortalItem> saveAsAsync(Portal portal, PortalFolder portalFolder, String title, Iterable<String> tags, String description, byte[] thumbnailData, boolean forceSaveToSupportedVersion) {
        f.b(portal, "portal");
        f.a(title, "title");
        com.esri.arcgisruntime.a.l.t.a();
        if (getLoadStatus() == LoadStatus.LOADED) {
            com.esri.arcgisruntime.a.c.c callableFuture = new com.esri.arcgisruntime.a.c.c(new Callable<PortalItem>() {
                @Override // java.util.concurrent.Callable
                public PortalItem call() throws IOException {
                    return ArcGISMap.this.saveAsInternal(portal, portalFolder, title, tags, description, thumbnailData, forceSaveToSupportedVersion);
                }
            });
            com.esri.arcgisruntime.a.c.i.a().execute(callableFuture);
            return callableFuture;
        }
        throw new IllegalStateException(EXCEPTION_MSG_MAP_MUST_BE_LOADED);
    }

    /**
     * Keeps the UtilityNetwork type keyword in step with the map. It is added when the map has
     * utility networks and the keyword is missing, and removed when the map has none but the
     * keyword is present. Otherwise the list is left alone, so the keyword is never added twice.
     * For example, a map with two networks and keywords [Web Map] ends with [Web Map,
     * UtilityNetwork].
     */
    private void updateUtilityNetworkKeyword(PortalItem portalItem) {
        ListenableList<UtilityNetwork> utilityNetworks = getUtilityNetworks();
        List<String> typeKeywords = portalItem.getTypeKeywords();
        if (!utilityNetworks.isEmpty() && !portalItem.getTypeKeywords().contains("UtilityNetwork")) {
            typeKeywords.add("UtilityNetwork");
        } else if (utilityNetworks.isEmpty() && portalItem.getTypeKeywords().contains("UtilityNetwork")) {
            typeKeywords.remove("UtilityNetwork");
        }
    }

    /**
     * Writes the current JSON into the existing item after updating that item from the initial
     * viewpoint and the keywords; without the force flag, a false result from the core map's a()
     * check ends in IllegalStateException.
     */
    private PortalItem saveToCurrentItem(boolean forceSaveToSupportedVersion) throws IOException {
        if (forceSaveToSupportedVersion || this.mCoreMap.a()) {
            com.esri.arcgisruntime.a.l.t.a(this.mItem, getInitialViewpoint());
            PortalItem portalItem = (PortalItem) this.mItem;
            updateUtilityNetworkKeyword(portalItem);
            portalItem.updateData(toJson());
            return portalItem;
        }
        throw new IllegalStateException("Map contains data that cannot be saved. To save this map, which will remove this data, pass true for forceSaveToSupportedVersion.");
    }

    /**
     * Load status is checked before the item type, so an unloaded map reports the load error even
     * when it has no PortalItem.
     */
    public ListenableFuture<PortalItem> saveAsync(boolean forceSaveToSupportedVersion) {
        com.esri.arcgisruntime.a.l.t.a();
        if (getLoadStatus() == LoadStatus.LOADED) {
            if (this.mItem instanceof PortalItem) {
                com.esri.arcgisruntime.a.c.c callableFuture = new com.esri.arcgisruntime.a.c.c(new Callable<PortalItem>() {
                    @Override // java.util.concurrent.Callable
                    public PortalItem call() throws IOException {
                        return ArcGISMap.this.saveToCurrentItem(forceSaveToSupportedVersion);
                    }
                });
                com.esri.arcgisruntime.a.c.i.a().execute(callableFuture);
                return callableFuture;
            }
            throw new IllegalStateException(EXCEPTION_MSG_MAP_ITEM_MUST_BE_A_PORTALITEM);
        }
        throw new IllegalStateException(EXCEPTION_MSG_MAP_MUST_BE_LOADED);
    }

    /**
     * The portal is loaded and checked before an item is built, and a portal without a user is
     * rejected. Only after addPortalItem returns are mItem and the core map switched to the new
     * item, so an exception from the upload leaves the map on its previous item.
     */
    private PortalItem saveAsInternal(Portal portal, PortalFolder portalFolder, String title, Iterable<String> tags, String description, byte[] thumbnailData, boolean forceSaveToSupportedVersion) throws IOException {
        if (forceSaveToSupportedVersion || this.mCoreMap.a()) {
            if (portal.getLoadStatus() != LoadStatus.LOADED) {
                // Load the portal on a worker thread and wait until it has finished loading
                CountDownLatch countDownLatch = new CountDownLatch(1);
                com.esri.arcgisruntime.a.c.i.a().execute(new PortalLoadTask(this, portal, countDownLatch));
                try {
                    // Blocks this worker thread until LoadDoneCallback counts down the latch; an
                    // interrupt while waiting is reported as IOException.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    throw new IOException("Thread interrupted while waiting for Portal to load", e);
                }
            }
            // Covers the outcome of the wait above; the portal's load error is passed to d.a and
            // used as the IOException's cause.
            if (portal.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                throw new IOException("Portal load failed", d.a(portal.getLoadError()));
            } else if (portal.getUser() != null) {
                PortalItem portalItem = new PortalItem(portal, PortalItem.Type.WEBMAP, title, description, null, tags);
                com.esri.arcgisruntime.a.l.t.a(portalItem, getInitialViewpoint());
                // A null thumbnail leaves the new item without thumbnail data.
                if (thumbnailData != null) {
                    portalItem.setThumbnailData(thumbnailData);
                }
                updateUtilityNetworkKeyword(portalItem);
                PortalItemContentParameters createJsonContent = PortalItemContentParameters.createJsonContent(toJson());
                portal.getUser().addPortalItem(portalItem, createJsonContent, portalFolder);
                // Pointing mItem and the core map at the new item makes a later saveAsync update
                // this item instead of requiring another saveAsAsync.
                this.mItem = portalItem;
                this.mCoreMap.a(portalItem.getInternal());
                return portalItem;
            } else {
                throw new IllegalStateException("Map cannot be saved to a portal that is loaded anonymously");
            }
        } else {
            throw new IllegalStateException("Map contains data that cannot be saved. To save this map, which will remove this data, pass true for forceSaveToSupportedVersion.");
        }
    }

    /**
     * The Loadable methods all delegate to mLoadableInner, which was given the post-load runnable
     * in the constructor.
     */
    @Override // com.esri.arcgisruntime.loadable.Loadable
    public void loadAsync() {
        this.mLoadableInner.loadAsync();
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public void retryLoadAsync() {
        this.mLoadableInner.retryLoadAsync();
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public void cancelLoad() {
        this.mLoadableInner.cancelLoad();
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public LoadStatus getLoadStatus() {
        return this.mLoadableInner.getLoadStatus();
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public ArcGISRuntimeException getLoadError() {
        return this.mLoadableInner.getLoadError();
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public void addDoneLoadingListener(Runnable runnable) {
        this.mLoadableInner.addDoneLoadingListener(runnable);
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public boolean removeDoneLoadingListener(Runnable runnable) {
        return this.mLoadableInner.removeDoneLoadingListener(runnable);
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public void addLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
        this.mLoadableInner.addLoadStatusChangedListener(loadStatusChangedListener);
    }

    @Override // com.esri.arcgisruntime.loadable.Loadable
    public boolean removeLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
        return this.mLoadableInner.removeLoadStatusChangedListener(loadStatusChangedListener);
    }

    @Override // com.esri.arcgisruntime.io.JsonSerializable
    public Map<String, Object> getUnknownJson() {
        // Wrapped as an unmodifiable map on the first call and cached in the field afterwards.
        if (this.mUnknownJson == null) {
            this.mUnknownJson = Collections.unmodifiableMap(new m<>(this.mCoreMap.B()));
        }
        return this.mUnknownJson;
    }

    @Override // com.esri.arcgisruntime.io.JsonSerializable
    public Map<String, Object> getUnsupportedJson() {
        if (this.mUnsupportedJson == null) {
            this.mUnsupportedJson = Collections.unmodifiableMap(new m<>(this.mCoreMap.C()));
        }
        return this.mUnsupportedJson;
    }

    @Override // com.esri.arcgisruntime.io.JsonSerializable
    public String toJson() {
        return this.mCoreMap.F();
    }

    /**
     * Each call adds a new wrapper, so registering the same listener twice creates two entries.
     */
    public void addBasemapChangedListener(BasemapChangedListener basemapChangedListener) {
        if (basemapChangedListener != null) {
            this.mBasemapChangedListeners.add(new com.esri.arcgisruntime.a.i.b(basemapChangedListener));
            return;
        }
        throw new IllegalArgumentException("listener must not be null");
    }

    /**
     * Matches wrappers by identity of the wrapped listener and removes only the first match;
     * returns false when no wrapper holds it.
     */
    public boolean removeBasemapChangedListener(BasemapChangedListener basemapChangedListener) {
        f.b(basemapChangedListener, "listener");
        for (a listenerWrapper : this.mBasemapChangedListeners) {
            if (listenerWrapper.a() == basemapChangedListener) {
                return this.mBasemapChangedListeners.remove(listenerWrapper);
            }
        }
        return false;
    }

    public CoreMap getInternal() {
        return this.mCoreMap;
    }

    /**
     * The core map's async result is converted through i.a and cast to a list of named trace
     * configurations.
     */
    public ListenableFuture<List<UtilityNamedTraceConfiguration>> getNamedTraceConfigurationsFromUtilityNetworkAsync(UtilityNetwork utilityNetwork) {
        f.b(utilityNetwork, "utilityNetwork");
        return new com.esri.arcgisruntime.a.c.b<List<UtilityNamedTraceConfiguration>>(this.mCoreMap.a(utilityNetwork.getInternal())) {
            @Override
            protected List<UtilityNamedTraceConfiguration> a(CoreElement coreElement) {
                return (List) i.a(coreElement);
            }
        };
    }

    /**
     * Only a PortalItem is passed along with the request; any other item type, or no item, passes
     * null.
     */
    private void handleRequest(CoreRequest coreRequest) {
        PortalItem portalItem;
        Item item = this.mItem;
        if (item instanceof PortalItem) {
            portalItem = (PortalItem) item;
        } else {
            portalItem = null;
        }
        this.mRequestHandler.a(coreRequest, com.esri.arcgisruntime.a.m.c.a(coreRequest, portalItem));
    }

    /**
     * Keeps the ArcGISMap source in its own field, so getSource can return it typed without a
     * cast.
     */
    public static final class BasemapChangedEvent extends EventObject {
        private static final long serialVersionUID = 1;
        private final Basemap mOldBasemap;
        private final ArcGISMap mSource;

        public BasemapChangedEvent(ArcGISMap source, Basemap oldBasemap) {
            super(source);
            this.mSource = source;
            this.mOldBasemap = oldBasemap;
        }

        public Basemap getOldBasemap() {
            return this.mOldBasemap;
        }

        @Override // java.util.EventObject
        public ArcGISMap getSource() {
            return this.mSource;
        }
    }
}
