// Stand-in for the map SDK: a multilayer fill symbol.
package com.esri.arcgisruntime.symbology;

public final class MultilayerPolygonSymbol extends Symbol {

  MultilayerPolygonSymbol() {
  }
}
