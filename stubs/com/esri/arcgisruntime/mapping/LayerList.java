// Stand-in for the map SDK: a map's operational layers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LayerList extends CopyOnWriteArrayList<Layer> {

  LayerList() {
  }
}
