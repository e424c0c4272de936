// Stand-in for the map SDK: a geometry read from and written as the portal's geometry JSON.
package com.esri.arcgisruntime.geometry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;

public abstract class Geometry {

  private final SpatialReference spatialReference;

  Geometry(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public abstract GeometryType getGeometryType();

  /** The smallest envelope holding the geometry. */
  public abstract Envelope getExtent();

  abstract void writeJson(JsonObject json);

  public String toJson() {
    return toJsonObject().toString();
  }

  public JsonObject toJsonObject() {
    JsonObject json = new JsonObject();
    writeJson(json);
    if (spatialReference != null) {
      JsonObject sr = new JsonObject();
      sr.addProperty("wkid", spatialReference.getWkid());
      json.add("spatialReference", sr);
    }
    return json;
  }

  public static Geometry fromJson(String json) {
    return fromJson(JsonParser.parseString(json).getAsJsonObject(), null);
  }

  /** Reads point, envelope, polyline (paths) or polygon (rings) JSON; the fallback reference if it has none. */
  public static Geometry fromJson(JsonObject json, SpatialReference fallback) {
    SpatialReference sr = fallback;
    JsonElement srJson = json.get("spatialReference");
    if (srJson != null && srJson.isJsonObject()) {
      JsonObject o = srJson.getAsJsonObject();
      JsonElement wkid = o.has("latestWkid") ? o.get("latestWkid") : o.get("wkid");
      if (wkid != null && !wkid.isJsonNull()) {
        sr = SpatialReference.create(wkid.getAsInt());
      }
    }
    // Only x and y are read here, so z and m values in point JSON are dropped in this stub, unlike
    // the map SDK, which keeps them.
    if (json.has("x")) {
      return new Point(json.get("x").getAsDouble(), json.get("y").getAsDouble(), sr);
    }
    if (json.has("xmin")) {
      return new Envelope(json.get("xmin").getAsDouble(), json.get("ymin").getAsDouble(),
          json.get("xmax").getAsDouble(), json.get("ymax").getAsDouble(), sr);
    }
    if (json.has("paths")) {
      return new Polyline(readParts(json.getAsJsonArray("paths")), sr);
    }
    if (json.has("rings")) {
      return new Polygon(readParts(json.getAsJsonArray("rings")), sr);
    }
    // Multipoint JSON (a points array) ends here in this stub, while the map SDK reads it as a
    // multipoint.
    throw new IllegalArgumentException("Unknown geometry JSON");
  }

  private static List<List<double[]>> readParts(JsonArray array) {
    List<List<double[]>> parts = new ArrayList<>();
    for (JsonElement partJson : array) {
      List<double[]> part = new ArrayList<>();
      for (JsonElement xy : partJson.getAsJsonArray()) {
        JsonArray a = xy.getAsJsonArray();
        part.add(new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble()});
      }
      parts.add(part);
    }
    return parts;
  }
}
