// Stand-in for the map SDK: the kinds of geometry.
package com.esri.arcgisruntime.geometry;

public enum GeometryType {
  POINT,
  ENVELOPE,
  POLYLINE,
  POLYGON,
  UNKNOWN
}
