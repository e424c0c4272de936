// Stand-in for the map SDK: a symbol for points.
package com.esri.arcgisruntime.symbology;

public abstract class MarkerSymbol extends Symbol {

  MarkerSymbol() {
  }
}
