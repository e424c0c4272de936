// Stand-in for the map SDK: a spatial reference, known by its well-known id only.
package com.esri.arcgisruntime.geometry;

public final class SpatialReference {

  private final int wkid;

  private SpatialReference(int wkid) {
    this.wkid = wkid;
  }

  public static SpatialReference create(int wkid) {
    return new SpatialReference(wkid);
  }

  public int getWkid() {
    return wkid;
  }

  boolean isWebMercator() {
    return wkid == 3857 || wkid == 102100 || wkid == 102113 || wkid == 900913;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SpatialReference
        && (((SpatialReference) other).wkid == wkid
        || (((SpatialReference) other).isWebMercator() && isWebMercator()));
  }

  @Override
  public int hashCode() {
    return isWebMercator() ? 3857 : wkid;
  }
}
