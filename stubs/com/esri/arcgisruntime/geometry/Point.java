// Stand-in for the map SDK: a point.
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonObject;

public final class Point extends Geometry {

  private final double x;
  private final double y;

  public Point(double x, double y) {
    this(x, y, null);
  }

  public Point(double x, double y, SpatialReference spatialReference) {
    super(spatialReference);
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public GeometryType getGeometryType() {
    return GeometryType.POINT;
  }

  @Override
  public Envelope getExtent() {
    return new Envelope(x, y, x, y, getSpatialReference());
  }

  @Override
  void writeJson(JsonObject json) {
    json.addProperty("x", x);
    json.addProperty("y", y);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Point && ((Point) other).x == x && ((Point) other).y == y;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }
}
