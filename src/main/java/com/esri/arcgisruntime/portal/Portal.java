package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.LicenseInfo;
import com.esri.arcgisruntime.impl.concurrent.BackgroundExecutor;
import com.esri.arcgisruntime.impl.concurrent.CallableFuture;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.impl.concurrent.TaskCancellation;
import com.esri.arcgisruntime.impl.concurrent.WrapperCache;
import com.esri.arcgisruntime.impl.http.rest.service.AuthUtils;
import com.esri.arcgisruntime.impl.http.rest.service.portal.GroupSearchRequest;
import com.esri.arcgisruntime.impl.http.rest.service.portal.GroupSearchResult;
import com.esri.arcgisruntime.impl.http.rest.service.portal.ItemSearchRequest;
import com.esri.arcgisruntime.impl.http.rest.service.portal.ItemSearchResult;
import com.esri.arcgisruntime.impl.http.rest.service.portal.PortalInfoRequest;
import com.esri.arcgisruntime.impl.http.rest.service.portal.PortalUserRequest;
import com.esri.arcgisruntime.impl.http.rest.service.portal.StringRequest;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.portal.JavaCorePortal;
import com.esri.arcgisruntime.impl.portal.PortalUtils;
import com.esri.arcgisruntime.impl.request.PendingRequest;
import com.esri.arcgisruntime.impl.request.RequestRouter;
import com.esri.arcgisruntime.impl.security.ChallengeDispatcher;
import com.esri.arcgisruntime.impl.security.CredentialCache;
import com.esri.arcgisruntime.impl.security.CredentialChangedListenerRunner;
import com.esri.arcgisruntime.impl.security.CredentialChangedRunner;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.StringUtils;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CorePortal;
import com.esri.arcgisruntime.internal.jni.CorePortalInfo;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.PortalInfoCallbackListener;
import com.esri.arcgisruntime.internal.jni.RequestRequiredListener;
import com.esri.arcgisruntime.io.HttpResponseException;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.AuthenticationType;
import com.esri.arcgisruntime.security.CertificateCredential;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.CredentialChangedEvent;
import com.esri.arcgisruntime.security.CredentialChangedListener;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.UserCredential;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A <code>Portal</code> represents an ArcGIS portal.
 *
 * <p>Once the portal is loaded, its <code>PortalInfo</code> is available and, if a credential was used, the
 * <code>PortalUser</code> it belongs to.</p>
 */
public final class Portal implements Loadable, RemoteResource {

  /**
   * Caps the featured groups, the items taken from one featured group and the basemaps returned.
   */
  private static final int FETCH_METHOD_RESULTS_LIMIT = 25;
  private static final WrapperCache.Callback<CorePortal, Portal> WRAPPER_CALLBACK = new WrapperCache.Callback<CorePortal, Portal>() {
    @Override
    public Portal createWrapper(CorePortal corePortalP) {
      // Passes wrap=false so the constructor does not call WRAPPER_CACHE.addWrapper for a wrapper
      // the cache itself asked for.
      return new Portal(corePortalP.getPortalUrl(), false, corePortalP, false);
    }
  };
  private static final WrapperCache<CorePortal, Portal> WRAPPER_CACHE = new WrapperCache<>(WRAPPER_CALLBACK);
  /**
   * Copy-on-write lets setCredential dispatch while listeners are added or removed on other
   * threads.
   */
  private final List<CredentialChangedRunner> mCredentialChangedRunners = new CopyOnWriteArrayList<>();
  private final JavaCorePortal mJavaCorePortal;
  private final LoadableImpl mLoadableInner;
  private final List<PendingRequest> mPendingRequests = new ArrayList<>();
  private Credential mCredential;
  private String mCulture = PortalUtils.getDefaultCulture();
  private boolean mForceOAuth;
  private boolean mLoginRequired;
  private PortalInfo mPortalInfo;
  private PortalUser mPortalUser;
  private RequestConfiguration mRequestConfiguration;
  private final CorePortal mCorePortal;
  private final String mPortalUrl;
  private final String mSharingUrl;

  /**
   * Creates a Portal instance given the URL to the ArcGIS Portal.
   *
   * @param url the URL to the ArcGIS Portal
   */
  public Portal(String url) {
    this(url, false);

  }

  /**
   *  Creates a Portal instance given the URL to the ArcGIS Portal and whether login is required.
   *
   * @param url the URL to the ArcGIS Portal
   * @param loginRequired Whether login required or not
   */
  public Portal(String url, boolean loginRequired) {
    this(url, loginRequired, null, true);
  }

  /**
   * Null in gives null out; otherwise the wrapper cache supplies the Portal for this core portal,
   * using WRAPPER_CALLBACK when it has none.
   */
  public static Portal createFromInternal(CorePortal corePortal) {
    return corePortal != null ? WRAPPER_CACHE.getWrapper(corePortal) : null;
  }

  /**
   * Fetches the portal login type for a given URI
   *
   * @param url The portal's URI
   * @return A ListenableFuture with a portal LoginType
   */
  public static ListenableFuture<LoginType> fetchLoginTypeForUrlAsync(String url) {
    // Checked on the caller's thread, so an empty URL throws at once instead of failing the
    // future.
    Preconditions.checkNotEmpty(url, "url");
    CallableFuture<LoginType> task = new CallableFuture<>(new Callable<LoginType>() {
      @Override
      public LoginType call() throws IOException {
        return fetchLoginType(url);
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Adds the given listener to the list of listeners that are notified when the credential used to authenticate
   * this resource changes.
   *
   * @param credChangedListener listener to add
   */
  public void addCredentialChangedListener(CredentialChangedListener credChangedListener) {
    Preconditions.checkNotNull(credChangedListener, "credentialChangedListener");
    mCredentialChangedRunners.add(new CredentialChangedListenerRunner(credChangedListener));
  }

  /**
   * Adds a listener to be notified when loading has finished.
   *
   * @param runnable The listener to be added
   */
  @Override
  public void addDoneLoadingListener(Runnable runnable) {
    mLoadableInner.addDoneLoadingListener(runnable);
  }

  /**
   * Adds a listener to be notified when the LoadStatus changes.
   *
   * @param listener The listener to be added
   */
  @Override
  public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
    mLoadableInner.addLoadStatusChangedListener(listener);
  }

  /**
   * Cancels loading.
   */
  @Override
  public void cancelLoad() {
    mLoadableInner.cancelLoad();
  }

  /**
   * Asynchronously fetches basemaps for the Portal. The basemaps are taken from the basemap gallery group of the
   * portal.
   *
   * @return the basemaps for the Portal
   */
  public ListenableFuture<List<Basemap>> fetchBasemapsAsync() {
    CallableFuture<List<Basemap>> task = new CallableFuture<>(() -> loadBasemaps());
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Asynchronously fetch the featured groups for this Portal.
   *
   * @return a ListenableFuture which returns a List of PortalGroups when its get() is called.
   */
  public ListenableFuture<List<PortalGroup>> fetchFeaturedGroupsAsync() {
    CallableFuture<List<PortalGroup>> task = new CallableFuture<>(new Callable<List<PortalGroup>>() {
      @Override
      public List<PortalGroup> call() throws IOException {
        return fetchFeaturedGroups();
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Asynchronously fetch the featured items for this Portal.
   *
   * @return a ListenableFuture which returns a List of PortalItems when its get() is called.
   */
  public ListenableFuture<List<PortalItem>> fetchFeaturedItemsAsync() {
    CallableFuture<List<PortalItem>> task = new CallableFuture<>(new Callable<List<PortalItem>>() {
      @Override
      public List<PortalItem> call() throws IOException {
        return fetchFeaturedItems();
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Asynchronously fetches the home page featured items asynchronously
   *
   * @return the future object with a list of home page featured items
   */
  public ListenableFuture<List<PortalItem>> fetchHomePageFeaturedContentAsync() {
    CallableFuture<List<PortalItem>> task = new CallableFuture<>(new Callable<List<PortalItem>>() {
      @Override
      public List<PortalItem> call() throws IOException {
        return fetchHomePageFeaturedItems();
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Fetches the LicenseInfo of the portal
   *
   * @return an instance of LicenseInfo
   */
  public ListenableFuture<LicenseInfo> fetchLicenseInfoAsync() {
    return new CoreElementFuture<LicenseInfo>(mCorePortal.fetchLicenseInfo()) {
      @Override
      protected LicenseInfo convert(CoreElement coreElement) {
        return LicenseInfo.createFromInternal(coreElement.getLicenseInfo());
      }
    };
  }

  /**
   * Asynchronously fetches vector basemaps for the Portal
   *
   * @return the future object with a list of vector basemaps
   */
  public ListenableFuture<List<Basemap>> fetchVectorBasemapsAsync() {
    CallableFuture<List<Basemap>> task = new CallableFuture<>(() -> loadVectorBasemaps());
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Asynchronously find PortalGroups that match the criteria represented by the search parameters.
   *
   * @param queryParameters the query parameters to use
   * @return a ListenableFuture which returns a PortalQueryResultSet containing PortalGroups when its get() is called.
   */
  public ListenableFuture<PortalQueryResultSet<PortalGroup>> findGroupsAsync(final
      PortalQueryParameters queryParameters) {
    Preconditions.checkNotNull(queryParameters, "queryParameters");
    CallableFuture<PortalQueryResultSet<PortalGroup>> task = new CallableFuture<>(new Callable<PortalQueryResultSet<PortalGroup>>() {
      @Override
      public PortalQueryResultSet<PortalGroup> call() throws IOException {
        return findGroups(queryParameters);
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Asynchronously find PortalItems that match the criteria represented by the search parameters.
   *
   * @param queryParameters the query parameters to use
   * @return a ListenableFuture which returns a PortalQueryResultSet containing PortalItems when its get() is called.
   */
  public ListenableFuture<PortalQueryResultSet<PortalItem>> findItemsAsync(final PortalQueryParameters queryParameters) {
    Preconditions.checkNotNull(queryParameters, "queryParameters");
    CallableFuture<PortalQueryResultSet<PortalItem>> task = new CallableFuture<>(new Callable<PortalQueryResultSet<PortalItem>>() {
      @Override
      public PortalQueryResultSet<PortalItem> call() throws IOException {
        return findItems(queryParameters);
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Gets the credential to use during authentication.
   *
   * @return an instance of the <code>Credential</code> class
   */
  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Get the culture used when fetching the portal info.
   *
   * @return String representing the portal's culture
   */
  public String getCulture() {
    return mCulture;
  }

  public CorePortal getInternal() {
    return mCorePortal;
  }

  /**
   * Gets the ArcGISRuntimeException representing the error that occurred during loading.
   *
   * @return the instance of ArcGISRuntimeException representing the error that occurred during loading
   */
  @Override
  public ArcGISRuntimeException getLoadError() {
    return ArcGISRuntimeException.createFromInternal(mJavaCorePortal.getLoadError());
  }

  /**
   * Gets the LoadStatus.
   *
   * @return the LoadStatus
   */
  @Override
  public LoadStatus getLoadStatus() {
    return mLoadableInner.getLoadStatus();
  }

  /**
   * Gets an instance implementation of PortalInfo containing information about an ArcGIS Portal
   *
   * @return an instance of the <code>PortalInfo</code> class
   */
  public PortalInfo getPortalInfo() {
    return mPortalInfo;
  }

  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  /**
   * The sharing URL for the portal, [portalUrl]/sharing/rest. This string does not end with a forward slash.
   * If the portal is all-SSL, the https form of the URL is returned.
   * @return the sharing URL
   */
  public String getSharingUrl() {
    return toSslUriIfNeeded(mSharingUrl);
  }

  /**
   * The URL to the portal.
   *
   * @return The portal URL
   */
  @Override
  public String getUri() {
    return toSslUriIfNeeded(mPortalUrl);
  }

  /**
   * The User property contains information about the ArcGIS Portal user currently connected to the ArcGIS Portal
   * instance. The user is only set if the portal was loaded with a credential.
   *
   * @return the user
   */
  public PortalUser getUser() {
    return mPortalUser;
  }

  /**
   * Whether login to the portal is required.
   *
   * @return true if portal login is required else false
   */
  public boolean isLoginRequired() {
    return mLoginRequired;
  }

  /**
   * Load the Portal asynchronously.
   */
  @Override
  public void loadAsync() {
    mLoadableInner.loadAsync();
  }

  /**
   * Sends a post request asynchronously.
   *
   * @param postParam The post parameter
   * @return a ListenableFuture containing the server response String
   */
  public ListenableFuture<String> postRequestAsync(final String postParam) {
    CallableFuture<String> task = new CallableFuture<>(new Callable<String>() {
      @Override
      public String call() throws IOException {
        return sendPostRequest(postParam);
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Removes a credential changed listener from the list of listeners
   *
   * @param credChangedListener listener to remove
   * @return true if the listener was found and removed
   */
  public boolean removeCredentialChangedListener(CredentialChangedListener credChangedListener) {
    Preconditions.checkNotNull(credChangedListener, "credentialChangedListener");
    // Matches by identity, not equals, and removes only the first match, so a listener added twice
    // needs two removals. Iteration is over a copy-on-write snapshot, so removing inside the loop
    // does not throw.
    for (CredentialChangedRunner runner : mCredentialChangedRunners) {
      if (runner.getListener() == credChangedListener) {
        return mCredentialChangedRunners.remove(runner);
      }
    }
    return false;
  }

  /**
   * Removes a listener to be notified when loading has finished.
   *
   * @param runnable The listener to be removed
   * @return true if the listener was present and removed, otherwise false
   */
  @Override
  public boolean removeDoneLoadingListener(Runnable runnable) {
    return mLoadableInner.removeDoneLoadingListener(runnable);
  }

  /**
   * Removes a listener that was notified when the LoadStatus changed.
   *
   * @param listener The listener to be removed
   * @return true if the listener was present and removed, otherwise false
   */
  @Override
  public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
    return mLoadableInner.removeLoadStatusChangedListener(listener);
  }

  /**
   * Retry the load.
   */
  @Override
  public void retryLoadAsync() {
    mLoadableInner.retryLoadAsync();
  }

  /**
   * Sends a get request asynchronously.
   *
   * @param url The URL to be sent
   * @return a ListenableFuture containing the server response String
   */
  public ListenableFuture<String> sendRequestAsync(final String url) {
    CallableFuture<String> task = new CallableFuture<>(new Callable<String>() {
      @Override
      public String call() throws IOException {
        return sendGetRequest(url);
      }
    });
    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * Sets the credential to use when authenticating with this resource.
   *
   * @param credential credential to use
   */
  @Override
  public void setCredential(Credential credential) {
    Preconditions.checkNotNull(credential, "credential");
    // Computed before assignment; setting an equal credential notifies no listener.
    boolean credChanged = mCredential == null || !mCredential.equals(credential);
    checkCredentialNotLocked();
    mCredential = credential;
    if (credChanged && !mCredentialChangedRunners.isEmpty()) {
      CredentialChangedEvent credentialChangedEvent = new CredentialChangedEvent(this, mCredential);
      for (CredentialChangedRunner runner : mCredentialChangedRunners) {
        runner.dispatch(credentialChangedEvent);
      }
    }
  }

  /**
   * Set the culture of the portal.
   */
  public void setCulture(String culture) {
    mCulture = culture;
  }

  /**
   * Sets whether to obtain an OAuth access token for the portal when it is accessed with HTTP or certificate
   * authentication and supports OAuth.
   * 
   * @param forceOAuth True if an OAuth access token should be obtained (if supported) else false
   */
  public void setForceOAuth(boolean forceOAuth) {
    mForceOAuth = forceOAuth;
  }

  /**
   * Set portal authentication required.
   */
  public void setLoginRequired(boolean loginRequired) {
    this.mLoginRequired = loginRequired;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration config) {
    this.mRequestConfiguration = config;
  }

  private Portal(String url, boolean loginRequired, CorePortal corePortal, boolean wrap) {
    Preconditions.checkNotEmpty(url, "portalUrl");
    mPortalUrl = StringUtils.normalizeUrl(url);
    mLoginRequired = loginRequired;
    mSharingUrl = new StringBuilder(mPortalUrl).append("/sharing/rest").toString();
    mJavaCorePortal = new JavaCorePortal();
    // Each time the loadable needs a request, a new background run of authenticateAndLoadPortal
    // starts. PendingRequest ties the core request to that future and tracks it in
    // mPendingRequests.
    mLoadableInner = new LoadableImpl(this, mJavaCorePortal, new RequestRequiredListener() {
      @Override
      public void requestRequired(CoreRequest request) {
        ListenableFuture<Void> future = loadPortalInfoAsync();
        new PendingRequest(request, future, mPendingRequests).start();
      }
    });

    if (corePortal == null) {
      mCorePortal = new CorePortal(mPortalUrl);
    } else {
      mCorePortal = corePortal;
    }

    // Both listener fields are declared near the end of the class, but instance field initializers
    // run before this constructor body, so neither is null here.
    mCorePortal.setRequestRequiredListener(mCorePortalRequestRequiredCallbackListener);
    mCorePortal.setPortalInfoCallbackListener(mCorePortalInfoCallbackListener);

    if (wrap) {
      // Only the public constructors pass wrap=true. A Portal built from a URL is registered
      // against its new CorePortal so createFromInternal can find it.
      WRAPPER_CACHE.addWrapper(this, mCorePortal);
    }
  }

  /**
   * Queries run in order, each asking only for the slots still free. For example, 10 groups from
   * the first query leaves a limit of 15 for the next. Stops once 25 are collected; with no
   * queries the list is empty.
   */
  private List<PortalGroup> fetchFeaturedGroups() throws IOException {
    List<PortalGroup> groups = new ArrayList<>(FETCH_METHOD_RESULTS_LIMIT);
    PortalUtils.ensureLoaded(this);
    List<String> queries = mPortalInfo.getFeaturedGroupsQueries();
    for (String query : queries) {
      PortalQueryParameters params = new PortalQueryParameters(query, FETCH_METHOD_RESULTS_LIMIT - groups.size());
      PortalQueryResultSet<PortalGroup> result = findGroups(params);
      List<PortalGroup> featuredGroups = result.getResults();
      groups.addAll(featuredGroups);

      if (groups.size() >= FETCH_METHOD_RESULTS_LIMIT) {
        break;
      }
    }
    return Collections.unmodifiableList(groups);
  }

  /**
   * Only the first group matching the query is used, with its items capped at 25. No matching
   * group gives an empty list.
   */
  private List<PortalItem> fetchItemsInGroup(String query) throws IOException {
    PortalQueryParameters params = new PortalQueryParameters(query);
    List<PortalGroup> groups = findGroups(params).getResults();
    if (groups.size() == 0) {
      return new ArrayList<PortalItem>(0);
    }
    PortalQueryParameters itemParams = new PortalQueryParameters();
    itemParams.setQueryForItemsInGroup(groups.get(0).getGroupId());
    itemParams.setLimit(FETCH_METHOD_RESULTS_LIMIT);
    return findItems(itemParams).getResults();
  }

  /**
   * A null search result gives an empty set with no next query. Every returned group is bound to
   * this portal.
   */
  private PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParameters queryParams) throws IOException {
    PortalUtils.ensureLoaded(this);
    List<Map.Entry<String, String>> queryParameters = buildQueryParameters(queryParams, false);
    GroupSearchResult result = new GroupSearchRequest(this, queryParameters).execute();
    if (result == null) {
      return new PortalQueryResultSet<>(queryParams, null, 0, new ArrayList<PortalGroup>());
    } else {
      PortalQueryParameters nextQueryParameters = queryParams.withNextStart(result.getNextStart());
      PortalQueryResultSet<PortalGroup> resultSet = new PortalQueryResultSet<>(queryParams, nextQueryParameters,
          result.getTotal(), result.getResults());
      for (PortalGroup group : resultSet.getResults()) {
        group.setPortal(this);
      }
      return resultSet;
    }
  }

  private List<Basemap> loadBasemaps() throws Exception {
    PortalUtils.ensureLoaded(this);
    return createBasemapsFromQuery(mPortalInfo.getBasemapGalleryGroupQuery());
  }

  private List<Basemap> loadVectorBasemaps() throws Exception {
    PortalUtils.ensureLoaded(this);
    return createBasemapsFromQuery(mPortalInfo.getVectorBasemapGalleryGroupQuery());
  }
  /**
   * Runs on a background thread from loadPortalInfoAsync. HTTP and certificate portals need a
   * credential before the first portal info request can succeed, so those are resolved first.
   * Token portals are fetched anonymously first because the returned access level decides whether
   * a credential is needed at all.
   */
  private void authenticateAndLoadPortal() throws IOException {
    // key used to store/retrieve the credential for the portal host
    String portalHostKey = getPortalHostKey(mPortalUrl);
    AuthenticationType portalTokenServiceAuthType = null;
    AuthenticationType portalAuthType = null;
    OAuthConfiguration authConfig = null;

    try {
      // check auth requirement for portal token service
      portalTokenServiceAuthType = AuthUtils.getTokenServiceAuthenticationType(getUri());

      // determine the authentication scheme of the portal
      portalAuthType = AuthUtils.getAuthenticationType(getUri(), true);

      // if portal requires basic auth
      if (portalAuthType == AuthenticationType.HTTP) {

        // if no user credential set, try to restore or handle auth challenge
        if (mCredential == null) {
          restoreStoredCredential();
          if (mCredential == null) {
            handleAuthenticationChallenge(AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE,
                new HttpResponseException(401, "Unauthorized access"));
          }
        }
      } else if (portalAuthType == AuthenticationType.CERTIFICATE && portalTokenServiceAuthType == null) {
        // if portal requires a client certificate and no credential set, try to restore or handle auth challenge
        if (mCredential == null) {
          restoreStoredCredential();
          if (mCredential == null) {
            handleAuthenticationChallenge(AuthenticationChallenge.Type.CERTIFICATE_CHALLENGE,
                new HttpResponseException(403, "Forbidden"));
          }
        }
      }
      // Fetched without user info; for a TOKEN portal this first copy is replaced below.
      mPortalInfo = fetchPortalInfo(false, null);
      // Each network step is followed by a cancellation check, so a cancelled load stops before
      // its next request.
      TaskCancellation.throwIfCancelled();
    } catch (IOException ex) {
      // if authentication fails, remove the credential from the credential cache
      if (this.mCredential != null && portalHostKey != null) {
        // A null host key (malformed URL) skips the removal; the exception is rethrown either way.
        CredentialCache.getInstance().remove(portalHostKey, mCredential);
      }
      throw ex;
    }
    try {
      // A null configuration, including one from a malformed URL, rules out the OAuth challenge
      // and forced OAuth below.
      authConfig = AuthenticationManager.getOAuthConfiguration(mPortalUrl);
    } catch (MalformedURLException ex) {
      // Catch and ignore the invalid URL exception - this will leave the oauth configuration null.
    }

    if (portalAuthType == AuthenticationType.TOKEN) {

      // if no credential set and portal needs auth, try to restore a cached credential
      // or handle auth challenge
      if (mCredential == null && (mPortalInfo.getAccess() == PortalInfo.Access.PRIVATE || mLoginRequired)) {
        // A credential is sought only for a private portal or when login is required; a public
        // portal stays anonymous.
        restoreStoredCredential();
        if (mCredential == null) {
          AuthenticationChallenge.Type challengeType = AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE;
          // The OAuth challenge needs both portal support and a registered configuration;
          // otherwise a user credential challenge is issued.
          if (mPortalInfo.isSupportsOAuth() && authConfig != null) {
            challengeType = AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE;
          }
          handleAuthenticationChallenge(challengeType, AuthUtils.createAuthenticationRequiredException());
        }
      }
      // (re-)load the portal info authenticating with a user token
      mPortalInfo = fetchPortalInfo(true, null);

      // If this is an OAuth token credential, then allow the refresh token to be exchanged if the portal supports
      // it
      if (mCredential instanceof OAuthTokenCredential) {
        if (supportsOAuthTokenExchange()) {
          ((OAuthTokenCredential) mCredential).setCanExchangeRefreshToken(true);
        }
      }
      TaskCancellation.throwIfCancelled();
    }

    // If the portal connection has been established using an HTTP Auth or Certificate credential, and the portal
    // supports OAuth, and OAuth is forced, then request an OAuth access token and reload the portal info with it.
    if ((portalAuthType == AuthenticationType.HTTP || portalAuthType == AuthenticationType.CERTIFICATE) && mForceOAuth) {
      // All three conditions must hold. A null or empty token keeps the portal info fetched
      // earlier.
      if (isPortalVersionAtLeast35() && mPortalInfo.isSupportsOAuth() && authConfig != null) {
        String accessToken = requestOAuthAccessToken();
        if (StringUtils.isNotEmpty(accessToken)) {
          // If we have a new access token then re-load the portal information.
          mPortalInfo = fetchPortalInfo(true, accessToken);
          TaskCancellation.throwIfCancelled();
        }
      }
    }

    // Without a credential the user is not fetched, so an anonymous load leaves the user unset.
    if (mCredential != null) {
      // get portal user associated with user credential
      mPortalUser = fetchPortalUser();

      // set user name from the portal user if the credential has none
      if (StringUtils.isEmpty(mCredential.getUsername())) {
        // Only UserCredential and CertificateCredential get a user name filled in; other
        // credential types are left unchanged.
        if (mCredential instanceof UserCredential) {
          ((UserCredential) mCredential).setUsername(mPortalUser.getUsername());
        } else if (mCredential instanceof CertificateCredential) {
          ((CertificateCredential) mCredential).getInternal().setUsername(mPortalUser.getUsername());
        }
      }
    }
  }

  JavaCorePortal getJavaCorePortal() {
    return mJavaCorePortal;
  }


  private List<PortalItem> fetchFeaturedItems() throws IOException {
    PortalUtils.ensureLoaded(this);
    String query = mPortalInfo.getFeaturedItemsGroupQuery();
    List<PortalItem> items = query == null ? new ArrayList<PortalItem>(0) : fetchItemsInGroup(query);
    return Collections.unmodifiableList(items);
  }

  /**
   * A null search result gives an empty set with no next query. Items are not bound to the portal
   * here.
   */
  private PortalQueryResultSet<PortalItem> findItems(PortalQueryParameters queryParams) throws IOException {
    PortalUtils.ensureLoaded(this);
    List<Map.Entry<String, String>> queryParameters = buildQueryParameters(queryParams, true);
    ItemSearchResult itemSearchResult = new ItemSearchRequest(this, queryParameters, null).execute();
    if (itemSearchResult == null) {
      return new PortalQueryResultSet<>(queryParams, null, 0, new ArrayList<PortalItem>());
    } else {
      PortalQueryParameters nextQueryParameters = queryParams.withNextStart(itemSearchResult.getNextStart());
      return new PortalQueryResultSet<>(queryParams, nextQueryParameters, itemSearchResult.getTotal(),
          itemSearchResult.getResults());
    }
  }

  /** Tries to restore a cached credential for the portal host. If a credential is restored, it is set as the
   * Portal's credential. */
  private void restoreStoredCredential() throws IOException {
    Credential restoredCredential = null;
    URL portalBaseUrl = new URL(mPortalUrl);

    String portalHostKey = AuthUtils.getHostKey(portalBaseUrl);
    CredentialCache.Entry portalCredentialEntry = CredentialCache.getInstance().getEntry(portalHostKey);
    // With no cache entry for the host, nothing is restored and the current credential is left as
    // it is.
    if (portalCredentialEntry != null) {
      // Credential cache entries are shared between threads, so this entry's monitor guards the
      // hand-off. The first caller that finds the state UNDETERMINED with nobody validating claims
      // validation and takes the cached credential. Later callers block in wait() until the state
      // is decided or validation stops, and take the credential only if it was judged VALID.
      synchronized (portalCredentialEntry) {
        if (portalCredentialEntry.getState() == CredentialCache.CredentialState.UNDETERMINED
            && !portalCredentialEntry.isValidating()) {
          portalCredentialEntry.setValidating(true);
          restoredCredential = portalCredentialEntry.getCredential();
        } else {
          while (portalCredentialEntry.getState() == CredentialCache.CredentialState.UNDETERMINED
              && portalCredentialEntry.isValidating()) {
            try {
              // An interrupt restores the thread's interrupted flag and ends the wait with an
              // InterruptedIOException.
              portalCredentialEntry.wait();
            } catch (InterruptedException ex) {
              Thread.currentThread().interrupt();
              throw new InterruptedIOException("Interrupted while waiting for credential validation");
            }
          }
          CredentialCache.CredentialState state = portalCredentialEntry.getState();
          if (state == CredentialCache.CredentialState.VALID) {
            restoredCredential = portalCredentialEntry.getCredential();
          } else if (state == CredentialCache.CredentialState.INVALID) {
            // if cached credential is invalid remove it from cache
            CredentialCache.getInstance().remove(portalHostKey, mCredential);
          }
        }
      }
    }

    // Going through setCredential means the lock check runs and credential listeners are told
    // about the restored credential.
    if (restoredCredential != null) {
      // Set the given credential as the Portal's base credential.
      setCredential(restoredCredential);
    }
  }

  private List<PortalItem> fetchHomePageFeaturedItems() throws IOException {
    PortalUtils.ensureLoaded(this);
    String query = mPortalInfo.getHomePageFeaturedContentGroupQuery();
    List<PortalItem> items = query == null ? new ArrayList<PortalItem>(0) : fetchItemsInGroup(query);
    return Collections.unmodifiableList(items);
  }

  /**
   * Every path either hands coreRequest to a PendingRequest or releases it once. An Exception from
   * routing is reported as the response's error before release. Any other Throwable is rethrown
   * after release. A null future means nothing is pending, so the request is released at once.
   */
  private void dispatchRequest(CoreRequest coreRequest) {
    ListenableFuture<?> requestFuture;
    try {
      requestFuture = RequestRouter.route(coreRequest, this);
    } catch (Exception e) {
      try {
        coreRequest.setResponse(null, "", e);
      } finally {
        coreRequest.release();
      }
      return;
    } catch (Throwable t) {
      coreRequest.release();
      throw t;
    }
    if (requestFuture != null) {
      new PendingRequest(coreRequest, requestFuture, mPendingRequests).start();
    } else {
      coreRequest.release();
    }
  }

  /**
   * Checks if credentials can be modified on this Portal. A credential that is already set cannot be changed
   * once the Portal is loaded.
   *
   * @throws java.lang.IllegalStateException If the credential is being set on a locked Portal
   */
  private void checkCredentialNotLocked() {
    // The lock applies only when a credential is already set and the portal is LOADED. A first
    // credential can still be set after loading, but even an equal credential is rejected once
    // locked.
    if (mCredential != null && getLoadStatus() == LoadStatus.LOADED) {
      throw new IllegalStateException("Cannot change Credential after Portal is loaded");
    }
  }

  /**
   * Searches are scoped to the organization unless public search is allowed. Before the portal
   * info is known there is no organization id, so nothing is scoped.
   */
  private List<Map.Entry<String, String>> buildQueryParameters(PortalQueryParameters query, boolean isForItemSearch) {
    String organizationId = mPortalInfo == null ? null : mPortalInfo.getOrganizationId();
    return query.buildRequestParameters(isForItemSearch, query.isCanSearchPublic() ? null : organizationId);
  }

  private void handleAuthenticationChallenge(AuthenticationChallenge.Type type, IOException authFailure)
      throws IOException {

    // A per-portal configuration takes precedence; otherwise the global one decides whether
    // challenges are issued.
    RequestConfiguration config = mRequestConfiguration != null ? mRequestConfiguration : RequestConfiguration.getGlobalRequestConfiguration();

    // With no handler, or with challenges turned off, the original 401/403 failure is thrown
    // unchanged.
    if (ChallengeDispatcher.getHandler() == null || !config.isIssueAuthenticationChallenge()) {
      throw authFailure;
    }

    AuthenticationChallenge challenge = new AuthenticationChallenge(type, authFailure, this, 0);
    AuthenticationChallengeResponse response = ChallengeDispatcher.issueChallenge(challenge);
    if (response != null) {
      if (response.getAction() == AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL) {
        // Credentials from a challenge response are assigned directly. Unlike setCredential, this
        // runs no lock check and notifies no CredentialChangedListener.
        mCredential = (Credential) response.getParam();
        return;
      } else if (response.getAction() == AuthenticationChallengeResponse.Action.CONTINUE_AFTER_APPLYING_CLIENT_CERT) {
        mCredential = (Credential) response.getParam();
        return;
      } else if (response.getAuthenticationError() instanceof IOException) {
        throw (IOException) response.getAuthenticationError();
      }
    }
    // The handler dismissed the challenge, so cancel the request.
    throw new CancellationException("User cancelled authentication challenge");
  }

  /**
   * A malformed URL gives null, which the load treats as having no cache key.
   */
  private String getPortalHostKey(String portalUrl) {
    try {
      // returns the host string representation of portal
      return AuthUtils.getHostKey(new URL(portalUrl));
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Only web map items from the first matching group, at most 25. A null query or no matching
   * group gives an empty, unmodifiable list.
   */
  private List<Basemap> createBasemapsFromQuery(String query) throws IOException  {
    int hint = FETCH_METHOD_RESULTS_LIMIT;
    List<Basemap> result = new ArrayList<>(hint);
    if (query != null) {
      PortalQueryParameters params = new PortalQueryParameters(query);
      List<PortalGroup> groups = findGroups(params).getResults();
      if (groups.size() > 0) {
        PortalQueryParameters basemapParams = new PortalQueryParameters();
        basemapParams.setQuery(PortalItem.Type.WEBMAP, groups.get(0).getGroupId(), null);
        basemapParams.setLimit(hint);
        for (PortalItem basemapItem : findItems(basemapParams).getResults()) {
          result.add(new Basemap(basemapItem));
        }
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * HTTP and certificate map directly. For TOKEN or NONE, the portal info decides between OAUTH
   * and USERNAME_PASSWORD. Any other type gives UNKNOWN.
   */
  private static LoginType fetchLoginType(String url) throws IOException {
    AuthenticationType type = AuthUtils.getAuthenticationType(url, false);
    switch (type) {
    case CERTIFICATE:
      return LoginType.CLIENT_CERTIFICATE;
    case HTTP:
      return LoginType.USERNAME_PASSWORD;
    case TOKEN:
    case NONE:
      // This temporary Portal uses the public constructor, so it is also registered in the wrapper
      // cache.
      PortalInfo portalInfo = new PortalInfoRequest(new Portal(url), null, true, null).execute();
      return portalInfo.isSupportsOAuth() ? LoginType.OAUTH : LoginType.USERNAME_PASSWORD;
    default:
      return LoginType.UNKNOWN;
    }
  }

  private PortalUser fetchPortalUser() throws IOException {
    PortalUser user = new PortalUserRequest(this, null, null).execute();
    user.setPortal(this);
    return user;
  }

  private PortalInfo fetchPortalInfo(boolean includeUserInfo, String accessToken) throws IOException {
    PortalInfo info = new PortalInfoRequest(this, mCulture, includeUserInfo, accessToken).execute();
    info.setPortal(this);
    return info;
  }

  private String sendPostRequest(String postParam) throws IOException {
    PortalUtils.ensureLoaded(this);
    StringRequest request = new StringRequest(this, postParam, true);
    return request.execute();
  }

  private String sendGetRequest(String url) throws IOException {
    PortalUtils.ensureLoaded(this);
    StringRequest request = new StringRequest(this, url, false);
    return request.execute();
  }

  private ListenableFuture<Void> loadPortalInfoAsync() {
    final CallableFuture<Void> task = new CallableFuture<>(new Callable<Void>() {
      @Override
      public Void call() throws IOException {
        authenticateAndLoadPortal();
        return null;
      }
    });

    // Runs once the task ends by success, failure or cancellation. ExecutionException is unwrapped
    // so the core portal sees the real cause. A cancelled task reports nothing to the core portal
    // and does not call onLoadDone.
    task.addDoneListener(new Runnable() {
      @Override
      public void run() {
        Throwable error = null;
        try {
          task.get();
        } catch (Exception taskException) {
          error = taskException;
          if (error instanceof ExecutionException) {
            error = taskException.getCause();
          }
        }
        // check if the task has been cancelled
        if (!task.isCancelled()) {
          if (error == null) {
            // pass the portal info to the core portal
            mCorePortal.setPortalInfo(new CorePortalInfo(mPortalInfo.toJson()), null);
          } else {
            // pass the error to the core portal
            mCorePortal.setPortalInfo(null, error);
          }

          // The core portal receives the info or the error before the Java-side load is marked
          // done.
          mJavaCorePortal.onLoadDone(error);
        }
      }
    });

    BackgroundExecutor.getInstance().execute(task);
    return task;
  }

  /**
   * The URL match ignores case. Locale.ROOT keeps the lower-casing independent of the default
   * locale.
   */
  private void onRequestRequired(final CoreRequest coreRequest) {
    // If the core portal requests /portals/self before the java Portal has started loading, hold off processing
    // the request until the java-side portal is loaded.
    if (coreRequest.getUrl().toLowerCase(Locale.ROOT).contains("/sharing/rest/portals/self") &&
        getLoadStatus() == LoadStatus.NOT_LOADED) {

      // The deferred dispatch is registered before loadAsync so it cannot miss the load finishing.
      mLoadableInner.runWhenLoaded(() -> processRequest(coreRequest));
      loadAsync();
    } else {
      dispatchRequest(coreRequest);
    }
  }

  private void processRequest(CoreRequest coreRequest) {
    dispatchRequest(coreRequest);
  }

  /**
   * Get the base URL, and if AllSsl return https if it's http.
   */
  private String toSslUriIfNeeded(String uri) {
    // Until portal info is loaded the URL is returned unchanged, so getUri and getSharingUrl can
    // switch from http to https after loading.
    boolean allSsl = mPortalInfo == null ? false : mPortalInfo.isAllSsl();
    return allSsl ? AuthUtils.toHttps(uri) : uri;
  }

  private final RequestRequiredListener mCorePortalRequestRequiredCallbackListener = new RequestRequiredListener() {
    @Override
    public void requestRequired(CoreRequest coreRequest) {
      onRequestRequired(coreRequest);
    }
  };

  private final PortalInfoCallbackListener mCorePortalInfoCallbackListener = new PortalInfoCallbackListener() {
    @Override
    public void portalInfoRequired() {
      // When not yet loaded, loadAsync is started, and that load's done listener passes the info
      // to the core portal.
      if (getLoadStatus() == LoadStatus.LOADED) {
        mCorePortal.setPortalInfo(new CorePortalInfo(mPortalInfo.toJson()), null);
      } else {
        loadAsync();
      }
    }
  };

  /**
   * Whether the portal version is at least 3.5
   *
   * @return true is version is >= "3.5"
   */
  private boolean isPortalVersionAtLeast35() {
    // A missing or empty version counts as below 3.5.
    String version = getCurrentVersion();
    if (StringUtils.isNotEmpty(version)) {
      int compareOutput = StringUtils.compareVersions(version, "3.5");
      return compareOutput >= 0;
    }
    return false;
  }

  /**
   * Whether the portal supports OAuth token exchange
   * 
   * @return true is supporting else false
   */
  private boolean supportsOAuthTokenExchange() {
    // Online hosts always qualify; any other host needs a currentVersion of at least 5.3.
    String host = AuthUtils.getHost(mPortalUrl);
    if (AuthUtils.isOnlineHost(host)) {
      return true;
    }

    String version = getCurrentVersion();
    if (StringUtils.isNotEmpty(version)) {
      return StringUtils.compareVersions(version, "5.3") >= 0;
    }
    return false;
  }

  /**
   * Get portal current version.
   *
   * @return The version string or null if not found
   */
  private String getCurrentVersion() {
    String serverVersion = null;
    if (mPortalInfo != null) {
      // The version comes from JSON fields PortalInfo does not map. Whatever type it was parsed
      // into is turned into a string with toString.
      Map<String, Object> jsonValues = mPortalInfo.getUnknownJson();
      if (jsonValues.containsKey("currentVersion")) {
        Object object = mPortalInfo.getUnknownJson().get("currentVersion");
        serverVersion = object.toString();
      }
    }
    return serverVersion;
  }

  /**
   * Request an OAuth access token for the logged in user. User must be authenticated on the portal first.
   *
   * @return The access token or null if unable to obtain an access token
   */
  private String requestOAuthAccessToken() {
    AuthenticationChallengeResponse response = ChallengeDispatcher.issueChallenge(new AuthenticationChallenge(
        AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE, AuthUtils.createAuthenticationRequiredException(),
        this, 0, null, false, true));
    // Only CONTINUE_WITH_CREDENTIAL yields a token, and its param is cast to OAuthTokenCredential.
    // A null response or any other action gives null.
    if (response != null && response.getAction() == AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL) {
      return ((OAuthTokenCredential) response.getParam()).getAccessToken();
    }

    return null;
  }

  public enum Mode {
    /**
     * The serialized names match toString, so the JSON form and the string form agree.
     */
    @SerializedName("singletenant")
    SINGLE_TENANT("singletenant"),
    @SerializedName("multitenant")
    MULTI_TENANT("multitenant");

    private final String mMode;

    Mode(String str) {
      mMode = str;
    }

    @Override
    public String toString() {
      return mMode;
    }
  }

  /**
   * Represents the different portal login types
   */
  public enum LoginType {
    /**
     * fetchLoginType maps HTTP to USERNAME_PASSWORD, certificate to CLIENT_CERTIFICATE, and token
     * or none to OAUTH or USERNAME_PASSWORD.
     */
    CLIENT_CERTIFICATE, OAUTH, USERNAME_PASSWORD, UNKNOWN
  }
}
