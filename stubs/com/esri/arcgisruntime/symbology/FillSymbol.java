// Stand-in for the map SDK: a symbol for areas.
package com.esri.arcgisruntime.symbology;

public abstract class FillSymbol extends Symbol {

  FillSymbol() {
  }
}
