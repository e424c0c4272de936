// Stand-in for the map SDK: a prepared offline area of a web map: its portal item.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.standin.LoadableBase;

public final class PreplannedMapArea extends LoadableBase {

  private final PortalItem portalItem;

  public PreplannedMapArea(PortalItem portalItem) {
    this.portalItem = portalItem;
  }

  @Override
  protected void onLoad() throws Exception {
    portalItem.loadAndWait();
  }

  public PortalItem getPortalItem() {
    return portalItem;
  }
}
