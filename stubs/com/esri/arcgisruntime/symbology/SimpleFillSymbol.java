// Stand-in for the map SDK: a plain fill, as read from esriSFS JSON.
package com.esri.arcgisruntime.symbology;

final class SimpleFillSymbol extends FillSymbol {

  private final int color;

  SimpleFillSymbol(int color) {
    this.color = color;
  }
}
