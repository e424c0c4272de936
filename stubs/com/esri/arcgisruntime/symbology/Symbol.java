// Stand-in for the map SDK: a symbol; read from the service's symbol JSON, drawn as a plain swatch.
package com.esri.arcgisruntime.symbology;

import android.content.Context;
import android.graphics.Bitmap;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.standin.Background;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class Symbol {

  Symbol() {
  }

  /** A swatch of the given size (scaled to the screen) filled with the background colour. */
  public ListenableFuture<Bitmap> createSwatchAsync(int width, int height, float screenScale, int backgroundColor,
      Geometry geometry) {
    return Background.submit(() -> swatch(Math.round(width * screenScale), Math.round(height * screenScale),
        backgroundColor));
  }

  /** A swatch of the symbol's own size (or 40 dp) filled with the background colour. */
  public ListenableFuture<Bitmap> createSwatchAsync(Context context, int backgroundColor) {
    float density = context.getResources().getDisplayMetrics().density;
    int side = Math.round(swatchSize() * density);
    return Background.submit(() -> swatch(side, side, backgroundColor));
  }

  float swatchSize() {
    return 40f;
  }

  private static Bitmap swatch(int width, int height, int backgroundColor) {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(backgroundColor);
    return bitmap;
  }

  public static Symbol fromJson(String json) {
    return fromJson(JsonParser.parseString(json).getAsJsonObject());
  }

  /** Reads esriSMS, esriSLS, esriSFS, esriPMS and CIMSymbolReference (point, line, polygon) JSON. */
  static Symbol fromJson(JsonObject json) {
    String type = json.has("type") ? json.get("type").getAsString() : "";
    switch (type) {
      case "esriSMS": {
        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(
            SimpleMarkerSymbol.Style.fromJson(text(json, "style")), color(json), number(json, "size", 8));
        if (json.has("outline") && json.get("outline").isJsonObject()) {
          symbol.setOutline(line(json.getAsJsonObject("outline")));
        }
        return symbol;
      }
      case "esriSLS":
        return line(json);
      case "esriSFS":
        // Only the fill colour is kept here; the fill style and any outline in the JSON are
        // dropped, while the SDK's SimpleFillSymbol keeps both.
        return new SimpleFillSymbol(color(json));
      case "esriPMS": {
        // The picture itself (the JSON's imageData or url) is never read, so this marker has no
        // image, unlike the SDK, which builds it from that data.
        PictureMarkerSymbol symbol = new PictureMarkerSymbol();
        symbol.setWidth(number(json, "width", 0));
        symbol.setHeight(number(json, "height", 0));
        symbol.setOffsetY(number(json, "yoffset", 0));
        return symbol;
      }
      case "CIMSymbolReference": {
        JsonObject cim = json.getAsJsonObject("symbol");
        String cimType = cim != null && cim.has("type") ? cim.get("type").getAsString() : "";
        if ("CIMLineSymbol".equals(cimType)) {
          return new MultilayerPolylineSymbol();
        }
        if ("CIMPolygonSymbol".equals(cimType)) {
          return new MultilayerPolygonSymbol();
        }
        // Apart from line and polygon references, every CIM reference is treated as a point, and
        // only the first symbol layer's size is kept.
        MultilayerPointSymbol point = new MultilayerPointSymbol();
        JsonElement layers = cim != null ? cim.get("symbolLayers") : null;
        if (layers != null && layers.isJsonArray() && layers.getAsJsonArray().size() > 0) {
          point.setSize(number(layers.getAsJsonArray().get(0).getAsJsonObject(), "size", 0));
        }
        return point;
      }
      default:
        // Other symbol types that the SDK reads, such as esriTS text symbols, are rejected here.
        throw new IllegalArgumentException("Unsupported symbol JSON type: " + type);
    }
  }

  /** A line symbol; an outline may leave out its type. */
  private static SimpleLineSymbol line(JsonObject json) {
    return new SimpleLineSymbol(SimpleLineSymbol.Style.fromJson(text(json, "style")), color(json),
        number(json, "width", 1));
  }

  private static String text(JsonObject json, String key) {
    return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
  }

  private static float number(JsonObject json, String key, float fallback) {
    return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsFloat() : fallback;
  }

  /** An [r, g, b, a] array as an Android colour int. */
  private static int color(JsonObject json) {
    JsonElement c = json.get("color");
    if (c == null || !c.isJsonArray()) {
      return 0;
    }
    JsonArray a = c.getAsJsonArray();
    int alpha = a.size() > 3 ? a.get(3).getAsInt() : 255;
    return (alpha << 24) | (a.get(0).getAsInt() << 16) | (a.get(1).getAsInt() << 8) | a.get(2).getAsInt();
  }
}
