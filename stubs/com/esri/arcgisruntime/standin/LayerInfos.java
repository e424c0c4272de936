// Stand-in for the map SDK: each loaded feature table's layer JSON, read by its FeatureLayer.
package com.esri.arcgisruntime.standin;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.WeakHashMap;

public final class LayerInfos {

  private static final Map<Object, JsonObject> INFOS = new WeakHashMap<>();

  private LayerInfos() {
  }

  public static synchronized void put(Object table, JsonObject info) {
    INFOS.put(table, info);
  }

  public static synchronized JsonObject get(Object table) {
    return INFOS.get(table);
  }
}
