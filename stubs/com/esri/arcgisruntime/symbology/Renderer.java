// Stand-in for the map SDK: how a layer's features get their symbols, read from drawingInfo.renderer.
package com.esri.arcgisruntime.symbology;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Renderer {

  Renderer() {
  }

  /**
   * Only "simple" and "uniqueValue" renderer JSON is read here; any other type, such as the
   * class-breaks renderers the SDK's fromJson also reads, ends in the IllegalArgumentException
   * below.
   */
  public static Renderer fromJson(String json) {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    String type = object.has("type") ? object.get("type").getAsString() : "";
    if ("simple".equals(type)) {
      return new SimpleRenderer(symbol(object.get("symbol")));
    }
    if ("uniqueValue".equals(type)) {
      List<String> fieldNames = new ArrayList<>();
      for (String key : new String[] {"field1", "field2", "field3"}) {
        if (object.has(key) && !object.get(key).isJsonNull()) {
          fieldNames.add(object.get(key).getAsString());
        }
      }
      List<UniqueValueRenderer.UniqueValue> values = new ArrayList<>();
      JsonElement infos = object.get("uniqueValueInfos");
      if (infos != null && infos.isJsonArray()) {
        for (JsonElement element : infos.getAsJsonArray()) {
          JsonObject info = element.getAsJsonObject();
          String label = info.has("label") ? info.get("label").getAsString() : "";
          values.add(new UniqueValueRenderer.UniqueValue(label, symbol(info.get("symbol")),
              Collections.singletonList(value(info.get("value")))));
        }
      }
      return new UniqueValueRenderer(fieldNames, values, symbol(object.get("defaultSymbol")));
    }
    throw new IllegalArgumentException("Unsupported renderer type: " + type);
  }

  private static Symbol symbol(JsonElement json) {
    return json != null && json.isJsonObject() ? Symbol.fromJson(json.getAsJsonObject()) : null;
  }

  /** A number stays a number (Integer when whole and small enough), text stays text. */
  private static Object value(JsonElement json) {
    if (json == null || json.isJsonNull()) {
      return null;
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isNumber()) {
      double d = primitive.getAsDouble();
      return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
    }
    return primitive.getAsString();
  }
}
