package com.esri.arcgisruntime.ogc.wmts;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.ParameterMap;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreWMTSService;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.util.Map;

/**
 * Access to OGC WMTS service resources.
 */
public final class WmtsService implements Loadable, RemoteResource {

	private final RequestHandler mRequestHandler = new RequestHandler();
	private final CoreWMTSService mCoreWMTSService;
	private final LoadableImpl mLoadableImpl;

	/** Credentials credential of the web map tile service. */
	private Credential mCredentials;
	/** The request configuration for this service. null by default.*/
	private RequestConfiguration mRequestConfiguration;
	private WmtsServiceInfo mWmtsServiceInfo;
	private ParameterMap<String, String> mCustomParameters;

	/**
	 * Creates a WmtsService from a URL string. The URL string could look something like this:
	 * {@code http://server-name/wmts/1.0.0/WMTSCapabilities.xml}
	 */
	public WmtsService(String url) {
		// The empty-url check sits in a static helper because this(...) must be the first
		// statement, so it is the only way to validate before the core service is built.
		this(createCoreService(url));
	}

	private static CoreWMTSService createCoreService(String url) {
		Preconditions.checkNotEmpty(url, "url");
		return new CoreWMTSService(url);
	}

	private void dispatchRequest(CoreRequest coreRequest) {
		mRequestHandler.handleRequest(coreRequest, this);
	}

	/**
	 * Creates an instance of this class from internal.
	 */
	public static WmtsService createFromInternal(CoreWMTSService service) {
		// Null in gives null out. Each call builds a new wrapper, so two wrappers of one core
		// service keep separate credentials, configuration and caches.
		return service != null ? new WmtsService(service) : null;
	}

	// ======== Concrete Loadable Implementation ======== //

	@Override
	public void addDoneLoadingListener(Runnable listener) {
		mLoadableImpl.addDoneLoadingListener(listener);
	}

	@Override
	public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
		mLoadableImpl.addLoadStatusChangedListener(listener);
	}

	@Override
	public void cancelLoad() {
		mLoadableImpl.cancelLoad();
	}

	@Override
	public Credential getCredential() {
		return mCredentials;
	}

	/**
	 * Gets the Collection of name and value custom parameter pairs to be added to the requests made by this service.
	 *
	 * @return The custom parameter map, used for additional query keys.
	 */
	public Map<String, String> getCustomParameters() {
		if (mCustomParameters == null) {
			// Built from the core service's parameters on first call and cached. Every later call
			// returns this same map instance.
			mCustomParameters = new ParameterMap<>(mCoreWMTSService.getCustomParameters());
		}

		return mCustomParameters;
	}

	public CoreWMTSService getInternal() {
		return mCoreWMTSService;
	}

	@Override
	public ArcGISRuntimeException getLoadError() {
		return mLoadableImpl.getLoadError();
	}

	@Override
	public LoadStatus getLoadStatus() {
		return mLoadableImpl.getLoadStatus();
	}

	/**
	 * Returns the request configuration for this service.
	 *
	 * @return the {@link RequestConfiguration}.
	 */
	@Override
	public RequestConfiguration getRequestConfiguration() {
		return mRequestConfiguration;
	}

	public WmtsServiceInfo getServiceInfo() {
		if (mWmtsServiceInfo == null) {
			// Once a non-null wrapper is stored, later calls return it without reading the core
			// service again.
			mWmtsServiceInfo = WmtsServiceInfo.createFromInternal(mCoreWMTSService.getServiceInfo());
		}
		return mWmtsServiceInfo;
	}

	@Override
	public String getUri() {
		return mCoreWMTSService.getURL();
	}

	@Override
	public void loadAsync() {
		mLoadableImpl.loadAsync();
	}

	@Override
	public boolean removeDoneLoadingListener(Runnable listener) {
		return mLoadableImpl.removeDoneLoadingListener(listener);
	}

	@Override
	public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
		return mLoadableImpl.removeLoadStatusChangedListener(listener);
	}

	@Override
	public void retryLoadAsync() {
		mLoadableImpl.retryLoadAsync();
	}

	@Override
	public void setCredential(Credential credentials) {
		// Held only on this wrapper. Nothing here passes it to the core service.
		mCredentials = credentials;
	}

	@Override
	public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
		mRequestConfiguration = requestConfiguration;
	}

	private WmtsService(CoreWMTSService mCoreWMTSService) {
		this.mCoreWMTSService = mCoreWMTSService;
		// Must follow the assignment above, since createLoadableImpl reads mCoreWMTSService and
		// would otherwise pass null.
		mLoadableImpl = createLoadableImpl();
	}

	private LoadableImpl createLoadableImpl() {
		// Requests raised during loading go through onRequest to the request handler, together
		// with this service.
		return new LoadableImpl(this, mCoreWMTSService, this::onRequest);
	}

	private void onRequest(CoreRequest coreRequest) {
		dispatchRequest(coreRequest);
	}
}
