package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.impl.concurrent.ListenableTask;
import com.esri.arcgisruntime.impl.concurrent.TaskExecutor;
import com.esri.arcgisruntime.impl.rest.sharing.portal.requests.ContentSearchRequest;
import com.esri.arcgisruntime.impl.rest.sharing.portal.requests.ContentSearchResponse;
import com.esri.arcgisruntime.impl.rest.sharing.portal.requests.GroupInfoRequest;
import com.esri.arcgisruntime.impl.rest.sharing.portal.requests.GroupUsersRequest;
import com.esri.arcgisruntime.impl.rest.sharing.portal.requests.ThumbnailRequest;
import com.esri.arcgisruntime.impl.loadable.LoadableImpl;
import com.esri.arcgisruntime.impl.portal.PortalChild;
import com.esri.arcgisruntime.impl.portal.PortalUtils;
import com.esri.arcgisruntime.impl.request.CoreRequestTask;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.impl.util.TextUtils;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.io.JsonSerializable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.loadable.Loadable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Provides access to the information associated with a portal group.
 */
public final class PortalGroup implements Loadable, JsonSerializable {

	/** This enum represents the set of fields suitable for sorting the group information. */
	public enum SortField {
		/** Sort field representing the title of the group. */
		@SerializedName("title") TITLE("title"),
		/** Sort field representing the owner of the group. */
		@SerializedName("owner") OWNER("owner"),
		/** Sort field representing the date created of the group. */
		@SerializedName("created") CREATED("created"),
		/** Sort field representing the date last modified of the group. */
		@SerializedName("modified") MODIFIED("modified"),
		/** Sort field representing the average rating of the group. */
		@SerializedName("avgRating") AVERAGE_RATING("avgRating"),
		/** Sort field representing the number of views for the group. */
		@SerializedName("numViews") VIEW_COUNT("numViews"),
		/** Sort field representing an unsupported sort field. */
		@SerializedName("unknown") UNKNOWN("unknown");

		private final String mStringValue;

		SortField(String s) {
			mStringValue = s;
		}

		@Override
		public String toString() {
			// Returns the REST value such as "avgRating", not the constant name.
			return mStringValue;
		}
	}

	/** The sort order used to return the group contents. */
	public enum SortOrder {
		/** Sort order representing ascending order. */
		@SerializedName("asc") ASCENDING("asc"),
		/** Sort order representing descending order. */
		@SerializedName("desc") DESCENDING("desc");

		private final String mStringValue;

		SortOrder(String s) {
			mStringValue = s;
		}

		@Override
		public String toString() {
			return mStringValue;
		}
	}

	/** Denotes the kind of access users have for a given portal group. */
	public enum Access {
		/** Only members of the group have private access. */
		@SerializedName("private") PRIVATE("private"),
		/** Members within the group's organization have access. */
		@SerializedName("org") ORGANIZATION("org"),
		/** Members of any organization can have access. */
		@SerializedName("public") PUBLIC("public"),
		/** Represents unsupported access type. */
		@SerializedName("unknown") UNKNOWN("unknown");

		private final String mStringValue;

		Access(String s) {
			mStringValue = s;
		}

		@Override
		public String toString() {
			return mStringValue;
		}
	}

	/**
	 * Transient fields are skipped by Gson, so listeners, portal and caches stay out of toJson and
	 * fromJson.
	 */
	private transient Map<String, Object> mUnknownJson;
	private transient Map<String, Object> mUnsupportedJson;
	private transient Gson mGson;

	private final transient List<CoreRequestTask> mPendingRequests = new ArrayList<>();
	private final transient PortalChild mJavaCorePortalChild = new PortalChild();
	private final transient LoadableImpl mLoadableInner;
	private transient Portal mPortal;

	private Access mAccess;
	private String mDescription;
	private String mId;
	private String mOwner;
	private String mPhone;
	private String mSnippet;
	private SortField mSortField;
	private SortOrder mSortOrder;
	private String mThumbnail;
	private String mTitle;

	private boolean mIsInvitationOnly = false;
	private final List<String> mTags = new ArrayList<>();
	/**
	 * Long.MIN_VALUE marks a date that was never set. getCreated and getModified pass it on to
	 * PortalUtils.toCalendar as is.
	 */
	private long mCreated = Long.MIN_VALUE;
	private long mModified = Long.MIN_VALUE;
	private boolean mIsViewOnly = false;

	/**
	 * Creates an empty group.
	 */
	public PortalGroup() {
		mLoadableInner = new LoadableImpl(this, mJavaCorePortalChild, this::handleCoreRequest);
	}

	/**
	 * Creates a Group object with the given id from the given portal.
	 *
	 * @param portal the {@link Portal} to be used to access the group. Cannot be null.
	 * @param groupID the ID of the group. Cannot be null.
	 */
	public PortalGroup(Portal portal, String groupID) {
		// this() must come first so the loadable is built. assignPortal dereferences portal, so it
		// runs only after the null check.
		this();
		Preconditions.checkNotNull(portal, "portal");
		Preconditions.checkNotEmpty(groupID, "groupId");
		assignPortal(portal);
		mId = groupID;
	}

	/**
	 * Fetches a set of users and associated details for the specified group.  The {@link PortalGroupUsers}
	 * may be empty.
	 *
	 * @return Result set of portal group user data
	 */
	public ListenableFuture<PortalGroupUsers> fetchGroupUsersAsync() {
		ListenableTask<PortalGroupUsers> future = new ListenableTask<>(new Callable<PortalGroupUsers>() {
			@Override public PortalGroupUsers call() throws IOException {
				return fetchGroupUsers();
			}
		});
		TaskExecutor.getInstance().execute(future);
		return future;
	}

	/**
	 * Fetches the thumbnail for this portal group asynchronously as an array of bytes.
	 */
	public ListenableFuture<byte[]> fetchThumbnailAsync() {
		ListenableTask<byte[]> future = new ListenableTask<>(new Callable<byte[]>() {
			@Override public byte[] call() throws IOException {
				return loadThumbnailBytes();
			}
		});
		TaskExecutor.getInstance().execute(future);
		return future;
	}

	/**
	 * Finds items for the given {@link PortalGroupContentSearchParameters}.
	 *
	 * @param searchParams the search parameters. Cannot be null.
	 * @return a ListenableFuture holding the search results
	 */
	public ListenableFuture<PortalGroupContentSearchResultSet> findItemsAsync(PortalGroupContentSearchParameters searchParams) {
		Preconditions.checkNotNull(searchParams, "searchParams");
		ListenableTask<PortalGroupContentSearchResultSet> task = new ListenableTask<>(() -> runItemSearch(searchParams));
		TaskExecutor.getInstance().execute(task);
		return task;
	}

	/**
	 * Gets the group's access. Access defines whether the group can be found outside of the group's organization.
	 *
	 * @return Access private, org or public
	 */
	public Access getAccess() {
		return mAccess;
	}

	/**
	 * Gets the group's created date and time.
	 *
	 * @return group time and date the group was created
	 */
	public Calendar getCreated() {
		return PortalUtils.toCalendar(mCreated);
	}

	/**
	 * Gets the group description.
	 *
	 * @return group description
	 */
	public String getGroupDescription() {
		return mDescription;
	}

	/**
	 * Gets the ID of the group.
	 *
	 * @return id the ID of the group
	 */
	public String getGroupId() {
		return mId;
	}

	/**
	 * Returns the apparent reason for any error that occurred on loading, canceling, or retrying.
	 */
	@Override
	public ArcGISRuntimeException getLoadError() {
		return mLoadableInner.getLoadError();
	}

	/**
	 * Returns the current LoadStatus of this object.
	 */
	@Override
	public LoadStatus getLoadStatus() {
		return mLoadableInner.getLoadStatus();
	}

	/**
	 * Gets the group's last modified date and time.
	 *
	 * @return group time and date the group was last modified
	 */
	public Calendar getModified() {
		return PortalUtils.toCalendar(mModified);
	}

	/**
	 * Gets the group's owner.
	 *
	 * @return group owner
	 */
	public String getOwner() {
		return mOwner;
	}

	/**
	 * Gets the group phone.
	 *
	 * @return group phone
	 */
	public String getPhone() {
		return mPhone;
	}

	/**
	 * Gets the associated portal.
	 *
	 * @return The associated {@link Portal}.
	 */
	public Portal getPortal() {
		return mPortal;
	}

	/**
	 * Gets the group's snippet.
	 *
	 * @return group snippet
	 */
	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * Gets the group's default sort field.
	 *
	 * @return The group's default {@link SortField}
	 */
	public SortField getSortField() {
		return mSortField;
	}

	/**
	 * Gets the group's default sort order.
	 *
	 * @return The group's default {@link SortOrder}
	 */
	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Gets the group tags.
	 *
	 * @return group tags
	 */
	public List<String> getTags() {
		// A read-only view, not a copy. Tags added later by populateProperties show through.
		return Collections.unmodifiableList(mTags);
	}

	/**
	 * Gets the group thumbnail name.
	 *
	 * @return group thumbnail name
	 */
	public String getThumbnailFileName() {
		return mThumbnail;
	}

	/**
	 * Gets the group title.
	 *
	 * @return group title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Unknown JSON. These are items present in the raw JSON response to the group fetch request that were
	 * not understood by the client.
	 *
	 * @return a Map containing Key-Value pairs of unknown items
	 */
	@Override
	public Map<String, Object> getUnknownJson() {
		if (mUnknownJson == null) {
			// Created on demand so callers never get null before populateProperties or a fetch.
			mUnknownJson = Collections.unmodifiableMap(new HashMap<>(0));
		}
		return mUnknownJson;
	}

	/**
	 * Unsupported JSON. These are items present in the raw JSON response to the group fetch request that the
	 * client understood but were not neither present in the list of fields to be contained in the resulting
	 * portal group data object nor present in the list of fields that should not be part of it.
	 *
	 * @return a Map containing Key-Value pairs of unsupported items
	 */
	@Override
	public Map<String, Object> getUnsupportedJson() {
		if (mUnsupportedJson == null) {
			mUnsupportedJson = Collections.unmodifiableMap(new HashMap<>(0));
		}
		return mUnsupportedJson;
	}

	/**
	 * Indicates if this group is invitation only.
	 *
	 * @return true if the group is invite-only; otherwise false
	 */
	public boolean isInvitationOnly() {
		return mIsInvitationOnly;
	}

	/**
	 * Indicates if this group is a view-only group.
	 *
	 * @return true if the group is a view-only group; otherwise false
	 */
	public boolean isViewOnly() {
		return mIsViewOnly;
	}

	/**
	 * Begins asynchronously loading this object.
	 */
	@Override
	public void loadAsync() {
		mLoadableInner.loadAsync();
	}

	/**
	 * Sets the group properties that are provided from parsing of originating JSON.
	 *
	 * @param id the ID of the group
	 * @param title the group title
	 * @param owner the group owner
	 * @param description the group description
	 * @param phone the group phone
	 * @param snippet the group snippet
	 * @param thumbnailFileName the group thumbnail name
	 * @param sortField group default sort field
	 * @param sortOrder group default sort order
	 * @param tags the group tags
	 * @param created date and time that the group was created (milliseconds since Unix epoch)
	 * @param modified date and time that the group was last modified (milliseconds since Unix epoch)
	 * @param access the group access (given group access type)
	 * @param isInvitationOnly true if the group is invite-only; otherwise false
	 * @param isViewOnly true if the group is a view-only group; otherwise false
	 * @param unsupportedJson a Map containing Key-Value pairs of unsupported items
	 * @param unknownJson a Map containing Key-Value pairs of unknown items
	 */
	public void populateProperties(
			String id,
			String title,
			String owner,
			String description,
			String phone,
			String snippet,
			String thumbnailFileName,
			SortField sortField,
			SortOrder sortOrder,
			List<String> tags,
			long created,
			long modified,
			Access access,
			boolean isInvitationOnly,
			boolean isViewOnly,
			Map<String, Object> unsupportedJson,
			Map<String, Object> unknownJson) {
		mId = id;
		mTitle = title;
		mOwner = owner;
		mDescription = description;
		mPhone = phone;
		mSnippet = snippet;
		mThumbnail = thumbnailFileName;
		mSortField = sortField;
		mSortOrder = sortOrder;
		// Tags are appended, not replaced. Calling this twice duplicates tags, and null tags leave
		// the list as it was.
		if (tags != null) {
			mTags.addAll(tags);
		}
		mCreated = created;
		mModified = modified;
		mAccess = access;
		mIsInvitationOnly = isInvitationOnly;
		mIsViewOnly = isViewOnly;
		// Collections.unmodifiableMap throws NullPointerException on null, so both maps must be
		// non-null. The map is wrapped, not copied, so later changes by the caller show through.
		mUnsupportedJson = Collections.unmodifiableMap(unsupportedJson);
		mUnknownJson = Collections.unmodifiableMap(unknownJson);
	}

	/**
	 * Adds a listener that is invoked when loading completes, whether it succeeds or fails.
	 */
	@Override
	public void addDoneLoadingListener(Runnable listener) {
		mLoadableInner.addDoneLoadingListener(listener);
	}

	/**
	 * Adds a listener that is invoked when the load status changes.
	 */
	@Override
	public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
		mLoadableInner.addLoadStatusChangedListener(listener);
	}

	/**
	 * Cancels loading if it is in progress.
	 */
	@Override
	public void cancelLoad() {
		mLoadableInner.cancelLoad();
	}

	/**
	 * Removes a previously added listener. Returns true if it was found and successfully removed.
	 */
	@Override
	public boolean removeDoneLoadingListener(Runnable listener) {
		return mLoadableInner.removeDoneLoadingListener(listener);
	}

	/**
	 * Removes a previously added listener. Returns true if it was found and successfully removed.
	 */
	@Override
	public boolean removeLoadStatusChangedListener(LoadStatusChangedListener listener) {
		return mLoadableInner.removeLoadStatusChangedListener(listener);
	}

	/**
	 * Begins or resumes asynchronous loading of this object
	 */
	@Override
	public void retryLoadAsync() {
		mLoadableInner.retryLoadAsync();
	}

	/**
	 * Gets a JSON representation of this group.
	 */
	@Override
	public String toJson() {
		if (mGson == null) {
			// Built on first call and reused for later calls.
			mGson = PortalUtils.createGsonBuilder().create();
		}

		return mGson.toJson(this);
	}

	/**
	 * Creates a new group from the given JSON string and portal.
	 *
	 * @param json the JSON from which to construct this group. Cannot be null.
	 * @param portal the {@link Portal} to be used to access the group. Cannot be null.
	 * @return the newly synthesized group.
	 */
	public static PortalGroup fromJson(String json, Portal portal) {
		Preconditions.checkNotEmpty(json, "json");
		Preconditions.checkNotNull(portal, "portal");
		GsonBuilder gsonBuilder = PortalUtils.createGsonBuilder();
		// Gson uses the no-arg constructor here, which sets up mLoadableInner and the portal
		// child.
		PortalGroup group = gsonBuilder.create().fromJson(json, PortalGroup.class);
		// Properties came from the JSON, so the portal child is marked loaded instead of waiting
		// for a fetch.
		group.bindPortal(portal);
		return group;
	}

	private void handleCoreRequest(CoreRequest coreRequest) {
		// Every core request starts a fresh group-info fetch. The task is tracked in
		// mPendingRequests until it ends.
		ListenableFuture<Void> fetchFuture = scheduleGroupFetch();
		CoreRequestTask coreRequestTask = new CoreRequestTask(coreRequest, fetchFuture, mPendingRequests);
		coreRequestTask.start();
	}

	void bindPortal(Portal portal) {
		assignPortal(portal);
		mJavaCorePortalChild.setLoaded();
	}

	private byte[] loadThumbnailBytes() throws IOException {
		PortalUtils.checkPortal(mPortal);
		// A thumbnail needs a loaded group. With a null or empty thumbnail name the future holds
		// null, not an error.
		PortalUtils.checkLoaded(this);
		return TextUtils.isNotEmpty(mThumbnail) ? new ThumbnailRequest(mPortal, mId, mThumbnail).execute() : null;
	}

	private Void fetchGroupInfo() throws Exception {
		// The request gets this group so it can fill in its properties. The Void result is always
		// null.
		new GroupInfoRequest(mPortal, mId, this).execute();
		return null;
	}

	private PortalGroupUsers fetchGroupUsers() throws IOException {
		// Unlike the thumbnail, this needs a portal but not a loaded group.
		PortalUtils.checkPortal(mPortal);
		return new GroupUsersRequest(mPortal, mId).execute();
	}

	private PortalGroupContentSearchResultSet runItemSearch(PortalGroupContentSearchParameters searchParams) throws Exception {
		return searchItems(searchParams);
	}

	private PortalGroupContentSearchResultSet searchItems(PortalGroupContentSearchParameters searchParams) throws IOException {
		PortalUtils.checkPortal(mPortal);
		List<Map.Entry<String, String>> encodedFilters = buildSearchFilters(searchParams);
		ContentSearchResponse response = new ContentSearchRequest(mPortal, encodedFilters, mId).execute();

		// A null response gives zero results, a total of 0 and no next parameters.
		if (response == null) {
			return new PortalGroupContentSearchResultSet(searchParams, null, 0, new ArrayList<>());
		}

		// The next page starts where the response's next start points, e.g. 11 after results 1 to
		// 10.
		PortalGroupContentSearchParameters nextParams = searchParams.createNextParameters(response.getNextStart());
		return new PortalGroupContentSearchResultSet(searchParams, nextParams, response.getTotal(), response.getResults());
	}

	private List<Map.Entry<String, String>> buildSearchFilters(PortalGroupContentSearchParameters searchParams) {
		PortalInfo portalInfo = mPortal.getPortalInfo();
		// A portal without info gives a null organization id, so even non-public searches then go
		// unrestricted.
		String organizationId = portalInfo == null ? null : portalInfo.getOrganizationId();
		// non-public searches are restricted to the portal's organization
		return searchParams.toQueryParameters(!searchParams.isSearchPublic() ? organizationId : null);
	}

	private void assignPortal(Portal portal) {
		mPortal = portal;
		mJavaCorePortalChild.setCorePortal(mPortal.getCorePortal());
	}

	private void awaitFuture(ListenableTask future) {
		// A null throwable tells completeLoad the fetch succeeded.
		Throwable throwable = null;
		try {
			// This runs from the done listener, so the task has finished and get() returns or
			// throws without blocking.
			future.get();
		} catch (Exception e) {
			throwable = e;
			// get() wraps failures from the task in ExecutionException. It is unwrapped so the
			// load error is the fetch's own exception.
			if (throwable instanceof ExecutionException) {
				throwable = e.getCause();
			}
		}
		// A cancelled fetch leaves the load uncompleted, so cancelLoad and retry stay in charge of
		// the status.
		if (!future.isCancelled()) {
			mJavaCorePortalChild.completeLoad(throwable);
		}
	}

	private ListenableFuture<Void> scheduleGroupFetch() {
		final ListenableTask<Void> future = new ListenableTask<>(this::fetchGroupInfo);
		// The listener is attached before execute, so it is registered before the fetch can run
		// and finish.
		future.addDoneListener(() -> awaitFuture(future));
		TaskExecutor.getInstance().execute(future);
		return future;
	}
}
