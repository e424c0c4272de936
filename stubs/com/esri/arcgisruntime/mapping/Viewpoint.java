// Stand-in for the map SDK: where a map looks: a target geometry and a rotation.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Viewpoint {

  public enum Type {
    CENTER_AND_SCALE,
    BOUNDING_GEOMETRY
  }

  /**
   * No scale is kept, so a CENTER_AND_SCALE viewpoint here holds only a centre point, unlike the
   * SDK's, which also stores a scale.
   */
  private final Geometry targetGeometry;
  private final double rotation;

  public Viewpoint(Geometry targetGeometry) {
    this(targetGeometry, 0);
  }

  public Viewpoint(Geometry targetGeometry, double rotation) {
    this.targetGeometry = targetGeometry;
    this.rotation = rotation;
  }

  public Geometry getTargetGeometry() {
    return targetGeometry;
  }

  public String toJson() {
    JsonObject json = new JsonObject();
    json.add("targetGeometry", targetGeometry.toJsonObject());
    json.addProperty("rotation", rotation);
    return json.toString();
  }

  public static Viewpoint fromJson(String json) {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    double rotation = object.has("rotation") ? object.get("rotation").getAsDouble() : 0;
    return new Viewpoint(Geometry.fromJson(object.getAsJsonObject("targetGeometry"), null), rotation);
  }
}
