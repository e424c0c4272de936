// Stand-in for the map SDK: the download of a prepared offline area; only its progress is read.
package com.esri.arcgisruntime.tasks.offlinemap;

public final class DownloadPreplannedOfflineMapJob {

  private volatile int progress;

  DownloadPreplannedOfflineMapJob() {
  }

  /** Percent done, 0 to 100. */
  public int getProgress() {
    return progress;
  }
}
