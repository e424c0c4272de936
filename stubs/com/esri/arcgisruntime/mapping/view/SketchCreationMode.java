// Stand-in for the map SDK: what a sketch editor draws.
package com.esri.arcgisruntime.mapping.view;

public enum SketchCreationMode {
  POINT
}
