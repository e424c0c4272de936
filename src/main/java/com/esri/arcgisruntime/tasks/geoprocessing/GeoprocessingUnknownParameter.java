package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.internal.jni.CoreGeoprocessingUnknownParameter;

/**
 * A GeoprocessingParameter for an unknown type.
 */
public final class GeoprocessingUnknownParameter extends GeoprocessingParameter {

  // Core interface
  private final CoreGeoprocessingUnknownParameter mCoreGeoprocessingUnknownParameter;

  /**
   * Private constructor. Instances come only from createFromInternal.
   */
  private GeoprocessingUnknownParameter(CoreGeoprocessingUnknownParameter coreGeoprocessingUnknownParameter) {
    super(coreGeoprocessingUnknownParameter);
    this.mCoreGeoprocessingUnknownParameter = coreGeoprocessingUnknownParameter;
  }

  /**
   * Creates a GeoprocessingUnknownParameter from the provided internal, or returns null if it is null.
   */
  public static GeoprocessingUnknownParameter createFromInternal(CoreGeoprocessingUnknownParameter coreGeoprocessingUnknownParameter) {
    // A null core object gives null, not a wrapper around nothing.
    return coreGeoprocessingUnknownParameter != null ? new GeoprocessingUnknownParameter(coreGeoprocessingUnknownParameter) : null;
  }
}
