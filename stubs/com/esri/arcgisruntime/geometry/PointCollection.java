// Stand-in for the map SDK: the vertices a polyline or polygon is built from.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class PointCollection {

  private final SpatialReference spatialReference;
  private final List<double[]> points = new ArrayList<>();

  public PointCollection(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void add(double x, double y) {
    points.add(new double[] {x, y});
  }

  public boolean add(Point point) {
    return points.add(new double[] {point.getX(), point.getY()});
  }

  public void clear() {
    points.clear();
  }

  public int size() {
    return points.size();
  }

  List<double[]> copy() {
    List<double[]> copy = new ArrayList<>();
    for (double[] p : points) {
      copy.add(p.clone());
    }
    return copy;
  }
}
