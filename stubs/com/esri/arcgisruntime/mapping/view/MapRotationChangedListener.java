// Stand-in for the map SDK: told when the map view's rotation changes.
package com.esri.arcgisruntime.mapping.view;

public interface MapRotationChangedListener {

  void mapRotationChanged(MapRotationChangedEvent event);
}
