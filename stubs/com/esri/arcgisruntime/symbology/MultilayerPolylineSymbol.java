// Stand-in for the map SDK: a multilayer line symbol.
package com.esri.arcgisruntime.symbology;

public final class MultilayerPolylineSymbol extends Symbol {

  MultilayerPolylineSymbol() {
  }
}
