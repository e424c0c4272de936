// Stand-in for the map SDK: a web map read from its JSON (a portal item's data or a mobile map
// package entry): operationalLayers[{url, title, visibility}], baseMap{title},
// bookmarks[{name, extent}], initialState.viewpoint.targetGeometry, spatialReference{wkid}.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LoadableBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ArcGISMap extends LoadableBase {

  private final PortalItem portalItem;
  private final JsonObject webMapJson;
  private final LayerList operationalLayers = new LayerList();
  private final BookmarkList bookmarks = new BookmarkList();
  private volatile Basemap basemap;
  private volatile Viewpoint initialViewpoint;
  private volatile SpatialReference spatialReference;

  public ArcGISMap(PortalItem portalItem) {
    this.portalItem = portalItem;
    this.webMapJson = null;
  }

  ArcGISMap(JsonObject webMapJson) {
    this.portalItem = null;
    this.webMapJson = webMapJson;
  }

  @Override
  protected void onLoad() throws Exception {
    JsonObject json = webMapJson;
    if (json == null) {
      portalItem.loadAndWait();
      try (InputStream in = Background.await(portalItem.fetchDataAsync())) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
        json = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
      }
    }
    read(json);
  }

  private void read(JsonObject json) {
    JsonObject sr = object(json, "spatialReference");
    if (sr != null && sr.has("wkid")) {
      spatialReference = SpatialReference.create(sr.get("wkid").getAsInt());
    }
    JsonObject baseMap = object(json, "baseMap");
    if (basemap == null && baseMap != null && baseMap.has("title")) {
      basemap = new Basemap(baseMap.get("title").getAsString());
    }
    JsonElement layers = json.get("operationalLayers");
    if (layers != null && layers.isJsonArray()) {
      for (JsonElement element : layers.getAsJsonArray()) {
        JsonObject layerJson = element.getAsJsonObject();
        if (!layerJson.has("url")) {
          continue;
        }
        // Every operational layer with a url becomes a FeatureLayer over a ServiceFeatureTable
        // here, whatever type the web map gives it, and layers without a url are dropped, unlike
        // the SDK, which builds the layer type the web map names.
        FeatureLayer layer = new FeatureLayer(new ServiceFeatureTable(layerJson.get("url").getAsString()));
        if (layerJson.has("title")) {
          layer.setName(layerJson.get("title").getAsString());
        }
        if (layerJson.has("visibility")) {
          layer.setVisible(layerJson.get("visibility").getAsBoolean());
        }
        operationalLayers.add(layer);
      }
    }
    JsonElement marks = json.get("bookmarks");
    if (marks != null && marks.isJsonArray()) {
      for (JsonElement element : marks.getAsJsonArray()) {
        JsonObject mark = element.getAsJsonObject();
        JsonObject extent = object(mark, "extent");
        if (extent != null) {
          bookmarks.add(new Bookmark(mark.has("name") ? mark.get("name").getAsString() : "",
              new Viewpoint(Geometry.fromJson(extent, spatialReference))));
        }
      }
    }
    JsonObject viewpoint = object(object(object(json, "initialState"), "viewpoint"), "targetGeometry");
    if (viewpoint != null) {
      initialViewpoint = new Viewpoint(Geometry.fromJson(viewpoint, spatialReference));
    }
  }

  private static JsonObject object(JsonObject json, String key) {
    return json != null && json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
  }

  public Basemap getBasemap() {
    return basemap;
  }

  public void setBasemap(Basemap basemap) {
    this.basemap = basemap;
  }

  public LayerList getOperationalLayers() {
    return operationalLayers;
  }

  public BookmarkList getBookmarks() {
    return bookmarks;
  }

  public Viewpoint getInitialViewpoint() {
    return initialViewpoint;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }
}
