// Stand-in for the map SDK: a multilayer point symbol (only its size is kept).
package com.esri.arcgisruntime.symbology;

public final class MultilayerPointSymbol extends Symbol {

  private float size;

  MultilayerPointSymbol() {
  }

  public float getSize() {
    return size;
  }

  public void setSize(float size) {
    this.size = size;
  }

  @Override
  float swatchSize() {
    return size > 0 ? size : super.swatchSize();
  }
}
