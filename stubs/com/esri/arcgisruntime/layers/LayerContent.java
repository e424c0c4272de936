// Stand-in for the map SDK: something a layer list shows (a layer or a sublayer).
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import java.util.List;

public interface LayerContent {

  String getName();

  boolean isVisible();

  void setVisible(boolean visible);

  boolean canChangeVisibility();

  List<LayerContent> getSubLayerContents();

  ListenableFuture<List<LegendInfo>> fetchLegendInfosAsync();
}
