package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.a.c.i;
import com.esri.arcgisruntime.a.c.j;
import com.esri.arcgisruntime.a.f.d.h.q.b;
import com.esri.arcgisruntime.a.f.d.h.q.b0;
import com.esri.arcgisruntime.a.f.d.h.q.c0;
import com.esri.arcgisruntime.a.f.d.h.q.d0;
import com.esri.arcgisruntime.a.f.d.h.q.k0;
import com.esri.arcgisruntime.a.f.d.h.q.l0;
import com.esri.arcgisruntime.a.f.d.h.q.n0;
import com.esri.arcgisruntime.a.f.d.h.q.o0;
import com.esri.arcgisruntime.a.f.d.h.q.p;
import com.esri.arcgisruntime.a.f.d.h.q.q;
import com.esri.arcgisruntime.a.f.d.h.q.r;
import com.esri.arcgisruntime.a.f.d.h.q.y;
import com.esri.arcgisruntime.a.f.d.h.q.z;
import com.esri.arcgisruntime.a.f.e.a;
import com.esri.arcgisruntime.a.h.c;
import com.esri.arcgisruntime.a.l.d;
import com.esri.arcgisruntime.a.l.t;
import com.esri.arcgisruntime.a.q.f;
import com.esri.arcgisruntime.a.q.f0;
import com.esri.arcgisruntime.a.q.m;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreFileRequest;
import com.esri.arcgisruntime.internal.jni.CoreLoadableImage;
import com.esri.arcgisruntime.internal.jni.CorePortalItem;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreVector;
import com.esri.arcgisruntime.internal.jni.a0;
import com.esri.arcgisruntime.internal.jni.h5;
import com.esri.arcgisruntime.internal.jni.o1;
import com.esri.arcgisruntime.internal.jni.s7;
import com.esri.arcgisruntime.internal.jni.z6;
import com.esri.arcgisruntime.io.JsonSerializable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.mapping.Item;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A portal item.
 * <p>
 * An item can be shared with groups, have its data and properties updated, and can have an associated thumbnail.
 * </p>
 */
public final class PortalItem extends Item implements JsonSerializable {

  private static final String INFO_FOLDER = "/info/";
  private static final String EXCEPTION_MSG_PORTAL_ITEM_MUST_HAVE_AN_ID = "PortalItem must have a portal item ID";
  
  /**
   * Shared by every pending request that the loadable callbacks create.
   */
  private final List<com.esri.arcgisruntime.a.m.a> mPendingRequests = new ArrayList<>();
  
  private static final j.a<CorePortalItem, PortalItem> WRAPPER_CALLBACK =
      new j.a<CorePortalItem, PortalItem>() {
        
        @Override
        public PortalItem a(CorePortalItem internal) {
          // Instances made here pass false for putInCache. The public constructors and fromJson
          // pass true and register themselves.
          return new PortalItem(Portal.createFromInternal(internal.I()), internal, false);
        }
        
      };
  
  private static final j<CorePortalItem, PortalItem> WRAPPER_CACHE = new j<>(WRAPPER_CALLBACK);
  
  /**
   * Creates a PortalItem wrapper object for a native reference.
   *
   * <p>There is a one-to-one mapping between native Portal items and the PortalItem wrapper objects in this class.</p>
   *  
   * @param item a native reference to the PortalItem object
   * @return a PortalItem wrapper object for the native reference
   */
  public static PortalItem createFromInternal(CorePortalItem item) {
    // Returns null for a missing native item, or for one whose I() is null. The wrapper callback
    // builds the Portal from I().
    if (item == null || item.I() == null) {
      return null;
    }
    return WRAPPER_CACHE.a(item);
  }

  private final Portal mPortal;
  private final CorePortalItem mCorePortalItem;
  private final c mCorePortalItemLoadableImpl;
  private final c mJavaCorePortalChildLoadableImpl;
  /**
   * Replaced for each file request, so only the helper of the latest download is held.
   */
  private a mFileDownloadHelper;
  private boolean mFileDownloadProgressListenerCalled;
  private String mUploadedThumbnailFileName;

  private final d mJavaCorePortalChild;
  private transient byte[] mThumbnailData;
  /**
   * Volatile because it is set in the CorePortalItem request callback, then read and cleared in
   * done listeners that may run on other threads.
   */
  private volatile CoreRequest mLoadRequestFromCorePortalItem;
  private Map<String, Object> mUnknownJson;
  private Map<String, Object> mUnsupportedJson;

  /**
   * Creates a PortalItem with the {@code portal} and {@code itemId} specified.
   *
   * @param portal {@link Portal} containing the item
   * @param itemId unique service-generated identifier for the item
   */
  public PortalItem(Portal portal, String itemId) {
    this(portal, createCoreItem(portal, itemId), true);
  }

  /**
   * Portal item types
   */
  public enum Type {
    // @formatter:off
    WEBMAP("Web Map"),
    CITY_ENGINE_WEB_SCENE("CityEngine Web Scene"),
    WEB_SCENE("Web Scene"),   
    VR_360_EXPERIENCE("360 VR Experience"),
    PRO_MAP("Pro Map"),    
    FEATURE_SERVICE("Feature Service"),
    MAP_SERVICE("Map Service"),
    IMAGE_SERVICE("Image Service"),
    KML("KML"),
    KML_COLLECTION("KML Collection"),
    WMS("WMS"),
    WFS("WFS"),
    WMTS("WMTS"),
    FEATURE_COLLECTION("Feature Collection"),
    FEATURE_COLLECTION_TEMPLATE("Feature Collection Template"),
    GEODATA_SERVICE("Geodata Service"), 
    GLOBE_SERVICE("Globe Service"),
    VECTOR_TILE_SERVICE("Vector Tile Service"),
    SCENE_SERVICE("Scene Service"), 
    RELATIONAL_DATABASE_CONNECTION("Relational Database Connection"),
    GEOMETRY_SERVICE("Geometry Service"),
    GEOCODING_SERVICE("Geocoding Service"),
    NETWORK_ANALYSIS_SERVICE("Network Analysis Service"),
    GEOPROCESSING_SERVICE("Geoprocessing Service"),
    WORKFLOW_MANAGER_SERVICE("Workflow Manager Service"),   
    WEB_MAPPING_APPLICATION("Web Mapping Application"),
    MOBILE_APPLICATION("Mobile Application"),
    CODE_ATTACHMENT("Code Attachment"),
    @Deprecated
    OPERATIONS_DASHBOARD_ADDIN("Operations Dashboard Add In"),
    OPERATION_VIEW("Operation View"),
    @Deprecated
    OPERATIONS_DASHBOARD_EXTENSION("Operations Dashboard Extension"),
    NATIVE_APPLICATION("Native Application"),
    NATIVE_APPLICATION_TEMPLATE("Native Application Template"), 
    NATIVE_APPLICATION_INSTALLER("Native Application Installer"), 
    WORKFORCE_PROJECT("Workforce Project"), 
    FORM("Form"),
    INSIGHTS_WORKBOOK("Insights Workbook"),
    INSIGHTS_MODEL("Insights Model"), 
    INSIGHTS_PAGE("Insights Page"),
    DASHBOARD("Dashboard"), 
    HUB_INITIATIVE("Hub Initiative"),
    HUB_SITE_APPLICATION("Hub Site Application"), 
    HUB_PAGE("Hub Page"),
    APP_BUILDER_EXTENSION("AppBuilder Extension"),
    APP_BUILDER_WIDGET_PACKAGE("AppBuilder Widget Package"),
    SYMBOL_SET("Symbol Set"),  
    COLOR_SET("Color Set"),
    SHAPEFILE("Shapefile"),
    FILE_GEODATABASE("File Geodatabase"),
    CSV("CSV"),
    CAD_DRAWING("CAD Drawing"),
    SERVICE_DEFINITION("Service Definition"),
    DOCUMENT_LINK("Document Link"),
    MICROSOFT_WORD("Microsoft Word"),
    MICROSOFT_POWERPOINT("Microsoft Powerpoint"),
    MICROSOFT_EXCEL("Microsoft Excel"),
    PDF("PDF"),
    IMAGE("Image"),
    VISIO_DOCUMENT("Visio Document"),
    IWORK_KEYNOTE("iWork Keynote"),
    IWORK_PAGES("iWork Pages"),
    IWORK_NUMBERS("iWork Numbers"),
    REPORT_TEMPLATE("Report Template"),
    STATISTICAL_DATA_COLLECTION("Statistical Data Collection"),
    NET_CDF("netCDF"),
    MAP_DOCUMENT("Map Document"),
    MAP_PACKAGE("Map Package"),
    MOBILE_BASEMAP_PACKAGE("Mobile Basemap Package"),
    MOBILE_MAP_PACKAGE("Mobile Map Package"),
    TILE_PACKAGE("Tile Package"),
    VECTOR_TILE_PACKAGE("Vector Tile Package"),
    PROJECT_PACKAGE("Project Package"),
    TASK_FILE("Task File"),
    ARCPAD_PACKAGE("ArcPad Package"),
    EXPLORER_MAP("Explorer Map"),
    GLOBE_DOCUMENT("Globe Document"),   
    SCENE_DOCUMENT("Scene Document"),
    PUBLISHED_MAP("Published Map"),
    MAP_TEMPLATE("Map Template"),
    WINDOWS_MOBILE_PACKAGE("Windows Mobile Package"),
    LAYOUT("Layout"), 
    PROJECT_TEMPLATE("Project Template"),
    LAYER("Layer"),
    LAYER_PACKAGE("Layer Package"),  
    EXPLORER_LAYER("Explorer Layer"),
    SCENE_PACKAGE("Scene Package"),   
    IMAGE_COLLECTION("Image Collection"),
    DESKTOP_STYLE("Desktop Style"),
    GEOPROCESSING_PACKAGE("Geoprocessing Package"),
    GEOPROCESSING_PACKAGE_PRO_VERSION("Geoprocessing Package (Pro version)"),
    GEOPROCESSING_SAMPLE("Geoprocessing Sample"),
    LOCATOR_PACKAGE("Locator Package"),
    RULE_PACKAGE("Rule Package"),
    RASTER_FUNCTION_TEMPLATE("Raster function template"),
    ARCGIS_PRO_CONFIGURATION("ArcGIS Pro Configuration"), 
    WORKFLOW_MANAGER_PACKAGE("Workflow Manager Package"), 
    DESKTOP_APPLICATION("Desktop Application"), 
    DESKTOP_APPLICATION_TEMPLATE("Desktop Application Template"),  
    CODE_SAMPLE("Code Sample"), 
    DESKTOP_ADD_IN("Desktop Add In"), 
    EXPLORER_ADD_IN("Explorer Add In"),  
    ARCGIS_PRO_ADD_IN("ArcGIS Pro Add In"), 
    SQLITE_GEODATABASE("SQLite Geodatabase"),
    MAP_AREA("Map Area"),
    CONTENT_CATEGORY_SET("Content Category Set"),
    INSIGHTS_THEME("Insights Theme"),
    MOBILE_SCENE_PACKAGE("Mobile Scene Package"), 
    ORIENTED_IMAGERY_CATALOG("Oriented Imagery Catalog"),
    ORTHO_MAPPING_PROJECT("Ortho Mapping Project"), 
    ORTHO_MAPPING_TEMPLATE("Ortho Mapping Template"), 
    SOLUTION("Solution"), 
    BUILDING_SCENE_LAYER("Building Scene Layer"), 
    COMPACT_TILE_PACKAGE("Compact Tile Package"),
    DATA_STORE("Data Store"),
    DEEP_LEARNING_PACKAGE("Deep Learning Package"),
    EXCALIBUR_IMAGERY_PROJECT("Excalibur Imagery Project"),
    GEOPACKAGE("GeoPackage"),
    MISSION("Mission"),
    SITE_APPLICATION("Site Application"),
    SITE_PAGE("Site Page"),
    BIG_DATA_ANALYTIC("Big Data Analytic"),
    FEED("Feed"),
    REAL_TIME_ANALYTIC("Real Time Analytic"),
    PRO_REPORT("Pro Report"),
    QUICK_CAPTURE_PROJECT("QuickCapture Project"),
    SURVEY123_ADD_IN("Survey123 Add In"),
    URBAN_MODEL("Urban Model"),
    WEB_EXPERIENCE("Web Experience"),
    WEB_EXPERIENCE_TEMPLATE("Web Experience Template"),
    STORY_MAP("StoryMap"),
    WORKFLOW("Workflow"),
    INSIGHTS_SCRIPT("Insights Script"),
    KERNEL_GATEWAY_CONNECTION("Kernel Gateway Connection"),
    KNOWLEDGE_GRAPH("Knowledge Graph"),
    LINK_CHART("Link Chart"),
    STYLE("Style"),
    ADMINISTRATIVE_REPORT("Administrative Report"),
    EXPORT_PACKAGE("Export Package"),
    GEO_JSON("GeoJSON"),
    GML("GML"),
    HUB_EVENT("Hub Event"),
    HUB_INITIATIVE_TEMPLATE("Hub Initiative Template"),
    STORY_MAP_THEME("StoryMap Theme"),
    WEB_APP_BUILDER_WIDGET("Web AppBuilder Widget"),
    EARTH_CONFIGURATION("Earth Configuration"),
    OGC_FEATURE_SERVER("OGCFeatureServer"),
    UNKNOWN("unknown");
    // @formatter:on
    
    private String mType;
    
    private Type(String type) {
      mType = type;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
      // Returns the portal type string, not the constant name. For example, WEBMAP gives "Web Map"
      // and OGC_FEATURE_SERVER gives "OGCFeatureServer".
      return mType;
    }
    
  }

  /**
   * Portal item access levels
   */
  public enum Access {
    // @formatter:off
    PRIVATE("private"),
    ORGANIZATION("org"),
    PUBLIC("public"),
    SHARED("shared"),
    UNKNOWN("unknown");
    // @formatter:on
    
    private final String mStringValue;

    private Access(String value) {
      mStringValue = value;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
      // Returns the portal access string, not the constant name; for example, ORGANIZATION gives
      // "org".
      return mStringValue;
    }
    
  }

  /**
   * Create a new PortalItem with the {@code portal}, {@code type}, {@code title}, {@code snippet}, {@code description},
   * and {@code tags} specified.
   *
   * @param portal {@link Portal} containing the item
   * @param type {@link Type} of PortalItem
   * @param title title of the PortalItem
   * @param snippet short description of the PortalItem
   * @param description longer, more detailed description of the item
   * @param tags list of tags used to describe the PortalItem
   */
  public PortalItem(Portal portal, Type type, String title, String snippet, String description, Iterable<String> tags) {
    // The title is always applied. Snippet, description and tags are applied only when non-null,
    // so a null leaves the value the new core item was created with.
    this(portal, createCoreItemForType(portal, type), true);
    f.a(title, "title");
    mCorePortalItem.f(title);
    if ( snippet != null ) {
      mCorePortalItem.b(snippet);
    }
    if ( description != null ) {
      mCorePortalItem.d(description);
    }
    if ( tags != null ) {
      CoreVector vector = com.esri.arcgisruntime.a.q.i.a(tags, String.class);
      mCorePortalItem.a(vector);
      vector.a();
    }
  }

  /**
   * Deserializes a JSON representation of the item into a PortalItem.
   *
   * @param json JSON representation of a PortalItem
   * @param portal the {@link Portal} which will be used to load the item
   * @return portal item instance
   */
  public static PortalItem fromJson(String json, Portal portal) {
    f.a(json, "json");
    f.b(portal, "portal");
    return new PortalItem(portal, new CorePortalItem(json, portal.getInternal()), true);
  }

  /**
   * Gets the privilege required to access the item.
   *
   * @return level of privileges required
   */
  public Access getAccess() {
    return com.esri.arcgisruntime.a.q.j.a(mCorePortalItem.z());
  }

  void setAccess(Access access) {
    z6 coreAccess = com.esri.arcgisruntime.a.q.j.a(access);
    // When the conversion yields null, the current access is left unchanged.
    if (coreAccess != null) {
      mCorePortalItem.a(coreAccess);
    }
  }

  /**
   * Gets the HTML summary.
   *
   * @return html containing a detailed description of use and access constraints for the item
   */
  @Deprecated
  public String getAccessAndUseConstraintsHtml() {
    return mCorePortalItem.A();
  }
  
  /**
   * Sets the HTML summary.
   *
   * @param html containing a detailed description of use and access constraints for the item
   */
  @Deprecated
  public void setAccessAndUseConstraintsHtml(String html) {
    mCorePortalItem.g(html);
  }

  /**
   * Returns the average rating of the item.
   *
   * @return average rating of the item
   */
  public float getAverageRating() {
    return mCorePortalItem.B();
  }
  
  /**
   * Gets the item's comment count.
   *
   * @return comment count
   */
  public int getCommentCount() {
    return mCorePortalItem.C();
  }
  
  /**
   * Determines whether comments are enabled on the item.
   *
   * @return true if comments are enabled
   */
  public boolean isCommentsEnabled() {
    return mCorePortalItem.D();
  }
  
  /**
   * Gets the culture of the item.
   *
   * @return the 'culture' value e.g. "en-US"
   */
  public String getCulture() {
    return mCorePortalItem.E();
  }
  
  /**
   * Gets the item's folder ID.
   *
   * @return unique folder ID
   */
  public String getFolderId() {
    return mCorePortalItem.F();
  }
  
  void setFolderId(String folderId) {
    mCorePortalItem.i(folderId);
  }

  /**
   * Gets the globally unique identifier for the item.
   *
   * @return guid of item
   */
  @Deprecated
  public String getGuid() {
    return mCorePortalItem.G();
  }
  
  /**
   * Gets the item's owner.
   *
   * @return portal user who owns the item
   */
  public String getOwner() {
    return mCorePortalItem.H();
  }
  
  void setOwner(String owner) {
    mCorePortalItem.h(owner);
  }
  
  /**
   * Gets the portal that contains the item for the specified portal item ID.
   *
   * @return parent portal
   */
  public Portal getPortal() {
    return mPortal;
  }

  /**
   * Returns the number of times users have rated the item.
   *
   * @return rating count for the item
   */
  public int getRatingCount() {
    return mCorePortalItem.J();
  }
  
  /**
   * Gets the service URL.
   *
   * @return URL to access the service or the portal item
   */
  public String getServiceUrl() {
    return mCorePortalItem.K();
  }
  
  /**
   * Gets the item's size, in bytes.
   *
   * @return size of item
   */
  public long getSize() {
    return mCorePortalItem.L();
  }
  
  /**
   * Gets the item's thumbnail data held in memory, as set with {@link #setThumbnailData(byte[])}. To get the
   * thumbnail data from the portal, use {@link #fetchThumbnailAsync} instead of this method.
   *
   * @return byte array of item's thumbnail, or null if none is held
   */
  @Override
  public byte[] getThumbnailData() {
    // Returns the stored array itself. setThumbnailData keeps the caller's array, so later changes
    // to that array show here. The field is transient, so Java serialization leaves it out.
    return mThumbnailData;
  }

  void setUploadedThumbnailFileName(String uploadedThumbnailFileName) {
    mUploadedThumbnailFileName = uploadedThumbnailFileName;
  }

  /**
   * Gets the item's thumbnail file name.
   *
   * @return file name of item's thumbnail
   */
  public String getThumbnailFileName() {
    // Prefer the name of an uploaded thumbnail; otherwise take the part of the CoreLoadableImage URL after the info
    // folder.
    if (mUploadedThumbnailFileName != null) {
      return mUploadedThumbnailFileName;
    }
    String fileName = null;
    CoreLoadableImage coreLoadableImage = mCorePortalItem.r();
    if (coreLoadableImage != null) {
      String coreLoadableImageUrl = coreLoadableImage.k();
      if (coreLoadableImageUrl != null) {
        // Everything after the last "/info/" is kept, so subfolders stay in the name. For example,
        // ".../items/abc/info/thumbnail/ago.png" gives "thumbnail/ago.png". When the URL has no
        // "/info/", the name stays null.
        int idx = coreLoadableImageUrl.lastIndexOf(INFO_FOLDER);
        if (idx >= 0) {
          idx += INFO_FOLDER.length();
          fileName = coreLoadableImageUrl.substring(idx);
        }
      }
    }
    if (f0.b(fileName)) {
      fileName = null;
    }
    return fileName;
  }

  /**
   * Gets the item's type.
   *
   * @return {@link Type} of item
   */
  public Type getType() {
    return com.esri.arcgisruntime.a.q.j.a(mCorePortalItem.M());
  }

  /**
   * Returns the type name (e.g. tile package).
   *
   * @return type name (e.g. tile package)
   */
  public String getTypeName() {
    return mCorePortalItem.N();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.mapping.Item#getUnknownJson()
   */
  @Override
  public Map<String, Object> getUnknownJson() {
    // Built once, and the same unmodifiable instance is returned on later calls.
    // getUnsupportedJson builds a new one on every call.
    if (mUnknownJson == null) {
      mUnknownJson = Collections.unmodifiableMap(new m<>(mCorePortalItem.O()));
    }
    return mUnknownJson;
  }

  /**
   * Any additional JSON data that was not recognized according to the current version of the ArcGIS Runtime.
   *
   * @return JSON data that was not recognized by the current version of the ArcGIS Runtime
   */
  @Override
  public Map<String, Object> getUnsupportedJson() {
    return Collections.unmodifiableMap(new m<>(mCorePortalItem.P()));
  }

  /**
   * Returns the view count for the item.
   *
   * @return views count for the item.
   */
  public int getViewCount() {
    return mCorePortalItem.Q();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#addDoneLoadingListener(java.lang.Runnable)
   */
  @Override
  public void addDoneLoadingListener(Runnable runnable) {
    mCorePortalItemLoadableImpl.addDoneLoadingListener(runnable);
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#addLoadStatusChangedListener(com.esri.arcgisruntime.loadable.LoadStatusChangedListener)
   */
  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    mCorePortalItemLoadableImpl.addLoadStatusChangedListener(loadStatusChangedListener);
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#cancelLoad()
   */
  @Override
  public void cancelLoad() {
    mCorePortalItemLoadableImpl.cancelLoad();
  }

  /**
   * Fetches all comments for the item asynchronously and returns the result in a listenable future. This call may take
   * some time to complete and should normally be run asynchronously.
   *
   * @return listenable future for comments
   */
  public ListenableFuture<List<PortalItemComment>> fetchCommentsAsync() {
    // Checks run on the caller's thread; only the request itself runs on the executor. The other
    // async methods follow the same pattern.
    ensureItemId();
    
    com.esri.arcgisruntime.a.c.c<List<PortalItemComment>> future =
        new com.esri.arcgisruntime.a.c.c<>(new Callable<List<PortalItemComment>>() {

      @Override
      public List<PortalItemComment> call() throws IOException {
        return fetchComments();
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Fetches the item's data files. This call may take some time to complete and should normally be run synchronously
   * on a background thread.
   *
   * @return stream representing the requested data file
   */
  @Override
  protected InputStream fetchData() throws IOException {
    t.a(mPortal);
    
    return new r(mPortal, mCorePortalItem.j()).d();
  }

  /**
   * Fetches the item's data files asynchronously and returns the result as an input stream in a listenable future. This
   * call may take some time to complete and should normally be run asynchronously.
   *
   * @return listenable future for the stream
   */
  @Override
  public ListenableFuture<InputStream> fetchDataAsync() {
    ensureItemId();
    
    com.esri.arcgisruntime.a.c.c<InputStream> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<InputStream>() {

      @Override
      public InputStream call() throws IOException {
        return fetchData();
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Gets the item's groups asynchronously and returns the result in a listenable future. This call may take some time
   * to complete and should normally be run asynchronously.
   *
   * @return a listenable future containing the portal item's groups
   */
  public ListenableFuture<PortalItemGroups> fetchGroupsAsync() {
    ensureItemId();

    com.esri.arcgisruntime.a.c.c<PortalItemGroups> future =
        new com.esri.arcgisruntime.a.c.c<>(new Callable<PortalItemGroups>() {

      @Override
      public PortalItemGroups call() throws IOException {
        return fetchGroups();
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Fetches related items asynchronously by relationship and returns the result in a listenable future. This call may
   * take some time to complete and should normally be run asynchronously.
   *
   * @param relationship portal item relationship
   * @param direction    direction of relationship
   * @return listenable future for related items
   */
  public ListenableFuture<List<PortalItem>> fetchRelatedItemsAsync(final PortalItemRelationship relationship,
      final PortalItemRelationshipDirection direction) {
    f.b(relationship, "relationship");
    f.b(direction, "direction");
    ensureItemId();

    com.esri.arcgisruntime.a.c.c<List<PortalItem>> future =
        new com.esri.arcgisruntime.a.c.c<>(() -> fetchRelatedItems(relationship, direction));

    i.a().execute(future);
    return future;
  }

  /**
   * Fetches related items asynchronously by relationships and returns the result in a listenable future. This call may
   * take some time to complete and should normally be run asynchronously.
   *
   * @param relationships list of relationships
   * @param direction     direction of relationship
   * @return listenable future for related items
   */
  public ListenableFuture<List<PortalItem>> fetchRelatedItemsAsync(Iterable<PortalItemRelationship> relationships,
      final PortalItemRelationshipDirection direction) {
    f.a(relationships, "relationships");
    f.b(direction, "direction");
    ensureItemId();

    com.esri.arcgisruntime.a.c.c<List<PortalItem>> future =
        new com.esri.arcgisruntime.a.c.c<>(() -> fetchRelatedItems(relationships, direction));

    i.a().execute(future);
    return future;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.mapping.Item#fetchThumbnailAsync()
   */
  @Override
  public ListenableFuture<byte[]> fetchThumbnailAsync() {
    ensureItemId();
    
    com.esri.arcgisruntime.a.c.c<byte[]> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<byte[]>() {

      @Override
      public byte[] call() throws IOException {
        return fetchThumbnailData();
      }

    });

    i.a().execute(future);
    return future;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#getLoadError()
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return mCorePortalItemLoadableImpl.getLoadError();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#getLoadStatus()
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mCorePortalItemLoadableImpl.getLoadStatus();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#loadAsync()
   */
  @Override
  public void loadAsync() {
    mCorePortalItemLoadableImpl.loadAsync();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#removeDoneLoadingListener(java.lang.Runnable)
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable runnable) {
    return mCorePortalItemLoadableImpl.removeDoneLoadingListener(runnable);
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#removeLoadStatusChangedListener(com.esri.arcgisruntime.
   * loadable.LoadStatusChangedListener)
   */
  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener loadStatusChangedListener) {
    return mCorePortalItemLoadableImpl.removeLoadStatusChangedListener(loadStatusChangedListener);
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.loadable.Loadable#retryLoadAsync()
   */
  @Override
  public void retryLoadAsync() {
    mCorePortalItemLoadableImpl.retryLoadAsync();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.arcgisruntime.mapping.Item#setThumbnailData(byte[])
   */
  @Override
  public void setThumbnailData(byte[] thumbnailData) {
    mThumbnailData = thumbnailData;
  }

  /**
   * Shares this item asynchronously with the organization and/or the 'everyone' group. This call may take some time to
   * complete and should normally be run asynchronously.
   *
   * @param everyone      indicates whether the item is shared with everyone
   * @param organization  indicates whether the item is shared with the organization
   * @return a listenable future void containing an error if one occurred
   */
  public ListenableFuture<Void> shareWithAsync(boolean everyone, boolean organization) {
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<Void> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<Void>() {

      @Override
      public Void call() throws IOException {
        shareItem(everyone, organization);
        return null;
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Shares this item asynchronously with one or more groups. This call may take some time to complete and should
   * normally be run asynchronously.
   *
   * @param groups user groups to share the item with
   * @return a listenable future containing the list of groups that the item is now shared with
   */
  public ListenableFuture<List<PortalGroup>> shareWithGroupsAsync(final Iterable<PortalGroup> groups) {
    f.a(groups, "groups");
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<List<PortalGroup>> future =
        new com.esri.arcgisruntime.a.c.c<>(new Callable<List<PortalGroup>>() {

      @Override
      public List<PortalGroup> call() throws IOException {
        // groups is traversed on the worker thread, once in getGroupIds and again for each
        // returned ID in matchGroups. It must therefore be re-iterable, and changes made to it
        // after the call returns can affect the result.
        List<String> groupIds = getGroupIds(groups);
        List<String> sharedGroupIds = shareWithGroupIds(groupIds);
        return matchGroups(groups, sharedGroupIds);
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Serializes the item into a JSON representation.
   *
   * @return JSON representation of the PortalItem
   */
  @Override
  public String toJson() {
    return mCorePortalItem.R();
  }

  /**
   * Unshares this item asynchronously from everyone, the organization and the groups it is shared with.
   * <p>
   * This call may take some time to complete and should normally be run asynchronously.
   * </p>
   *
   * @return a listenable future containing void
   */
  public ListenableFuture<Void> unshareAsync() {
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<Void> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<Void>() {

      @Override
      public Void call() throws IOException {
        unshareItem();
        return null;
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Unshares this item asynchronously from one or more groups.
   * <p>
   * This call may take some time to complete and should normally be run asynchronously.
   * </p>
   *
   * @param groups user groups from which the item is unshared
   * @return a listenable future containing the list of groups that the item was successfully unshared from
   */
  public ListenableFuture<List<PortalGroup>> unshareGroupsAsync(final Iterable<PortalGroup> groups) {
    f.a(groups, "groups");
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<List<PortalGroup>> future =
        new com.esri.arcgisruntime.a.c.c<>(new Callable<List<PortalGroup>>() {

      @Override
      public List<PortalGroup> call() throws IOException {
        List<String> groupIds = getGroupIds(groups);
        List<String> unsharedGroupIds = unshareWithGroupIds(groupIds);
        return matchGroups(groups, unsharedGroupIds);
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Updates the item's data for the item. This call may take some time to complete and should normally be run
   * synchronously on a background thread.
   *
   * @param dataUrl String providing the path to the data files for the item
   * @throws IOException if there is a problem reading or writing data during the fetch operation
   */
  public void updateData(String dataUrl) throws IOException {
    // Unlike updateDataAsync, this method does not call ensureItemId.
    t.a(mPortal);
    
    updateItemData(dataUrl);
  }

  /**
   * Updates the item's data asynchronously. This call may take some time to complete and should normally be run
   * asynchronously.
   *
   * @param dataUrl String providing the path to the data files for the item
   * @return a listenable future for completion of the operation
   */
  public ListenableFuture<Void> updateDataAsync(final String dataUrl) {
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<Void> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<Void>() {

      @Override
      public Void call() throws IOException {
        updateData(dataUrl);
        return null;
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Update the properties of this item asynchronously. This call may take some time to complete and should normally be
   * run asynchronously.
   *
   * @return a listenable future for the completion of the operation
   */
  @Override
  public ListenableFuture<Void> updateItemPropertiesAsync() {
    ensureItemId();
    t.a();

    com.esri.arcgisruntime.a.c.c<Void> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<Void>() {

      @Override
      public Void call() throws IOException {
        updateProperties();
        return null;
      }

    });

    i.a().execute(future);
    return future;
  }

  /**
   * Remote version of {@link #fetchThumbnailAsync()}.
   */
  private byte[] fetchThumbnailData() throws IOException {
    // The call depends on whether a file name is already known: with none, the item itself is
    // passed; otherwise the portal is passed.
    if (getThumbnailFileName() == null) {
      t.a(this);
    } else {
      t.a(mPortal);
    }
    
    byte[] result = null;
    // The name is read again after the call above instead of reusing the first result. When the
    // check below rejects it, no request is sent and null is returned.
    String thumbnailFileName = getThumbnailFileName();
    if (f0.a(thumbnailFileName)) {
      b thumbnailRequest = new b(mPortal, mCorePortalItem.j(),
          thumbnailFileName);
      result = thumbnailRequest.d();
    }
    return result;
  }

  /**
   * Fetches item details.
   */
  private l0 fetchItemDetails() throws IOException {
    return new k0(mPortal, this)
        .d();
  }

  /**
   * Remote version of {@link #unshareAsync()}.
   */
  private void unshareItem() throws IOException {
    t.a(this);
    
    new z(mPortal, this, false, false).d();

    // After unsharing from everyone and the organization, the item details are fetched again. If
    // groups remain, they are unshared too, which already sends an item update; otherwise the
    // update is sent here. A null result skips both.
    l0 fetchItemDetails = fetchItemDetails();
    l0.a result = fetchItemDetails.a();
    if (result != null) {
      if (result.b().size() > 0) {
        unshareWithGroupIds(result.b());
      } else {
        updateItemData(result.a());
      }
    }
  }

  /**
   * Remote version of {@link #updateItemPropertiesAsync()}.
   */
  private void updateProperties() throws IOException {
    t.a(mPortal);
    
    // Sends the same update request as updateData, with null as dataUrl.
    updateItemData(null);
  }

  /**
   * Sets the item ID that has been assigned by the portal.
   *
   * @param itemId item ID assigned by the portal
   */
  void assignItemId(String itemId) {
    setItemId(itemId);
  }

  /**
   * Wraps the given CorePortalItem for the {@code portal} specified, optionally registering it in the wrapper cache.
   * @param portal {@link Portal} containing the item
   */
  private PortalItem(Portal portal, CorePortalItem corePortalItem, boolean putInCache) {
    f.b(portal, "portal");
    f.b(corePortalItem, "corePortalItem");
    mPortal = portal;
    mCorePortalItem = corePortalItem;
    
    setCoreItem(corePortalItem);
    
    // mJavaCorePortalChildLoadableImpl is created before mCorePortalItemLoadableImpl because the
    // latter's callback reads its status and starts its loads.
    mJavaCorePortalChild = new d();
    mJavaCorePortalChild.a(portal.g());
    
    // Create the JavaCorePortalChildLoadableImpl.
    mJavaCorePortalChildLoadableImpl = new c(this, mJavaCorePortalChild, new s7() {
      
      @Override
      public void a(CoreRequest request) {
        // Unset the pending request from JavaCorePortalChild; the item data is fetched instead.
        mJavaCorePortalChildLoadableImpl.a((CoreRequest) null);
        
        // Get the portal item data.
        ListenableFuture<byte[]> portalItemBytesFuture = fetchItemDataAsync();

        // Complete the request asynchronously.
        com.esri.arcgisruntime.a.m.a pendingRequest =
            new com.esri.arcgisruntime.a.m.a(request, portalItemBytesFuture, mPendingRequests);
        // The request given to JavaCorePortalChild completes from the same data future whose done
        // listener completes the stored CorePortalItem request.
        pendingRequest.c();
      }
    });
    mJavaCorePortalChildLoadableImpl.a(new Runnable() {

      @Override
      public void run() {
        // Check that we have a load request from CorePortalItem. If we failed, return the
        // error.
        if (mJavaCorePortalChildLoadableImpl.getLoadStatus() == LoadStatus.FAILED_TO_LOAD
            && mLoadRequestFromCorePortalItem != null) {
          // The field is copied and cleared before completion, so a later request from
          // CorePortalItem can be stored without this one being completed twice.
          CoreRequest curLoadRequest = mLoadRequestFromCorePortalItem;
          mLoadRequestFromCorePortalItem = null;
          ArcGISRuntimeException exception = mJavaCorePortalChildLoadableImpl.getLoadError();
          // For a user-defined failure, raise the underlying cause.
          Throwable cause =
              exception.getErrorCode() == o1.COMMONUSERDEFINEDFAILURE.a() ? exception.getCause() : exception;
          com.esri.arcgisruntime.a.m.c.a(curLoadRequest, null, cause);
          curLoadRequest.a();
        } else if (mJavaCorePortalChildLoadableImpl.getLoadStatus() != LoadStatus.LOADED) {
          throw new IllegalStateException("Unexpected state in JavaCorePortalChild internal done loading listener");
        }
      }
    });
    
    // Create the PortalItemLoadableImpl.
    mCorePortalItemLoadableImpl = new c(this, corePortalItem, new s7() {

      @Override
      public void a(final CoreRequest request) {
        ListenableFuture<?> future = null;
        boolean completeRequest = true;
        boolean failed = false;
        try {
          // Any Exception completes the request with that error and marks it failed. Anything else
          // still reaches request.a() before it is rethrown. Every path through this method does
          // one of three things: it calls request.a() once, hands the request to a pending
          // request, or stores it for later completion.
          try {
            if (request instanceof CoreFileRequest) {
              // Complete as file download request.
              final a fileDownloadHelper = new a(request, mPortal, request.q(),
                  com.esri.arcgisruntime.a.q.i.a(request.p()), ((CoreFileRequest)request).t());
              mFileDownloadHelper = fileDownloadHelper;
              final boolean[] totalReported = new boolean[1];
              
              // Watch for the progress listener to be called.
              mFileDownloadProgressListenerCalled = false;
              
              // Download file.
              fileDownloadHelper.a((bytes, totalBytes) -> {
                if (!totalReported[0]) {
                  ((CoreFileRequest)request).e(totalBytes);
                  totalReported[0] = true;
                }
                ((CoreFileRequest)request).d(bytes);
              });
              
              // Get the file asynchronously.
              future = com.esri.arcgisruntime.a.m.c.a((CoreFileRequest) request, fileDownloadHelper);
              
            } else if (request instanceof h5) {
              // Get the user-readable request string.
              String requestString = request.q().toLowerCase(Locale.ENGLISH);
              
              // Check for relatedItems, thumbnail, resources or data URL.
              if (requestString.endsWith("/relateditems") || requestString.contains("/info/thumbnail/") ||
                  requestString.contains("/resources") || f0.a(request.j())) {
          
                future = com.esri.arcgisruntime.a.m.c.a(request, mPortal);
                    
              } else if (requestString.endsWith("/data")) {
                
                // Data load request
                future = fetchRequestDataAsync(request);
                
              } else {
                // Only go to call load when item is not already OK. 
                LoadStatus status = mJavaCorePortalChildLoadableImpl.getLoadStatus();
                // Only NOT_LOADED and FAILED_TO_LOAD start a load. Any other status throws, and
                // the catch below turns that into a failed request. An item load request that
                // arrives while a load is running, or after one has succeeded, is rejected rather
                // than queued.
                switch(status) {
                case NOT_LOADED:
                case FAILED_TO_LOAD:
                {
                  // Release the previous request.
                  if (mLoadRequestFromCorePortalItem != null) {
                    mLoadRequestFromCorePortalItem.a();
                  }
                  
                  // Synchronously set the load request from CorePortalItem.
                  completeRequest = false;
                  // Deferred item load: the request is stored here instead of being completed, and
                  // completeRequest stays false so neither the pending-request path nor the final
                  // request.a() below touches it. It is completed later, either by the done
                  // listener in fetchItemDataAsync or, after a failed load, by the
                  // JavaCorePortalChild done-loading listener.
                  mLoadRequestFromCorePortalItem = request;
                  // The cancel listener is attached to every stored request, so cancelling that
                  // request cancels the JavaCorePortalChild load.
                  mLoadRequestFromCorePortalItem.a(mCoreCancelRequestCallbackListener);
                  // loadAsync is used for the first attempt and retryLoadAsync after a failure,
                  // one for each accepted status.
                  if (mJavaCorePortalChildLoadableImpl.getLoadStatus() == LoadStatus.NOT_LOADED) {
                    mJavaCorePortalChildLoadableImpl.loadAsync();
                  } else {
                    mJavaCorePortalChildLoadableImpl.retryLoadAsync();
                  }
                  break;
                }
                default:
                  throw new IllegalStateException("Unexpected load request from CorePortalItem");
                }
              }
                
            } else {
              // A request that is neither a CoreFileRequest nor an h5 fails with
              // UnsupportedOperationException, which the catch turns into a failed request.
              throw new UnsupportedOperationException("Not implemented");
            }
          } catch (Exception e) {
            // Complete the request with the exception.
            com.esri.arcgisruntime.a.m.c.a(request, null, e);
            failed = true;
          }
        } catch (Throwable error) {
          request.a();
          throw error;
        }

        if (failed) {
          request.a();
          return;
        }

        // While the JavaCorePortalChild loads, its listeners complete the request.
        if (!completeRequest) {
          return;
        }

        if (future != null) {
          // Complete the request asynchronously.
          com.esri.arcgisruntime.a.m.a pendingRequest =
              new com.esri.arcgisruntime.a.m.a(request, future, mPendingRequests);
          pendingRequest.c();
        } else {
          request.a();
        }
      }

      /**
       * Report progress.
       */
      private void reportProgress(CoreRequest request, long bytesWritten, long totalBytes) {
        // The first callback reports totalBytes once, and every callback reports the running
        // count. For example, callbacks (4096, 10000) then (10000, 10000) report a total of 10000
        // once, then 4096 and 10000 written.
        if (!mFileDownloadProgressListenerCalled) {
          ((CoreFileRequest)request).e(totalBytes);
          mFileDownloadProgressListenerCalled = true;
        }
        ((CoreFileRequest)request).d(bytesWritten);
      }
    });

    // Registration comes after every field is set, so the instance held in WRAPPER_CACHE is fully
    // built.
    if (putInCache) {
      WRAPPER_CACHE.a(this, mCorePortalItem);
    }
      
  }

  /**
   * Remote version of {@link #shareWithAsync(boolean, boolean)}.
   */
  private void shareItem(boolean everyone, boolean organization) throws IOException {
    t.a(this);
    
    new z(mPortal, this, everyone, organization).d();
    // As in unshareItem and the group variants, details are fetched after sharing and result.a()
    // is sent back in an item update.
    l0 fetchItemDetails = fetchItemDetails();
    l0.a result = fetchItemDetails.a();
    updateItemData(result.a());
  }

  /**
   * Remote version of {@link #fetchRelatedItemsAsync(PortalItemRelationship, PortalItemRelationshipDirection)}.
   */
  private List<PortalItem> fetchRelatedItems(PortalItemRelationship relationship,
      PortalItemRelationshipDirection direction) throws IOException {
    t.a(mPortal);
    
    n0 request = new n0(mPortal, mCorePortalItem.j(), relationship, direction);
    o0 response = (o0) request.d();
    return response.a();
  }

  /**
   * Remote version of {@link #fetchRelatedItemsAsync(Iterable, PortalItemRelationshipDirection)}.
   */
  private List<PortalItem> fetchRelatedItems(Iterable<PortalItemRelationship> relationships,
      PortalItemRelationshipDirection direction) throws IOException {
    t.a(mPortal);
    
    n0 request = new n0(mPortal, mCorePortalItem.j(), relationships, direction);
    o0 response = (o0) request.d();
    return response.a();
  }

  /**
   * Returns the internal CorePortalItem.
   *
   * @return internal CorePortalItem
   */
  @Override
  public CorePortalItem getInternal() {
    return mCorePortalItem;
  }

  /**
   * Remote version of {@link #fetchGroupsAsync()}.
   */
  private PortalItemGroups fetchGroups() throws IOException {
    t.a(mPortal);
    
    com.esri.arcgisruntime.a.f.d.h.q.t request = new com.esri.arcgisruntime.a.f.d.h.q.t(mPortal, mCorePortalItem.j());
    PortalItemGroups result = request.d();
    // Every group in the three lists is given this item's portal before the result is returned.
    for (PortalGroup group : result.getAdmins()) {
      group.b(mPortal);
    }
    for (PortalGroup group : result.getMembers()) {
      group.b(mPortal);
    }
    for (PortalGroup group : result.getOthers()) {
      group.b(mPortal);
    }
    return result;
  }

  /**
   * Get portal item data bytes.
   */
  private byte[] fetchItemDataBytes() throws IOException {
    y dataRequest = new y(mPortal, mCorePortalItem.j());
    byte[] result = dataRequest.d();
    return result;
  }

  /**
   * Get portal item data asynchronously and complete the load request from CorePortalItem with it.
   */
  private ListenableFuture<byte[]> fetchItemDataAsync() {
    com.esri.arcgisruntime.a.c.c<byte[]> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<byte[]>() {
      
      @Override
      public byte[] call() throws IOException {
        return fetchItemDataBytes();
      }
    });
    
    future.addDoneListener(new Runnable() {
      
      @Override
      public void run() {
        byte[] data = null;
        Throwable error = null;
        try {
          data = future.get();
        } catch (Exception e) {
          error = com.esri.arcgisruntime.a.c.a.a(e);
        }
        
        // Same handover as in the failure path: copy the field, clear it, then complete the stored
        // request with the bytes or the error. The error, or null on success, is given to
        // mJavaCorePortalChild first.
        CoreRequest result = mLoadRequestFromCorePortalItem;
        mLoadRequestFromCorePortalItem = null;
        mJavaCorePortalChild.a(error);
        com.esri.arcgisruntime.a.m.c.a(result, data, error);
        result.a();
      }
    });
    i.a().execute(future);
    return future;
  }
  
  /**
   * Fetches the item's comments from the REST response. This method will send a request to the portal, which may take
   * some time to complete.
   *
   * @return the list of comments as a list of portal item comments
   * @throws IOException if there is a problem reading or writing data during the fetch operation
   */
  private List<PortalItemComment> fetchComments() throws IOException {
    t.a(mPortal);
    
    // Send and parse a comments REST request from the portal.
    q request = new q(mPortal, mCorePortalItem.j());
    p response = (p) request.d();

    // Returned an unmodifiable reference to the list of comments.
    return Collections.unmodifiableList(response.a());
  }

  /**
   * Creates a CorePortalItem for the specified portal and type.
   */
  private static CorePortalItem createCoreItemForType(Portal portal, Type type) {
    f.b(portal, "portal");
    f.b(type, "type");
    return new CorePortalItem(portal.getInternal(), com.esri.arcgisruntime.a.q.j.a(type));
  }

  /**
   * Creates a CorePortalItem for the specified portal and item ID.
   */
  private static CorePortalItem createCoreItem(Portal portal, String itemId) {
    f.b(portal, "portal");
    f.a(itemId, "itemId");
    return new CorePortalItem(portal.getInternal(), itemId);
  }

  /**
   * Remote version of {@link #shareWithGroupsAsync(Iterable)}.
   */
  private List<String> shareWithGroupIds(Iterable<String> groupIds) throws IOException {
    t.a(this);
    
    com.esri.arcgisruntime.a.f.d.h.q.a0 response =
        new z(mPortal, this, groupIds).d();
    l0 fetchItemDetails = fetchItemDetails();
    l0.a result = fetchItemDetails.a();
    updateItemData(result.a());
    return response.a();
  }

  /**
   * Converts the {@code groups} to a list of group IDs
   */
  private List<String> getGroupIds(Iterable<PortalGroup> groups) {
    // Keeps the iteration order and any duplicate IDs.
    List<String> groupIds = new ArrayList<>();
    for (PortalGroup group : groups) {
      groupIds.add(group.getGroupId());
    }
    return groupIds;
  }

  /**
   * Matches the requested {@code groups} with the {@code assignedGroupIds} and returns a list of portal groups
   * representing the groups that these group IDs belong to
   */
  private List<PortalGroup> matchGroups(Iterable<PortalGroup> groups, List<String> assignedGroupIds) {
    List<PortalGroup> result = new ArrayList<>();
    // The output follows the order of assignedGroupIds. IDs that are not among the requested
    // groups are dropped, and when two requested groups share an ID only the first is returned.
    // For example, assigned [g2, g9] with requested [g1, g2] gives [g2].
    for (String id : assignedGroupIds) {
      for (PortalGroup group : groups) {
        if (id.equals(group.getGroupId())) {
          result.add(group);
          break;
        }
      }
    }
    return Collections.unmodifiableList(result);
  }
  
  /**
   * Fetches the item's data for a core request asynchronously and completes the request with the bytes.
   */
  private ListenableFuture<byte[]> fetchRequestDataAsync(final CoreRequest request) {
    // Fetch the bytes asynchronously
    com.esri.arcgisruntime.a.c.c<byte[]> future = new com.esri.arcgisruntime.a.c.c<>(new Callable<byte[]>() {

      @Override
      public byte[] call() throws IOException {
        InputStream dataStream = fetchData();
        byte[] bytes = com.esri.arcgisruntime.a.q.p.a(dataStream);
        return bytes;
      }

    });

    // Complete the request with result.
    future.addDoneListener(new Runnable() {

      @Override
      public void run() {

        // Get the result, complete the core request.
        Throwable error = null;
        byte[] bytes = null;

        // Read the result and call Notify Done.
        try {
          bytes = future.get();
        } catch (Exception e) {
          error = com.esri.arcgisruntime.a.c.a.a(e);
        }

        // This listener only reports the bytes or the error. The caller also hands this same
        // future to a pending request.
        com.esri.arcgisruntime.a.m.c.a(request, bytes, error);
      }
    });

    // Start the request.
    i.a().execute(future);

    return future;
  }

  /**
   * Remote version of {@link #unshareGroupsAsync(Iterable)}.
   */
  private List<String> unshareWithGroupIds(Iterable<String> groupIds) throws IOException {
    t.a(this);
    
    c0 response = new b0(mPortal, this,
        groupIds).d();
    l0 fetchItemDetails = fetchItemDetails();
    l0.a result = fetchItemDetails.a();
    updateItemData(result.a());
    return response.a();
  }

  /**
   * Sends an update request for the item with the given data and keeps the uploaded thumbnail's file name.
   */
  private void updateItemData(String dataUrl) throws IOException {
    d0 request = new d0(mPortal, this, dataUrl);
    
    // A non-success response throws before the thumbnail name is touched, so the previous name
    // stays in place.
    if (!request.d().b()) {
      throw new IOException("Bad response to portal item update request");
    }
    
    // Overwritten on every successful update, including the property-only ones from
    // updateProperties. getThumbnailFileName prefers this value over the image URL.
    mUploadedThumbnailFileName = request.z();
  }

  /*
   * Callback for when a core request has been cancelled.
   */
  private a0 mCoreCancelRequestCallbackListener = new a0() {
    
    @Override
    public void a() {
      // Cancel the load from JavaCorePortalChild.
      mJavaCorePortalChildLoadableImpl.cancelLoad();
    };
  };
  
  /**
   * Ensures the PortalItem has an item ID.
   */
  private void ensureItemId() {
    // Called on the caller's thread before any task is queued, so a missing ID throws
    // IllegalStateException directly instead of failing the returned future.
    if (f0.b(mCorePortalItem.j())) {
      throw new IllegalStateException(EXCEPTION_MSG_PORTAL_ITEM_MUST_HAVE_AN_ID);
    }
  }
}
