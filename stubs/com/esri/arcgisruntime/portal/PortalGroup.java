// Stand-in for the map SDK: a portal group, loaded from <sharing>/community/groups/<groupId>.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LoadableBase;
import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.JsonObject;

public final class PortalGroup extends LoadableBase {

  private final Portal portal;
  private volatile String groupId;
  private volatile String title;
  private volatile String groupDescription;
  private volatile String thumbnailFileName;

  public PortalGroup(Portal portal, String groupId) {
    this.portal = portal;
    this.groupId = groupId;
  }

  PortalGroup(Portal portal, JsonObject json) {
    this.portal = portal;
    read(json);
    setLoaded();
  }

  @Override
  protected void onLoad() throws Exception {
    read(portal.getJson("/community/groups/" + Rest.segment(groupId)));
  }

  private void read(JsonObject json) {
    groupId = Rest.string(json, "id");
    title = Rest.string(json, "title");
    groupDescription = Rest.string(json, "description");
    thumbnailFileName = Rest.string(json, "thumbnail");
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getGroupDescription() {
    return groupDescription;
  }

  /** The group's thumbnail bytes, or null when it has none; loads the group first. */
  public ListenableFuture<byte[]> fetchThumbnailAsync() {
    return Background.submit(() -> {
      loadAndWait();
      if (thumbnailFileName == null) {
        return null;
      }
      return portal.getBytes("/community/groups/" + Rest.segment(groupId) + "/info/" + thumbnailFileName);
    });
  }
}
