// Stand-in for the map SDK: a vertex of a sketch.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Point;

public final class SketchVertex {

  private final Point point;

  SketchVertex(Point point) {
    this.point = point;
  }

  public Point getPoint() {
    return point;
  }
}
