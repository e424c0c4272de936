// Stand-in for the map SDK: a map layer, loaded in the background, drawn by nothing.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.standin.LoadableBase;
import java.util.Collections;
import java.util.List;

public abstract class Layer extends LoadableBase implements LayerContent {

  private volatile String name;
  private volatile boolean visible = true;

  Layer() {
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public boolean canChangeVisibility() {
    return true;
  }

  @Override
  public List<LayerContent> getSubLayerContents() {
    return Collections.emptyList();
  }
}
