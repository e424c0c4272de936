// Stand-in for the map SDK: a polygon.
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.List;

public final class Polygon extends Multipart {

  public Polygon(PointCollection points) {
    this(Collections.singletonList(points.copy()), points.getSpatialReference());
  }

  Polygon(List<List<double[]>> rings, SpatialReference spatialReference) {
    super(rings, spatialReference);
  }

  @Override
  public GeometryType getGeometryType() {
    return GeometryType.POLYGON;
  }

  @Override
  void writeJson(JsonObject json) {
    json.add("rings", partsJson());
  }
}
