// Stand-in for the map SDK: the service's answer for one added or updated feature.
package com.esri.arcgisruntime.data;

public final class FeatureEditResult {

  private final long objectId;
  private final String globalId;
  private final boolean completedWithErrors;

  FeatureEditResult(long objectId, String globalId, boolean completedWithErrors) {
    this.objectId = objectId;
    this.globalId = globalId;
    this.completedWithErrors = completedWithErrors;
  }

  public long getObjectId() {
    return objectId;
  }
}
