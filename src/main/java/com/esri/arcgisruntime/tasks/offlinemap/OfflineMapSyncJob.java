/*
 * Wraps a core offline map sync job and mirrors what the core appends while the job runs. Each
 * subjob and portal item added to the core's observable arrays arrives through an element-added
 * listener. The listener wraps it and gives it the job's request configuration and credential as
 * they stand at that moment. The constructor requires both core arrays to start empty before it
 * registers the listeners, so no element appears without being wrapped. The sync result and the
 * geodatabase delta infos are built from the core job on first request and then cached.
 */
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.internal.util.ListenableCoreArrayList;
import com.esri.arcgisruntime.internal.util.UuidUtil;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.internal.jni.CoreArrayObservable;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreElementAddedListener;
import com.esri.arcgisruntime.internal.jni.CoreOfflineMapSyncJob;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseDeltaInfo;
import com.esri.arcgisruntime.util.ListenableList;

import java.util.ArrayList;

public final class OfflineMapSyncJob extends Job {

  /**
   * The core subjob array that the constructor watches; additions are reported to the subjob
   * listener below.
   */
  private final CoreArrayObservable mCoreSubjobs;
  /**
   * Java wrappers of the subjobs, appended by the subjob listener while it holds this list's lock.
   */
  private final ArrayList<Job> mSubjobs = new ArrayList<>();
  private final CoreElementAddedListener mCoreSubjobAddedCallbackListener = new CoreElementAddedListener() {
    @Override
    public void onElementAdded(long index, CoreElement coreElement) {

      Job subjob = UuidUtil.fromCoreElement(coreElement);

      // The settings are read when the subjob appears, so they reflect what this job holds at that
      // moment. Unlike the portal item path, the credential is set even when it is null.
      subjob.setRequestConfiguration(mRequestConfiguration);
      subjob.setCredential(mCredential);

      synchronized (mSubjobs) {
        mSubjobs.add(subjob);
      }
    }
  };

  private final ArrayList<PortalItem> mPortalItems = new ArrayList<>();
  private final CoreElementAddedListener mCorePortalItemAddedCallbackListener = this::onPortalItemAdded;

  private ListenableList<GeodatabaseDeltaInfo> mGeodatabaseDeltaInfos;
  private OfflineMapSyncResult mResult;

  private final CoreOfflineMapSyncJob mCoreOfflineMapSyncJob;

  public static OfflineMapSyncJob createFromInternal(CoreOfflineMapSyncJob coreOfflineMapSyncJob) {
    return coreOfflineMapSyncJob != null ? new OfflineMapSyncJob(coreOfflineMapSyncJob) : null;
  }

  public ListenableList<GeodatabaseDeltaInfo> getGeodatabaseDeltaInfos() {

    // Wraps the core job's array once; every later call returns the same list object.
    if (mGeodatabaseDeltaInfos == null) {
      mGeodatabaseDeltaInfos =
          new ListenableCoreArrayList<>(null, mCoreOfflineMapSyncJob.getGeodatabaseDeltaInfos());
    }

    return mGeodatabaseDeltaInfos;
  }

  @Override
  public OfflineMapSyncResult getResult() {

    // Only a non-null result is cached; while it stays null, each call asks the core job again.
    if (mResult == null) {
      mResult = OfflineMapSyncResult.createFromInternal(mCoreOfflineMapSyncJob.getOfflineMapSyncResult());
    }

    return mResult;
  }

  private void onPortalItemAdded(long index, CoreElement coreElement) {
    PortalItem portalItem = UuidUtil.fromCoreElement(coreElement);

    synchronized (mPortalItems) {
      mPortalItems.add(portalItem);
    }

    Portal portal = portalItem.getPortal();

    portal.setRequestConfiguration(mRequestConfiguration);

    // A null credential is skipped, so a portal keeps whatever credential it already has when this
    // job has none; the request configuration above is applied even when null.
    if (mCredential != null) {
      portal.setCredential(mCredential);
    }

  }

  private OfflineMapSyncJob(CoreOfflineMapSyncJob coreOfflineMapSyncJob) {
    super(coreOfflineMapSyncJob);
    mCoreOfflineMapSyncJob = coreOfflineMapSyncJob;

    // Field initializers ran right after super(), so both listener fields are already set when
    // they are registered below.
    mCoreSubjobs = mCoreOfflineMapSyncJob.getSubjobs();

    // The listener only sees elements appended after it is registered, so anything already in the
    // array would never be wrapped or configured; a non-empty array is treated as an internal
    // error.
    if (!mCoreSubjobs.isEmpty()) {
      throw new IllegalStateException("Internal error: OfflineMapSyncJob " +
          "constructor expected array of subjobs to be empty");
    }

    mCoreSubjobs.setElementAddedCallbackListener(mCoreSubjobAddedCallbackListener);

    CoreArrayObservable portalItemsObservable =
        mCoreOfflineMapSyncJob.getPortalItems();

    // The same rule applies to portal items: they must all arrive through the listener.
    if(!portalItemsObservable.isEmpty()) {
      throw new IllegalStateException("Internal error: OfflineMapSyncJob " +
                                          "constructor expected array of portal items to be empty");
    }

    portalItemsObservable.setElementAddedCallbackListener(mCorePortalItemAddedCallbackListener);
  }
}
