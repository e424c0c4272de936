// Stand-in for the map SDK: one symbol for every feature.
package com.esri.arcgisruntime.symbology;

public final class SimpleRenderer extends Renderer {

  private final Symbol symbol;

  SimpleRenderer(Symbol symbol) {
    this.symbol = symbol;
  }

  public Symbol getSymbol() {
    return symbol;
  }
}
