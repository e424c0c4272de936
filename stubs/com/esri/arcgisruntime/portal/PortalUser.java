// Stand-in for the map SDK: a portal user, loaded from <sharing>/community/users/<username>.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.standin.LoadableBase;
import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.JsonObject;

public final class PortalUser extends LoadableBase {

  private final Portal portal;
  private volatile String username;
  private volatile String fullName;

  public PortalUser(Portal portal, String username) {
    this.portal = portal;
    this.username = username;
  }

  PortalUser(Portal portal, JsonObject json) {
    this.portal = portal;
    read(json);
    setLoaded();
  }

  private void read(JsonObject json) {
    username = Rest.string(json, "username");
    fullName = Rest.string(json, "fullName");
  }

  @Override
  protected void onLoad() throws Exception {
    read(portal.getJson("/community/users/" + Rest.segment(username)));
  }

  public String getUsername() {
    return username;
  }

  public String getFullName() {
    return fullName;
  }
}
