// Stand-in for the map SDK: told when a sketch's selected vertex changes.
package com.esri.arcgisruntime.mapping.view;

public interface SelectedVertexChangedListener {

  void selectedVertexChanged(SelectedVertexChangedEvent event);
}
