// Stand-in for the map SDK: the shared part of polylines and polygons (lists of vertex paths).
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Multipart extends Geometry {

  private final List<List<double[]>> parts;

  Multipart(List<List<double[]>> parts, SpatialReference spatialReference) {
    super(spatialReference);
    this.parts = parts;
  }

  List<List<double[]>> parts() {
    return Collections.unmodifiableList(parts);
  }

  /** All vertices of all parts. */
  List<double[]> vertices() {
    List<double[]> all = new ArrayList<>();
    for (List<double[]> part : parts) {
      all.addAll(part);
    }
    return all;
  }

  @Override
  public Envelope getExtent() {
    double xMin = Double.POSITIVE_INFINITY;
    double yMin = Double.POSITIVE_INFINITY;
    double xMax = Double.NEGATIVE_INFINITY;
    double yMax = Double.NEGATIVE_INFINITY;
    for (double[] p : vertices()) {
      xMin = Math.min(xMin, p[0]);
      yMin = Math.min(yMin, p[1]);
      xMax = Math.max(xMax, p[0]);
      yMax = Math.max(yMax, p[1]);
    }
    if (xMin > xMax) {
      return null;
    }
    return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
  }

  JsonArray partsJson() {
    JsonArray array = new JsonArray();
    for (List<double[]> part : parts) {
      JsonArray partJson = new JsonArray();
      for (double[] p : part) {
        JsonArray xy = new JsonArray();
        xy.add(p[0]);
        xy.add(p[1]);
        partJson.add(xy);
      }
      array.add(partJson);
    }
    return array;
  }
}
