// Stand-in for the map SDK: the portal's self description, as the portal sent it.
package com.esri.arcgisruntime.portal;

import com.google.gson.JsonObject;

public final class PortalInfo {

  private final JsonObject json;

  PortalInfo(JsonObject json) {
    this.json = json;
  }

  public String toJson() {
    return json.toString();
  }
}
