// Stand-in for the map SDK: an axis-aligned rectangle.
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonObject;

public final class Envelope extends Geometry {

  private final double xMin;
  private final double yMin;
  private final double xMax;
  private final double yMax;

  public Envelope(double x1, double y1, double x2, double y2, SpatialReference spatialReference) {
    super(spatialReference);
    this.xMin = Math.min(x1, x2);
    this.yMin = Math.min(y1, y2);
    this.xMax = Math.max(x1, x2);
    this.yMax = Math.max(y1, y2);
  }

  public double getXMin() {
    return xMin;
  }

  public double getYMin() {
    return yMin;
  }

  public double getXMax() {
    return xMax;
  }

  public double getYMax() {
    return yMax;
  }

  public double getWidth() {
    return xMax - xMin;
  }

  public double getHeight() {
    return yMax - yMin;
  }

  public Point getCenter() {
    return new Point((xMin + xMax) / 2, (yMin + yMax) / 2, getSpatialReference());
  }

  @Override
  public GeometryType getGeometryType() {
    return GeometryType.ENVELOPE;
  }

  @Override
  public Envelope getExtent() {
    return this;
  }

  @Override
  void writeJson(JsonObject json) {
    json.addProperty("xmin", xMin);
    json.addProperty("ymin", yMin);
    json.addProperty("xmax", xMax);
    json.addProperty("ymax", yMax);
  }
}
