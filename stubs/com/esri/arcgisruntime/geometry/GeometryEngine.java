// Stand-in for the map SDK: the geometry operations the app calls, in plain math.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class GeometryEngine {

  private static final double EARTH_RADIUS = 6378137.0;

  private GeometryEngine() {
  }

  /**
   * Projects between geographic WGS84 (4326) and spherical Web Mercator (3857/102100); other
   * pairs, and geometries without a spatial reference, keep their coordinates.
   */
  public static Geometry project(Geometry geometry, SpatialReference to) {
    SpatialReference from = geometry.getSpatialReference();
    if (from == null || to == null || from.equals(to)) {
      return geometry;
    }
    boolean toMercator = from.getWkid() == 4326 && to.isWebMercator();
    boolean toWgs84 = from.isWebMercator() && to.getWkid() == 4326;
    // Returning the geometry unchanged differs from the SDK, which also transforms between other
    // supported spatial references, not just WGS84 and Web Mercator.
    if (!toMercator && !toWgs84) {
      return geometry;
    }
    if (geometry instanceof Point) {
      Point p = (Point) geometry;
      double[] xy = convert(p.getX(), p.getY(), toMercator);
      return new Point(xy[0], xy[1], to);
    }
    if (geometry instanceof Envelope) {
      Envelope e = (Envelope) geometry;
      double[] min = convert(e.getXMin(), e.getYMin(), toMercator);
      double[] max = convert(e.getXMax(), e.getYMax(), toMercator);
      return new Envelope(min[0], min[1], max[0], max[1], to);
    }
    Multipart multipart = (Multipart) geometry;
    List<List<double[]>> parts = new ArrayList<>();
    for (List<double[]> part : multipart.parts()) {
      List<double[]> projected = new ArrayList<>();
      for (double[] p : part) {
        projected.add(convert(p[0], p[1], toMercator));
      }
      parts.add(projected);
    }
    return geometry instanceof Polygon ? new Polygon(parts, to) : new Polyline(parts, to);
  }

  private static double[] convert(double x, double y, boolean toMercator) {
    if (toMercator) {
      double lat = Math.max(-85.05112878, Math.min(85.05112878, y));
      return new double[] {
          Math.toRadians(x) * EARTH_RADIUS,
          Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS};
    }
    return new double[] {
        Math.toDegrees(x / EARTH_RADIUS),
        Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2)};
  }
}
