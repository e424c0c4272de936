// Stand-in for the map SDK: the spatial references the app names.
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {

  private static final SpatialReference WGS84 = SpatialReference.create(4326);

  private SpatialReferences() {
  }

  public static SpatialReference getWgs84() {
    return WGS84;
  }
}
