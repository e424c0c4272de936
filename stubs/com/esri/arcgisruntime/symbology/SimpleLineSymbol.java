// Stand-in for the map SDK: a plain line symbol.
package com.esri.arcgisruntime.symbology;

public final class SimpleLineSymbol extends LineSymbol {

  public enum Style {
    SOLID, DASH, DOT, NULL;

    static Style fromJson(String style) {
      switch (style) {
        case "esriSLSDash": return DASH;
        case "esriSLSDot": return DOT;
        case "esriSLSNull": return NULL;
        // Every other esriSLS style, such as dash-dot, falls back to SOLID here.
        default: return SOLID;
      }
    }
  }

  private final Style style;
  private final int color;
  private final float width;

  public SimpleLineSymbol(Style style, int color, float width) {
    this.style = style;
    this.color = color;
    this.width = width;
  }
}
