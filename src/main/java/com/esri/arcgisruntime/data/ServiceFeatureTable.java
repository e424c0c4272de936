package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ApiKeyResource;
import com.esri.arcgisruntime.impl.apikey.ApiKeyResourceImpl;
import com.esri.arcgisruntime.impl.common.CoreElementFuture;
import com.esri.arcgisruntime.impl.common.WrapperCache;
import com.esri.arcgisruntime.impl.request.service.query.QueryRequest;
import com.esri.arcgisruntime.impl.handler.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.impl.util.UuidUtil;
import com.esri.arcgisruntime.arcgisservices.RelationshipInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreServiceFeatureTable;
import com.esri.arcgisruntime.internal.jni.CoreVector;
import com.esri.arcgisruntime.internal.jni.RequestMethod;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.mapping.Item;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature table for service data.
 */
public final class ServiceFeatureTable extends ArcGISFeatureTable implements RemoteResource, ApiKeyResource {

    /**
     * Builds wrappers for native tables that reach Java without one, through createFromInternal.
     * It passes a null portal item, so the item comes from the native table. It passes false for
     * caching, because it runs on behalf of the cache lookup itself.
     */
    private static final WrapperCache.Callback<CoreServiceFeatureTable, ServiceFeatureTable> WRAPPER_CALLBACK =
            new WrapperCache.Callback<CoreServiceFeatureTable, ServiceFeatureTable>() {
                @Override
                public ServiceFeatureTable create(CoreServiceFeatureTable param) {
                    return new ServiceFeatureTable(param, null, false);
                }
            };
    /**
     * Maps each native table to one wrapper. A table handed back by the native side then resolves
     * to the same Java object a caller built, including its credential, request configuration and
     * other Java-only state.
     */
    private static final WrapperCache<CoreServiceFeatureTable, ServiceFeatureTable> WRAPPER_CACHE = new
            WrapperCache<>(WRAPPER_CALLBACK);

    private final RequestHandler mRequestHandler = new RequestHandler();
    /**
     * Holds the native requests started by onRequestRequired that have not finished yet. Access
     * goes through this list's own monitor, because done listeners may run on another thread.
     */
    private final List<CoreRequest> mPendingRequests = new ArrayList<>();

    private final CoreServiceFeatureTable mCoreServiceFeatureTable;

    private Item mItem;
    private Credential mCredential;
    private Envelope mExtent;
    private RequestConfiguration mRequestConfiguration;
    private ServiceGeodatabase mServiceGeodatabase;
    private final ApiKeyResourceImpl mApiKeyResourceImpl;

    /**
     * Query feature fields. Determines which fields are set on the query result.
     */
    public enum QueryFeatureFields {

        IDS_ONLY, MINIMUM, LOAD_ALL
    }

    /**
     * Feature request mode. Determines how features are obtained from the service.
     */
    public enum FeatureRequestMode {

        UNDEFINED,
        MANUAL_CACHE,
        ON_INTERACTION_CACHE,
        ON_INTERACTION_NO_CACHE
    }

    /**
     * Creates a new ServiceFeatureTable for the related table of the given table.
     *
     * @param table        the table the relationship starts from
     * @param relationship information about the desired relationship
     * @throws IllegalArgumentException if table is null
     * @throws IllegalArgumentException if relationship is null
     */
    public ServiceFeatureTable(ServiceFeatureTable table, RelationshipInfo relationship) {

        // The null checks live in the static helper because nothing may run before this(...) in a
        // constructor. This way no native object is created for bad input.
        this(createCoreRelatedTable(table, relationship), null, true);
    }

    private static CoreServiceFeatureTable createCoreRelatedTable(ServiceFeatureTable table, RelationshipInfo
            relationship) {

        Preconditions.checkNotNull(table, "table");
        Preconditions.checkNotNull(relationship, "relationshipInfo");

        return new CoreServiceFeatureTable(table.getInternal(), relationship.getInternal());
    }

    /**
     * Creates a new ServiceFeatureTable from an url that references a single layer feature service.
     *
     * @param url the url for the service feature table
     */
    public ServiceFeatureTable(String url) {

        this(createCoreTableFromUrl(url), null, true);
    }

    /**
     * Creates a new ServiceFeatureTable from a layer of a PortalItem.
     *
     * @param portalItem the PortalItem containing the layer
     * @param layerId    the identifier of the layer
     * @throws IllegalArgumentException if portalItem is null
     */
    public ServiceFeatureTable(PortalItem portalItem, long layerId) {

        // The portal item is kept as given rather than read back from the native table, so getItem
        // returns the caller's instance.
        this(createCoreTableFromPortalItem(portalItem, layerId), portalItem, true);
    }

    /**
     * Returns a feature table for the core input.
     *
     * @param coreServiceFeatureTable the native service feature table
     * @param portalItem              the portal item the table was created from, or null to take the item of the
     *                                native table
     * @param addToWrapperCache       whether to add the new table to the wrapper cache
     */
    private ServiceFeatureTable(CoreServiceFeatureTable coreServiceFeatureTable, PortalItem portalItem,
            boolean addToWrapperCache) {

        super(coreServiceFeatureTable);

        mCoreServiceFeatureTable = coreServiceFeatureTable;

        // Only wrappers built from a native table alone take their item from it. That item may
        // still be null, in which case getItem asks the native table again.
        if (portalItem == null) {
            mItem = SyncDirectionUtil.toItem(coreServiceFeatureTable.getItem());
        } else {
            mItem = portalItem;
        }

        // The public constructors pass true so that createFromInternal later finds the caller's
        // instance. Only the cache callback passes false.
        if (addToWrapperCache) {
            WRAPPER_CACHE.add(this, coreServiceFeatureTable);
        }

        mApiKeyResourceImpl = new ApiKeyResourceImpl(coreServiceFeatureTable);
    }

    /**
     * Returns a cached FeatureTable for the given core object.
     *
     * @param coreServiceFeatureTable native service feature table
     * @return ServiceFeatureTable from cache
     */
    public static ServiceFeatureTable createFromInternal(CoreServiceFeatureTable coreServiceFeatureTable) {

        // Null in gives null out. Otherwise it returns the cached wrapper, or one built by the
        // callback.
        return coreServiceFeatureTable != null ? WRAPPER_CACHE.getOrCreate(coreServiceFeatureTable) : null;
    }

    private static CoreServiceFeatureTable createCoreTableFromPortalItem(PortalItem portalItem, long layerId) {

        Preconditions.checkNotNull(portalItem, "portalItem");

        return new CoreServiceFeatureTable(portalItem.getInternal(), layerId);
    }

    private static CoreServiceFeatureTable createCoreTableFromUrl(String url) {

        // A null or empty URL is rejected before any native table is created.
        Preconditions.checkNotEmpty(url, "url");

        return new CoreServiceFeatureTable(url);
    }

    /**
     * Returns the internal implementation.
     */
    @Override
    public CoreServiceFeatureTable getInternal() {

        return mCoreServiceFeatureTable;
    }

    /**
     * Gets the extent of the table.
     *
     * @return the extent
     */
    @Override
    public Envelope getExtent() {

        // The extent is read from the native table once and then reused. Later changes on the
        // native side are not picked up.
        if (mExtent == null) {
            mExtent = Envelope.createFromInternal(mCoreServiceFeatureTable.getExtent());
        }
        return mExtent;
    }

    /**
     * Gets the {@link Item} associated with this service feature table.
     *
     * @return item associated with this feature table
     */
    public Item getItem() {

        if (mItem == null) {
            mItem = SyncDirectionUtil.toItem(mCoreServiceFeatureTable.getItem());
        }
        return mItem;
    }

    /**
     * Gets the service geodatabase of this table. The credential of this table, or else the credential of the
     * portal of its portal item, is set on the geodatabase.
     *
     * @return the service geodatabase, or null if there is none
     */
    public ServiceGeodatabase getServiceGeodatabase() {

        // Only a non-null geodatabase is kept, so a null result triggers another native lookup on
        // the next call. This table's own credential wins over the portal credential of a portal
        // item. The credential is set only when the geodatabase is first wrapped here, so a
        // credential set on this table later does not reach it.
        if (mServiceGeodatabase == null) {
            ServiceGeodatabase serviceGeodatabase = ServiceGeodatabase.createFromInternal(
                    mCoreServiceFeatureTable.getServiceGeodatabase());
            mServiceGeodatabase = serviceGeodatabase;
            if (serviceGeodatabase != null) {
                if (mCredential != null) {
                    serviceGeodatabase.setCredential(mCredential);
                } else if (mItem instanceof PortalItem) {
                    serviceGeodatabase.setCredential(((PortalItem) mItem).getPortal().getCredential());
                }
            }
        }
        return mServiceGeodatabase;
    }

    /**
     * Gets the uri of the service feature table.
     *
     * @return the uri
     */
    @Override
    public String getUri() {

        return mCoreServiceFeatureTable.getUri();
    }

    /**
     * Sets the feature request mode. It specifies how features are obtained from the service.
     *
     * @param featureRequestMode the feature request mode
     * @throws IllegalArgumentException when featureRequestMode is null
     */
    public void setFeatureRequestMode(FeatureRequestMode featureRequestMode) {

        // Checked here so that a null fails with IllegalArgumentException rather than inside the
        // enum conversion.
        if (featureRequestMode == null) {
            throw new IllegalArgumentException(String.format("Parameter %s must not be null", "featureRequestMode"));
        }

        mCoreServiceFeatureTable.setFeatureRequestMode(SyncDirectionUtil.toCoreFeatureRequestMode(featureRequestMode));
    }

    /**
     * Gets the feature request mode. It specifies how features are obtained from the service.
     *
     * @return the feature request mode
     */
    public FeatureRequestMode getFeatureRequestMode() {

        return SyncDirectionUtil.toFeatureRequestMode(mCoreServiceFeatureTable.getFeatureRequestMode());
    }

    /**
     * Queries related features in the related table.
     *
     * @param feature              feature to get related features for
     * @param relatedQueryParameter parameters that can be used to query related features from the related table
     * @param queryFeatureFields   determines which fields on the related service are set on the query result
     * @throws IllegalArgumentException if feature is null
     * @throws IllegalArgumentException if relatedQueryParameter is null
     * @throws IllegalArgumentException if queryFeatureFields is null
     * @return ListenableFuture with list of RelatedFeatureQueryResult
     */
    public ListenableFuture<List<RelatedFeatureQueryResult>> queryRelatedFeaturesAsync(ArcGISFeature feature,
            RelatedQueryParameters relatedQueryParameter, QueryFeatureFields queryFeatureFields) {

        Preconditions.checkNotNull(feature, "feature");
        Preconditions.checkNotNull(relatedQueryParameter, "relatedQueryParameters");
        Preconditions.checkNotNull(queryFeatureFields, "queryFields");

        return new CoreElementFuture<List<RelatedFeatureQueryResult>>(mCoreServiceFeatureTable.queryRelatedFeaturesAsync
                (feature.getInternal(), relatedQueryParameter.getInternal(),
                        SyncDirectionUtil.toCoreQueryFeatureFields(queryFeatureFields))) {

            @Override
            protected List<RelatedFeatureQueryResult> convertResult(CoreElement coreElement) {

                return SyncLayerResultUtil.toList(coreElement.getArray());
            }
        };
    }

    /**
     * Performs a feature query based on provided parameters.
     *
     * @see #queryFeaturesAsync(QueryParameters)
     * @param queryParameters  parameters for the query
     * @param queryFeatureFields   determines which fields on the service are set on the query result
     * @throws IllegalArgumentException if queryParameters is null
     * @throws IllegalArgumentException if queryFeatureFields is null
     * @return ListenableFuture with the FeatureQueryResult, an iterator over Feature
     */
    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters queryParameters,
            QueryFeatureFields queryFeatureFields) {

        Preconditions.checkNotNull(queryParameters, "queryParameters");
        Preconditions.checkNotNull(queryFeatureFields, "queryFields");

        return new CoreElementFuture<FeatureQueryResult>(mCoreServiceFeatureTable.queryFeaturesAsync(
                queryParameters.getInternal(), SyncDirectionUtil.toCoreQueryFeatureFields(queryFeatureFields))) {

            @Override
            protected FeatureQueryResult convertResult(CoreElement coreElement) {

                return FeatureQueryResult.createFromInternal(coreElement.getFeatureQueryResult());
            }
        };
    }

    /**
     * Applies edits made on the client to the server.
     *
     * @return ListenableFuture with list of FeatureEditResults
     */
    public ListenableFuture<List<FeatureEditResult>> applyEditsAsync() {

        return new CoreElementFuture<List<FeatureEditResult>>(mCoreServiceFeatureTable.applyEditsAsync()) {

            @Override
            protected List<FeatureEditResult> convertResult(CoreElement coreElement) {

                return SyncLayerResultUtil.toList(coreElement.getArray());
            }
        };
    }

    /**
     * Clears the local cache of this table.
     */
    public void clearCache(boolean hideWindows) {

        mCoreServiceFeatureTable.clearCache(hideWindows);
    }

    /**
     * Refreshes the attributes and geometry of the provided features.
     *
     * @throws IllegalArgumentException if features is null
     * @return ListenableFuture used to wait for and observe results
     */
    public ListenableFuture<Void> loadOrRefreshFeaturesAsync(final Iterable<Feature> features) {

        Preconditions.checkNotNull(features, "features");

        // The iterable is walked twice: once here to build the native vector, and again on
        // completion to refresh each wrapper. It must yield the same features both times.
        final CoreVector coreServiceFeatures = UuidUtil.toCoreVector(features, Feature.class);
        final CoreElementFuture<Void> result = new CoreElementFuture<Void>(
                mCoreServiceFeatureTable.loadOrRefreshFeaturesAsync(coreServiceFeatures)) {
            @Override
            protected Void convertResult(CoreElement coreElement) {
                return null;
            }
        };

        // Runs after the native reload completes, so each Java feature wrapper picks up the
        // reloaded attributes and geometry.
        result.addCompletionAction(new Runnable() {
            @Override
            public void run() {
                for (Feature feature : features) {
                    feature.refresh();
                }
            }
        });
        return result;
    }

    /**
     * Removes all local feature edits.
     */
    public ListenableFuture<Void> undoLocalEditsAsync() {

        return new CoreElementFuture<Void>(mCoreServiceFeatureTable.undoLocalEditsAsync()) {
            @Override
            protected Void convertResult(CoreElement coreElement) {
                return null;
            }
        };
    }

    /**
     * Gets the credential for accessing the service feature table.
     *
     * @return the credential for accessing the service feature table. Returns null if no credential was provided.
     */
    @Override
    public Credential getCredential() {

        return mCredential;
    }

    /**
     * Sets the credential for accessing the service feature table.
     *
     * @param credential A credential for secured resources.
     */
    @Override
    public void setCredential(Credential credential) {

        // The full credential stays on the Java side. Only the user name goes to the native table,
        // and a null credential clears it.
        mCredential = credential;

        if (credential == null) {
            mCoreServiceFeatureTable.setUsername(null);
        } else {
            mCoreServiceFeatureTable.setUsername(credential.getUsername());
        }
    }

    /**
     * Gets the API key of this resource.
     *
     * @return the API key
     */
    @Override
    public String getApiKey() {

        return mApiKeyResourceImpl.getApiKey();
    }

    /**
     * Sets the API key of this resource.
     *
     * @param apiKey the API key
     */
    @Override
    public void setApiKey(String apiKey) {

        mApiKeyResourceImpl.setApiKey(apiKey);
    }

    /**
     * Returns the RequestConfiguration to apply to the REST service associated with the ServiceFeatureTable.
     *
     * @return the RequestConfiguration, or null if none was set
     */
    @Override
    public RequestConfiguration getRequestConfiguration() {

        return mRequestConfiguration;
    }

    /**
     * Sets the RequestConfiguration for the REST service associated with the ServiceFeatureTable.
     *
     * @param requestConfiguration the RequestConfiguration to apply to the REST service
     *                             associated with this ServiceFeatureTable
     */
    @Override
    public void setRequestConfiguration(RequestConfiguration requestConfiguration) {

        mRequestConfiguration = requestConfiguration;
    }

    /**
     * Returns the definition expression to filter the data in this service feature table.
     *
     * @return the definition expression
     */
    public String getDefinitionExpression() {

        return mCoreServiceFeatureTable.getDefinitionExpression();
    }

    /**
     * Sets a definition expression to filter the data in the service feature table.
     *
     * @param expression a definition expression
     */
    public void setDefinitionExpression(String expression) {

        mCoreServiceFeatureTable.setDefinitionExpression(expression);
    }

    /**
     * Gets the geodatabase version.
     *
     * @return the geodatabase version
     */
    public String getGeodatabaseVersion() {

        return mCoreServiceFeatureTable.getGeodatabaseVersion();
    }

    /**
     * Sets the geodatabase version.
     *
     * @param version geodatabase version
     */
    public void setGeodatabaseVersion(String version) {

        mCoreServiceFeatureTable.setGeodatabaseVersion(version);
    }

    /**
     * Gets the buffer factor.
     *
     * @return the buffer factor
     */
    public double getBufferFactor() {

        return mCoreServiceFeatureTable.getBufferFactor();
    }

    /**
     * Sets the buffer factor.
     *
     * @param bufferFactor buffer factor
     */
    public void setBufferFactor(double bufferFactor) {

        mCoreServiceFeatureTable.setBufferFactor(bufferFactor);
    }

    /**
     * Performs a query based on provided parameters.
     *
     * @param queryParameters parameters for the query
     * @return ListenableFuture with the FeatureQueryResult
     */
    @Override
    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters queryParameters) {

        return super.queryFeaturesAsync(queryParameters);
    }

    /**
     * Populates the table from the service using the given query. Request mode must be set to manual cache.
     *
     * @param queryParameters parameters for the query
     * @param returnGeometry  whether server should return geometry
     * @param outFields       list of fields to return in the server response
     * @throws IllegalArgumentException if queryParameters is null
     * @throws IllegalStateException    if request mode is not manual cache
     * @return ListenableFuture with the FeatureQueryResult
     */
    public ListenableFuture<FeatureQueryResult> populateFromServiceAsync(QueryParameters queryParameters, boolean returnGeometry,
                                                                         Iterable<String> outFields) {

        if (queryParameters == null) {
            throw new IllegalArgumentException(String.format("Parameter %s must not be null", "query"));
        }

        // The mode is read back from the native table on every call. Any other mode, UNDEFINED
        // included, is rejected before the native call is made.
        if (getFeatureRequestMode() != FeatureRequestMode.MANUAL_CACHE) {
            throw new IllegalStateException("populateFromServiceAsync should be called only in MANUAL_CACHE mode.");
        }

        final CoreVector coreString = UuidUtil.toCoreVector(outFields, String.class);
        return new CoreElementFuture<FeatureQueryResult>(mCoreServiceFeatureTable.populateFromServiceAsync(
                queryParameters.getInternal(), returnGeometry, coreString)) {
            @Override
            protected FeatureQueryResult convertResult(CoreElement coreElement) {
                return FeatureQueryResult.createFromInternal(coreElement.getFeatureQueryResult());
            }
        };
    }

    @Override
    protected void onRequestRequired(CoreRequest coreRequest) {

        RequestMethod method = coreRequest.getMethod();

        // Multipart and raw posts go to the post handler. Everything else, including a plain POST,
        // becomes a query request, and the POST flag selects the method.
        if (method == RequestMethod.MULTIPARTPOST || method == RequestMethod.RAWPOST) {

            mRequestHandler.handlePostRequest(coreRequest, this);
        } else {

            ListenableFuture<?> request;
            try {
                QueryRequest queryHandler = new QueryRequest(coreRequest, this, coreRequest.getUrl(),
                        UuidUtil.toParameterMap(coreRequest.getParameters()),
                        coreRequest.getMethod() == RequestMethod.POST);
                queryHandler.setAuthenticationEnabled(true);
                request = queryHandler.execute();

                // Ties the Java response to the native request. A null request leaves nothing to
                // track, so the method returns without registering listeners.
                QueryRequest.bindResponse(request, coreRequest);
                if (request == null) {
                    return;
                }
            } catch (Exception e) {
                // Any failure while building or starting the request is reported back to the
                // native request with the exception, so the native side still gets a response.
                coreRequest.respond(null, "", e);
                return;
            }
            // Only requests that started without error are tracked.
            trackRequest(coreRequest, request);
        }
    }

    private void trackRequest(final CoreRequest coreRequest, final ListenableFuture<?> request) {

        synchronized (mPendingRequests) {
            // The entry is added before the done listener is registered, so a request that has
            // already finished still removes its entry afterwards instead of leaving it behind.
            mPendingRequests.add(coreRequest);
        }
        request.addDoneListener(new Runnable() {
            @Override
            public void run() {

                removePendingRequest(coreRequest);
            }
        });

        // A cancel from the native side cancels the Java future, with interruption of a running
        // task allowed.
        coreRequest.setCancelListener(new Runnable() {
            @Override
            public void run() {
                cancelFuture(request);
            }
        });
    }

    private void removePendingRequest(final CoreRequest coreRequest) {

        synchronized (mPendingRequests) {
            mPendingRequests.remove(coreRequest);
        }
    }

    private static void cancelFuture(ListenableFuture<?> future) {

        future.cancel(true);
    }
}
