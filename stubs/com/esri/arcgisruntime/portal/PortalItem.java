// Stand-in for the map SDK: a portal item, loaded from <sharing>/content/items/<itemId>.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LoadableBase;
import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class PortalItem extends LoadableBase {

  /** Item types, each with its portal type name. */
  public enum Type {
    /**
     * This stub has only these six item types, while the SDK's PortalItem.Type has many more, so
     * here any other portal type name reads as UNKNOWN.
     */
    WEBMAP("Web Map"),
    FEATURE_SERVICE("Feature Service"),
    MOBILE_MAP_PACKAGE("Mobile Map Package"),
    MAP_AREA("Map Area"),
    FORM("Form"),
    UNKNOWN("");

    private final String typeName;

    Type(String typeName) {
      this.typeName = typeName;
    }

    static Type fromTypeName(String name) {
      for (Type type : values()) {
        if (type.typeName.equalsIgnoreCase(name)) {
          return type;
        }
      }
      return UNKNOWN;
    }
  }

  /** The item keys read into getters; every other key is unknown JSON. */
  private static final Set<String> KNOWN_KEYS = new HashSet<>(Arrays.asList(
      "id", "title", "snippet", "description", "name", "owner", "size", "created", "modified", "thumbnail",
      "type", "tags"));

  private final Portal portal;
  private volatile String itemId;
  private volatile Type type;
  private volatile String title;
  private volatile String snippet;
  private volatile String description;
  private volatile String name;
  private volatile String owner;
  private volatile long size;
  private volatile Calendar created;
  private volatile Calendar modified;
  private volatile String thumbnailFileName;
  private volatile Map<String, Object> unknownJson = Collections.emptyMap();

  public PortalItem(Portal portal, String itemId) {
    this.portal = portal;
    this.itemId = itemId;
  }

  /** A new item, not on the portal yet. */
  public PortalItem(Portal portal, Type type, String title, String snippet, String description, Iterable<String> tags) {
    // This stub ignores the tags argument, while the SDK's new item keeps the tags it is given.
    this.portal = portal;
    this.type = type;
    this.title = title;
    this.snippet = snippet;
    this.description = description;
    setLoaded();
  }

  PortalItem(Portal portal, JsonObject json) {
    this.portal = portal;
    read(json);
    setLoaded();
  }

  @Override
  protected void onLoad() throws Exception {
    read(portal.getJson("/content/items/" + Rest.segment(itemId)));
  }

  private void read(JsonObject json) {
    itemId = Rest.string(json, "id");
    type = Type.fromTypeName(Rest.string(json, "type") != null ? Rest.string(json, "type") : "");
    title = Rest.string(json, "title");
    snippet = Rest.string(json, "snippet");
    description = Rest.string(json, "description");
    name = Rest.string(json, "name");
    owner = Rest.string(json, "owner");
    size = Rest.longValue(json, "size", 0);
    created = calendar(Rest.longValue(json, "created", 0));
    modified = calendar(Rest.longValue(json, "modified", 0));
    thumbnailFileName = Rest.string(json, "thumbnail");
    JsonObject unknown = new JsonObject();
    for (Map.Entry<String, com.google.gson.JsonElement> entry : json.entrySet()) {
      if (!KNOWN_KEYS.contains(entry.getKey())) {
        unknown.add(entry.getKey(), entry.getValue());
      }
    }
    Map<String, Object> map = new Gson().fromJson(unknown, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
    unknownJson = Collections.unmodifiableMap(map);
  }

  static Calendar calendar(long millis) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(millis);
    return calendar;
  }

  public String getItemId() {
    return itemId;
  }

  public String getTitle() {
    return title;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

  public long getSize() {
    return size;
  }

  public Calendar getCreated() {
    return created;
  }

  public Calendar getModified() {
    return modified;
  }

  public Map<String, Object> getUnknownJson() {
    return unknownJson;
  }

  /** The item's thumbnail bytes, or null when it has none; loads the item first. */
  public ListenableFuture<byte[]> fetchThumbnailAsync() {
    return Background.submit(() -> {
      loadAndWait();
      if (thumbnailFileName == null) {
        return null;
      }
      return portal.getBytes("/content/items/" + Rest.segment(itemId) + "/info/" + thumbnailFileName);
    });
  }

  /** The item's data. */
  public ListenableFuture<InputStream> fetchDataAsync() {
    return Background.submit(() -> new ByteArrayInputStream(fetchData()));
  }

  byte[] fetchData() throws java.io.IOException {
    return portal.getBytes("/content/items/" + Rest.segment(itemId) + "/data");
  }
}
