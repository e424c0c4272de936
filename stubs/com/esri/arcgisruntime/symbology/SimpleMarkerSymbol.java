// Stand-in for the map SDK: a plain marker symbol.
package com.esri.arcgisruntime.symbology;

public final class SimpleMarkerSymbol extends MarkerSymbol {

  public enum Style {
    CIRCLE, SQUARE, DIAMOND, CROSS, X, TRIANGLE;

    static Style fromJson(String style) {
      switch (style) {
        case "esriSMSSquare": return SQUARE;
        case "esriSMSDiamond": return DIAMOND;
        case "esriSMSCross": return CROSS;
        case "esriSMSX": return X;
        case "esriSMSTriangle": return TRIANGLE;
        default: return CIRCLE;
      }
    }
  }

  /**
   * Style and color are fixed and cannot be read here, unlike the SDK symbol, which can get and
   * set both.
   */
  private final Style style;
  private final int color;
  private float size;
  private SimpleLineSymbol outline;

  public SimpleMarkerSymbol(Style style, int color, float size) {
    this.style = style;
    this.color = color;
    this.size = size;
  }

  public float getSize() {
    return size;
  }

  public void setSize(float size) {
    this.size = size;
  }

  public SimpleLineSymbol getOutline() {
    return outline;
  }

  public void setOutline(SimpleLineSymbol outline) {
    this.outline = outline;
  }

  @Override
  float swatchSize() {
    return size;
  }
}
