// Stand-in for the map SDK: a list of graphics shown over the map (drawn by nothing).
package com.esri.arcgisruntime.mapping.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GraphicsOverlay {

  private final List<Graphic> graphics = new CopyOnWriteArrayList<>();

  public GraphicsOverlay() {
  }

  public List<Graphic> getGraphics() {
    return graphics;
  }
}
