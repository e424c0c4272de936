// Stand-in for the map SDK: one legend entry: a label and its symbol.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.symbology.Symbol;

public final class LegendInfo {

  private final String name;
  private final Symbol symbol;

  LegendInfo(String name, Symbol symbol) {
    this.name = name;
    this.symbol = symbol;
  }

  public String getName() {
    return name;
  }

  public Symbol getSymbol() {
    return symbol;
  }
}
