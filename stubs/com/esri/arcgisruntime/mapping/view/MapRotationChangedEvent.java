// Stand-in for the map SDK: a change of the map view's rotation.
package com.esri.arcgisruntime.mapping.view;

import java.util.EventObject;

public final class MapRotationChangedEvent extends EventObject {

  MapRotationChangedEvent(MapView source) {
    super(source);
  }

  @Override
  public MapView getSource() {
    return (MapView) super.getSource();
  }
}
