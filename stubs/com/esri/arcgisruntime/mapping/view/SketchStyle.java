// Stand-in for the map SDK: the symbols a sketch editor would draw with.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.symbology.Symbol;

public final class SketchStyle {

  private Symbol selectedVertexSymbol;

  SketchStyle() {
  }

  public Symbol getSelectedVertexSymbol() {
    return selectedVertexSymbol;
  }

  public void setSelectedVertexSymbol(Symbol selectedVertexSymbol) {
    this.selectedVertexSymbol = selectedVertexSymbol;
  }
}
