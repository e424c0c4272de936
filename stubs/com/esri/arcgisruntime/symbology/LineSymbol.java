// Stand-in for the map SDK: a symbol for lines.
package com.esri.arcgisruntime.symbology;

public abstract class LineSymbol extends Symbol {

  LineSymbol() {
  }
}
