// Stand-in for the map SDK: a polyline.
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.List;

public final class Polyline extends Multipart {

  public Polyline(PointCollection points) {
    this(Collections.singletonList(points.copy()), points.getSpatialReference());
  }

  Polyline(List<List<double[]>> paths, SpatialReference spatialReference) {
    super(paths, spatialReference);
  }

  @Override
  public GeometryType getGeometryType() {
    return GeometryType.POLYLINE;
  }

  @Override
  void writeJson(JsonObject json) {
    json.add("paths", partsJson());
  }
}
